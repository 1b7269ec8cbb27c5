/*
 * Adapts DatabaseSchemaHelper to Microsoft SQL Server. existsTableInDb looks a table up through
 * JDBC metadata. It checks first in the catalog and schema taken from the configured database name
 * and user name, then in the dbo schema. The class also maps Date and Identity, stores other types
 * as IMAGE, and uses DOUBLE PRECISION for double. Locking is done with a hint instead of SELECT
 * FOR UPDATE.
 */
package com.ixretia.persistence.mssql;

import com.ixretia.database.ApiManager;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.config.DriverProperty;
import com.ixretia.persistence.DatabaseSchemaHelper;
import com.ixretia.persistence.tablemodel.Identity;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * <p>
 * This class provides basic schema functionalit. It allows to generate and
 * modify create statement to be used for particular configuration of database
 * machine.
 * </p>
 * 
 */
public class MssqlSchemaHelper extends DatabaseSchemaHelper {
    /**
     * Restricts getTables to plain tables, so views and system tables with the same name do not
     * count.
     */
    private static String[] typeTableArray = { "TABLE" };

    protected boolean existsTableInDb(String tableName, ConnectionMonitor cm)
            throws DatabaseCoreException, SQLException {
        if (tableName == null || tableName.length() == 0)
            throw new NullPointerException("'tableName' is null or empty");

        DatabaseMetaData metaData = cm.getMetaData();

        // getTables treats the name as a pattern, so wildcards such as '_' are escaped first. Only
        // then is the name passed through processSearchTableName.
        tableName = escapeTableName(tableName, metaData.getSearchStringEscape());
        tableName = processSearchTableName(tableName);

        DriverProperty drvProp = ApiManager.getApiManager()
                .getDatabaseConfigHelper().getDatabase().getDriverProperty();

        String catalog = drvProp.getDbName();
        String schema = drvProp.getUserName();

        ResultSet tableRs = null;
        try {
            tableRs = cm.getMetaData().getTables(catalog, schema, tableName,
                    typeTableArray);

            // Returns early when the table is found; the finally block still closes this result
            // set.
            if (tableRs.next())
                return true;

            // Closed here because the variable is reassigned next, and the finally block only
            // closes the last result set.
            tableRs.close();

            tableRs = cm.getMetaData().getTables(catalog, "dbo", tableName,
                    typeTableArray);

            return tableRs.next();

        } finally {
            if (tableRs != null) {
                tableRs.close();
            }
        }
    }

    protected String getSqlForDouble() {
        return "DOUBLE PRECISION";
    }

    /**
     * super is not called, so only Date and Identity are registered by this helper. IDENTITY(1,1)
     * starts at 1 and steps by 1.
     */
    protected void registerNonPrimitiveTypes() {
        registerTypeMapping(Date.class, "DATETIME");

        registerTypeMapping(Identity.class, "bigint IDENTITY(1,1)");
    }

    protected String getSqlForOtherTypes() {
        return "IMAGE";
    }

    protected boolean supportsSelectForUpdate() {
        return false;
    }

    protected boolean supportMsSqlHintForUpdate() {
        return true;
    }
}
