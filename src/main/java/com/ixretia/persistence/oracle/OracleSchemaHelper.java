/*
 * Adapts DatabaseSchemaHelper to Oracle. It maps primitives to NUMBER, REAL and FLOAT types,
 * String to VARCHAR2, and Identity to decimal(19). Oracle has no identity column type here, so a
 * table with an Identity column is created together with a sequence and a BEFORE INSERT trigger
 * that fills the column. Dropping such a table also drops the sequence. Table existence is checked
 * with a query on the cat view. Other values are stored as serialized Java objects in BLOB columns
 * through OracleBlobFieldSetter, or through its subclass, which resolves classes with a given
 * ClassLoader.
 */
package com.ixretia.persistence.oracle;

import com.idoox.debug.Category;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.DatabaseCoreException;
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
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

public class OracleSchemaHelper extends DatabaseSchemaHelper {
    /**
     * Logs under the PersistenceManager category, so close failures appear with the persistence
     * manager's output.
     */
    private static Category log = Category
            .getCategory("com.ixretia.persistence.PersistenceManager");

    /**
     * One shared setter; it keeps no state, so it can be reused for every BLOB column.
     */
    private static OracleBlobFieldSetter BLOB_FIELD_SETTER = new OracleBlobFieldSetter();

    protected String getSqlForBoolean() {
        return "NUMBER(1)";
    }

    protected String getSqlForByte() {
        return "SMALLINT";
    }

    protected String getSqlForLong() {
        return "NUMBER(20)";
    }

    protected String getSqlForFloat() {
        return "REAL";
    }

    protected String getSqlForDouble() {
        return "FLOAT";
    }


    /**
     * super is not called, so only String and Identity are mapped here. The VARCHAR2 size follows
     * getUsedStringLength().
     */
    protected void registerNonPrimitiveTypes() {

        registerTypeMapping(String.class, "VARCHAR2("+getUsedStringLength()+")");

        registerTypeMapping(Identity.class, "decimal(19)");
    }

    protected String processSearchTableName(String originalName) {
        return originalName.toUpperCase();
    }

    protected FieldSetterManager.FieldSetter getDefaultSetter() {
        return BLOB_FIELD_SETTER;
    }

    protected FieldSetterManager.FieldSetter getDefaultSetter(ClassLoader loader) {
        // Builds a new setter for each loader, whereas the loader-free setter is shared.
        return new OracleBlobFieldSetterWithLoader(loader);
    }

    protected boolean existsTableInDb(String tableName, ConnectionMonitor cm)
            throws DatabaseCoreException, SQLException {
        if (tableName == null || tableName.length() == 0)
            throw new NullPointerException("'tableName' is null or empty");

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cm.createStatement();
            // Compares against upper(...) of the quoted literal, so mixed-case names match
            // Oracle's upper-case dictionary entries. One row is enough to return true.
            rs = stmt
                    .executeQuery("SELECT 1 FROM cat WHERE TABLE_NAME=upper("
                            + quote(tableName, false) + ")");

            return rs.next();
        } finally {
            // Close failures are only logged, so a result already chosen in the try block is still
            // returned.
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    log
                            .warn(
                                    "Unable to close statement while checking existence of table: "
                                            + tableName, e);
                }

