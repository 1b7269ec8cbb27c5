/*
 * Supplies the PostgreSQL answers to the shared schema helper's hooks: SQL type names for Java
 * field types, a binary default setter, a serial8 mapping for Identity, and a table-existence
 * check that queries pg_tables.
 */
package com.ixretia.persistence.postgresql;

import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.persistence.DatabaseSchemaHelper;
import com.ixretia.persistence.FieldSetterManager;
import com.ixretia.persistence.tablemodel.Identity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * PostgresqlSchemaHelper provides Postgresql-specific functions
 * that help with database schema modifications.
 *
 * @see DatabaseSchemaHelper
 *
 */
public class PostgresqlSchemaHelper extends DatabaseSchemaHelper {


    protected boolean existsTableInDb(String tableName, ConnectionMonitor cm)
            throws DatabaseCoreException, SQLException {

        // An empty name is rejected with the same exception as null.
        if (tableName == null || tableName.length() == 0)
            throw new NullPointerException("'tableName' is null or empty");

        Statement stmt = null;
        try {
			stmt = cm.createStatement();
			// Both sides go through lower(), so a table is found whatever the case of the name
			// passed in.
			ResultSet rs = stmt.executeQuery("SELECT 1 FROM pg_tables WHERE lower(tablename)=lower("
                                             + quote(tableName, false) + ")");
			// True when at least one matching row exists.
			return rs.next();
        } finally {
            if (stmt != null) {
                cm.close(stmt);
            }
        }
    }

    protected String getSqlForBoolean() {
        return "BOOLEAN";
    }

    protected String getSqlForByte() {
        // Byte values are stored in SMALLINT, since PostgreSQL has no one-byte integer type.
        return "SMALLINT";
    }

    /**
     * Float and double share this type, so float columns are stored at double width.
     */
    private static final String DOUBLE_PRECISION = "DOUBLE PRECISION";

    protected String getSqlForFloat() {
        return DOUBLE_PRECISION;
    }

    protected String getSqlForDouble() {
        return DOUBLE_PRECISION;
    }

    protected String getSqlForOtherTypes() {
        // Fallback types become BYTEA, matching the binary default setter below.
        return "BYTEA";
    }



    protected FieldSetterManager.FieldSetter getDefaultSetter() {
        return FieldSetterManager.BINARY_FIELD_SETTER;
    }

    /**
     * Maps com.ixretia.persistence.tablemodel.Identity to an
     * auto-incremented serial8 column.
     */
    protected void registerNonPrimitiveTypes() {
        registerTypeMapping(
            Identity.class,
            "serial8 NOT NULL");
    }



}
