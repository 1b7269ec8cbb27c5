/*
 * Connects to PostgreSQL through the org.postgresql.Driver JDBC driver. init passes the settings
 * to the superclass and loads the driver class the first time any instance needs it. getConnection
 * opens a jdbc:postgresql URL, giving the user, an optional password and a utf-8 charSet as
 * properties. getDummyQuery returns a constant select for callers that need a statement with no
 * table.
 */
package com.ixretia.database.postgresql;

import com.idoox.debug.Category;
import com.ixretia.database.ConfigurableDriver;
import com.ixretia.database.DatabaseCoreBundle;
import com.ixretia.database.DatabaseCoreErrorCodes;
import com.ixretia.database.DatabaseCoreException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Postgresql driver based on the org.postgresql.Driver JDBC driver.
 */
public class Driver extends ConfigurableDriver {
    private static Category log = Category.getCategory("com.ixretia.database.postgresql.Driver");

    private static final String jdbcDriverClassName = "org.postgresql.Driver";
    private static final String jdbcDriverName = "postgresql";

    /**
     * Shared by all instances; once it is set, init no longer calls Class.forName.
     */
    private static Object jdbcDriver = null;

    private static final String POSTGRESQL_DUMMY_QUERY = "SELECT 1";

    public Driver() {
    }

    public synchronized void init(final String hostName,
                                  final int port,
                                  final String dbName,
                                  final String user,
								  final String password) throws DatabaseCoreException {
        super.init(hostName, port, dbName, user, password);

        try {
            if (jdbcDriver == null) {
                jdbcDriver = Class.forName(jdbcDriverClassName);
            }
        } catch (ClassNotFoundException e) {
            // A missing driver class surfaces as DatabaseCoreException, with the Postgresql label
            // and the class name as message parameters and the original exception kept as cause.
            throw new DatabaseCoreException(
                    DatabaseCoreErrorCodes.ERROR_JDBC_DRIVER_NOT_FOUND,
                    DatabaseCoreBundle.getString(
                    "ERROR_12001_JdbcDriverNotFound_P2",
                    new String[]{"Postgresql", jdbcDriverClassName}), e);
        }
    }

    public Connection getConnection() throws SQLException {

        String connectionAddress = new StringBuffer()
            .append("jdbc:")
            .append(jdbcDriverName)
            .append("://")
            .append(hostName)
            .append(":")
            .append(port)
            .append("/")
            .append(dbName)
            .toString();
        log.debug(new StringBuffer().append(connectionAddress).append(" user:").append(user).append(" password:").append("***").toString());

		Properties properties = new Properties();
        // Properties rejects null values, hence the guard on password; user is put unchecked, so a
        // null user throws here.
        properties.put("user", user);
        if (password != null) {
            properties.put("password", password);
        }
        properties.put("charSet", "utf-8");

        return DriverManager.getConnection(connectionAddress, properties);
    }


    public String getDummyQuery() {
        return POSTGRESQL_DUMMY_QUERY;
    }
}
