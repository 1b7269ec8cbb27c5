/*
 * Connects to a MySQL database through JDBC. init passes the settings to the superclass and makes
 * sure the com.mysql.jdbc.Driver class is loaded. getConnection builds a jdbc:mysql URL that
 * carries the user and password as query parameters and opens it through DriverManager.
 * getDummyQuery supplies a statement that needs no table. The loaded driver class is kept in a
 * static field, so the class lookup happens only until it first succeeds, for all instances.
 */
package com.ixretia.database.mysql;

import com.idoox.debug.Category;
import com.ixretia.database.ConfigurableDriver;
import com.ixretia.database.DatabaseCoreBundle;
import com.ixretia.database.DatabaseCoreErrorCodes;
import com.ixretia.database.DatabaseCoreException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * MySQL driver based on the com.mysql.jdbc.Driver JDBC driver.
 */
public class MySqlDriver extends ConfigurableDriver {
    private static Category log = Category.getCategory("com.ixretia.database.mysql.MySqlDriver");

    private static final String jdbcDriverClassName = "com.mysql.jdbc.Driver";
    private static final String jdbcDriverName = "mysql";

    /**
     * Holds the loaded JDBC driver class; it is null until the first successful init, after which
     * later init calls skip Class.forName.
     */
    private static Object jdbcDriver = null;

    private static final String MYSQL_DUMMY_QUERY = "SELECT 1";

    public MySqlDriver() {
    }

    public synchronized void init(final String hostName,
                                  final int port,
                                  final String dbName,
                                  final String user, final String password) throws DatabaseCoreException {
        super.init(hostName, port, dbName, user, password);

        try {
            // Class.forName loads and initializes the JDBC class, which is how pre-JDBC-4 drivers
            // register themselves with DriverManager; a missing class becomes a
            // DatabaseCoreException carrying the MySQL label and the class name.
            if (jdbcDriver == null) {
                jdbcDriver = Class.forName(jdbcDriverClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new DatabaseCoreException(
                DatabaseCoreErrorCodes.ERROR_JDBC_DRIVER_NOT_FOUND,
                    DatabaseCoreBundle.getString(
                            "ERROR_12001_JdbcDriverNotFound_P2",
                        new String[]{"MySQL", jdbcDriverClassName}), e);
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
            .append("?")
            .append("user=").append(user)
            .append("&")
            .append("password=").append(password == null ? "" : password)
            .toString();
        // the password is part of the address, so it is masked in the log
        log.debug(new StringBuffer()
            .append("jdbc:")
            .append(jdbcDriverName)
            .append("://")
            .append(hostName)
            .append(":")
            .append(port)
            .append("/")
            .append(dbName)
            .append("?")
            .append("user=").append(user)
            .append("&")
            .append("password=***")
            .toString());

        return DriverManager.getConnection(connectionAddress);
    }


    /**
     * SELECT 1 selects a constant and names no table, so it runs on any MySQL schema.
     */
    public String getDummyQuery() {
        return MYSQL_DUMMY_QUERY;
    }

}