            if (stmt != null)
                try {
                    // The statement is closed through the connection monitor that created it, not
                    // directly.
                    cm.close(stmt);
                } catch (SQLException e) {
                    log
                            .error(
                                    "Unable to close statement while checking existence of table: "
                                            + tableName, e);
                } catch (DatabaseCoreException e) {
                    log
                            .error(
                                    "Unable to close statement while checking existence of table: "
                                            + tableName, e);
                }
        }
    }


    /**
     * Returns the name of the first column of Identity type, or null.
     */
    private String getIdentityColumn(Table table) {
        // no identity by default
        List columns = table.columns();
        // Only the first Identity column is returned, so a second one would get no sequence or
        // trigger.
        for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
            Column column = (Column) iterator.next();
            if (column.getJavaType().equals(Identity.class)) {
                return column.getName();
            }
        }
        return null;

    }

    protected String[] createCreateTableCommands(Table table) {
        String identityColumn = getIdentityColumn(table);
        // Tables without an Identity column use the inherited commands unchanged.
        if (identityColumn == null) {
            return super.createCreateTableCommands(table);
        }

        final String tableName = table.getName();

        // The order matters: the trigger names both the table and the sequence, so both are
        // created before it. For table ORDERS with identity column ID, this yields seq_ORDERS and
        // inst_ORDERS.
        final String createTable = createCreateTableCommand(table);
        final String createSequence = "CREATE SEQUENCE seq_" + tableName + " NOMAXVALUE";

        // Takes NEXTVAL only when the inserted identity is NULL, so an explicitly supplied value
        // is kept.
        final String createTrigger = "CREATE OR REPLACE TRIGGER inst_" + tableName + " BEFORE INSERT ON " + tableName + " FOR EACH ROW \n" +
                "BEGIN IF :NEW." + identityColumn + " IS NULL THEN \n" +
                " SELECT seq_" + tableName + ".NEXTVAL INTO :NEW." + identityColumn + " FROM DUAL; \n" +
                " END IF; END;\n";

        return new String[] {createTable, createSequence, createTrigger};
    }

    protected String[] createDropTableCommands(Table table) {
        // Must use the same test as createCreateTableCommands, so a sequence is dropped only where
        // one was created.
        if (getIdentityColumn(table) == null) {
            return super.createDropTableCommands(table);
        }

        final String tableName = table.getName();

        // The trigger is not dropped separately, because Oracle drops a table's triggers along
        // with the table.
        final String dropTable = createDropTableCommand(tableName);

        final String dropSequence = "DROP SEQUENCE seq_" + tableName;

        return new String[]{dropTable, dropSequence};
    }


    /**
     * Reads like OracleBlobFieldSetter but resolves classes through the given loader. Writing is
     * inherited unchanged.
     */
    private static class OracleBlobFieldSetterWithLoader extends OracleBlobFieldSetter {

        private ClassLoader loader;

        public OracleBlobFieldSetterWithLoader(ClassLoader loader) {
            this.loader = loader;
        }

        public void setField(Field field, Object instance, ResultSet source,
                             int colIndex, int sqlType) throws SQLException,
                IllegalAccessException, PersistenceException {

            try {
                // A NULL BLOB gives a null locator, which clears the field.
                Blob blobLocator = source.getBlob(colIndex);
                if (blobLocator == null) {
                    field.set(instance, null);
                    return;
                }

                InputStream is = null;
                try {
                    is = blobLocator.getBinaryStream();

                    ObjectInputStream ois = new FieldSetterManager.ObjectInputStreamWithLoader(is, loader);
                    Object value = ois.readObject();

                    field.set(instance, value);
                } finally {
                    // The stream is closed even when deserialization or field.set fails.
                    if (is != null)
                        is.close();
                }
            } catch (ClassNotFoundException cnfe) {
                throw new PersistenceException(
                        "Class to be deserialized not found: "
                                + cnfe.getMessage(), cnfe);
            } catch (IOException ioe) {
                throw new PersistenceException("Error reading BLOB: "
                        + ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Reports Types.BLOB from forSqlType, the SQL type this setter is meant for.
     */
    private static class OracleBlobFieldSetter implements FieldSetterManager.BySqlFieldSetter {

        public int forSqlType() {
            return Types.BLOB;
        }

        public void setField(Field field, Object instance, ResultSet source,
                             int colIndex, int sqlType) throws SQLException,
                IllegalAccessException, PersistenceException {

            try {
                Blob blobLocator = source.getBlob(colIndex);
                if (blobLocator == null) {
                    field.set(instance, null);
                    return;
                }

                InputStream is = null;
                try {
                    is = blobLocator.getBinaryStream();

                    ObjectInputStream ois = new ObjectInputStream(is);

                    Object value = ois.readObject();

                    field.set(instance, value);
                } finally {
                    if (is != null)
                        is.close();
                }
            } catch (ClassNotFoundException cnfe) {
                throw new PersistenceException(
                        "Class to be deserialized not found: "
                                + cnfe.getMessage(), cnfe);
            } catch (IOException ioe) {
                throw new PersistenceException("Error reading BLOB: "
                        + ioe.getMessage(), ioe);
            }
        }

        /**
         * Exposes the protected buffer and byte count of ByteArrayOutputStream to setStatement.
         */
        private static class AccessibleByteArrayOutputStream extends
                ByteArrayOutputStream {
            byte[] buf() {
                return buf;
            }

            int count() {
                return count;
            }
        }

        public void setStatement(PreparedStatement pstmt, int colIndex,
                                 Field fromField, Object source)
                throws IllegalAccessException, SQLException,
                IllegalArgumentException, PersistenceException {
            // The field is read before the try block, so IllegalAccessException passes to the
            // caller unwrapped.
            Object obj = fromField.get(source);

            if (obj == null) {
                // A null field is stored as a BLOB NULL rather than as a serialized null.
                pstmt.setNull(colIndex, Types.BLOB);
                return;
            }

            try {
                // The buffer is usually longer than the data, so only the first count() bytes are
                // valid. Both the stream bounds and the length passed to the driver use count().
                AccessibleByteArrayOutputStream baos = new AccessibleByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);

                oos.writeObject(obj);
                // Closing flushes block data, so count() covers the whole serialized object before
                // it is streamed.
                oos.close();

                // streams the internal buffer directly, without copying it
                pstmt.setBinaryStream(colIndex, new ByteArrayInputStream(baos
                        .buf(), 0, baos.count()), baos.count());
            } catch (IOException ioe) {
                throw new PersistenceException(
                        "Cannot serialize a static class: " + ioe.getMessage(),
                        ioe);
            }
        }
    }
}
