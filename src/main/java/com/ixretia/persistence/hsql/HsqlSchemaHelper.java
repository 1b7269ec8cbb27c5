/*
 * Adapts DatabaseSchemaHelper to HSQL. Other types become OBJECT columns, tables are created as
 * CACHED, and search names are upper-cased. Foreign keys are written as table-level constraints
 * rather than per column. Values of other types are moved through Java serialization by
 * HsqlDefaultSetter. The setter writes a field's object as a byte[] into a PreparedStatement and
 * reads the byte[] back from a ResultSet into the field. A shared setter uses the plain
 * ObjectInputStream, while a setter built with a ClassLoader resolves classes through that loader.
 */
package com.ixretia.persistence.hsql;

import com.ixretia.persistence.DatabaseSchemaHelper;
import com.ixretia.persistence.FieldSetterManager;
import com.ixretia.persistence.PersistenceException;
import com.ixretia.persistence.tablemodel.Column;
import com.ixretia.persistence.tablemodel.Identity;
import com.ixretia.persistence.tablemodel.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

public class HsqlSchemaHelper extends DatabaseSchemaHelper {
    protected String processSearchTableName(String originalName) {
        return originalName.toUpperCase();
    }

    /**
     * Returns false, so SELECT ... FOR UPDATE is reported as not supported for HSQL.
     */
    protected boolean supportsSelectForUpdate() {
        return false;
    }
    
    protected String getSqlForOtherTypes() {
        return "OBJECT";
    }

    protected FieldSetterManager.FieldSetter getDefaultSetter() {
        return HSQL_DEFAULT_SETTER_INSTANCE;
    }

    protected FieldSetterManager.FieldSetter getDefaultSetter(ClassLoader loader) {
        return new HsqlDefaultSetter(loader);
    }

    /**
     * Its loader is null, so reads through this instance use a plain ObjectInputStream.
     */
    private static final HsqlDefaultSetter HSQL_DEFAULT_SETTER_INSTANCE = new HsqlDefaultSetter();

    private static class HsqlDefaultSetter implements FieldSetterManager.FieldSetter {
        private final ClassLoader loader;

        /**
         * Leaves the loader null on purpose; only the shared instance is built this way.
         */
        HsqlDefaultSetter() {
            this.loader = null;
        }

        /**
         * A loader is required here, because a null loader would silently fall back to the plain
         * stream.
         */
        public HsqlDefaultSetter(ClassLoader loader) {
            if (loader == null)
                throw new NullPointerException("Param loader is null");
            this.loader = loader;
        }

        public void setField(Field field, Object instance, ResultSet source, int colIndex, int sqlType) throws SQLException, IllegalAccessException, PersistenceException {
            // A SQL NULL gives a null array and leaves value null. The cast fails with
            // ClassCastException if the driver returns anything other than byte[].
            byte[] serObject = (byte[]) source.getObject(colIndex);
            try {
                Object value = null;
                if (serObject != null) {
                    InputStream is = new ByteArrayInputStream(serObject);
                    ObjectInputStream ois;
                    if (loader != null) {
                        ois = new FieldSetterManager.ObjectInputStreamWithLoader(is, loader);
                    } else {
                        ois = new ObjectInputStream(is);
                    }

                    value = ois.readObject();
                }
                // Runs for null too, so a NULL column clears whatever the field held before.
                field.set(instance, value);
            } catch (ClassNotFoundException cnfe) {
                throw new PersistenceException("Class to be deserialized from byte[] in HSQL not found: " + cnfe.getMessage(), cnfe);
            } catch (IOException ioe) {
                // Wraps stream errors, including corrupt or truncated data, in
                // PersistenceException and names the field.
                throw new PersistenceException("Error derializing byte[] from HSQL " + field.getName() + "': " + ioe.getMessage(), ioe);
            }

        }

        public void setStatement(PreparedStatement pstmt, int colIndex, Field fromField, Object source) throws IllegalAccessException, SQLException, IllegalArgumentException, PersistenceException {
            try {
                Object obj = fromField.get(source);
                if (obj == null) {
                    // A null field is stored as SQL NULL of type OTHER rather than as a serialized
                    // null.
                    pstmt.setNull(colIndex, Types.OTHER);
                    return;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);

                oos.writeObject(obj);
                // Closing flushes the stream's buffered block data. Without it, toByteArray could
                // return an incomplete object.
                oos.close();

                pstmt.setObject(colIndex, baos.toByteArray(), Types.OTHER);
            } catch (IOException ioe) {
                throw new PersistenceException("Cannot serialize a class: " + ioe.getMessage(), ioe);
            }
        }
    }

    protected String getCreateTableStr() {
        return "CREATE CACHED TABLE";
    }

    protected String createForeignKeyConstraint(Column column) {
        // Returns null, so no per-column constraint is written; getConstraintInsertions adds the
        // foreign keys instead.
        return null;
    }

    protected String getConstraintInsertions(Table table) {
        // Starts from the inherited constraint text and appends one clause per foreign-key column.
        // For example, column OWNER with reference text P gives ", FOREIGN KEY (OWNER) REFERENCES
        // P".
        StringBuffer sb = new StringBuffer(super.getConstraintInsertions(table));
        
        Iterator i = table.columns().iterator();
        while (i.hasNext()) {
            Column ccol = (Column) i.next();
            if (ccol.isForeignKey()) {
                sb.append(", FOREIGN KEY (");
                sb.append(ccol.getName());
                sb.append(") REFERENCES ");
                sb.append(ccol.foreignKeyReferences());
            }

        }

        return sb.toString();
    }

    protected void registerNonPrimitiveTypes() {
        super.registerNonPrimitiveTypes();
        // Keeps the inherited mappings and adds Identity as an HSQL auto-increment int.
        registerTypeMapping(Identity.class, "int IDENTITY");
    }
}
