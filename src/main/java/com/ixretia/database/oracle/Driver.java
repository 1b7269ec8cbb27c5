/*
 * Connects to Oracle through the thin JDBC driver. init hands the settings to the superclass and
 * loads oracle.jdbc.driver.OracleDriver the first time it is needed. getConnection builds a
 * jdbc:oracle:thin URL from the host, port and database name, and passes the credentials and a
 * character set as connection properties rather than in the URL. The address written to the debug
 * log shows the user but masks the password.
 */
package com.ixretia.database.oracle;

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
 * Standard oracle jdbc driver without any workarounds.
 */
public class Driver extends ConfigurableDriver {
    private static Category log = Category.getCategory("com.ixretia.database.oracle.Driver");

    /**
     * Protected, so subclasses can reuse the class name and protocol name.
     */
    protected static final String jdbcDriverClassName = "oracle.jdbc.driver.OracleDriver";
    protected static final String jdbcDriverName = "oracle:thin";

    // JDBC driver class, loaded once
    private static Object jdbcDriver = null;

    /**
     * Oracle requires a FROM clause, so the constant is selected from the one-row DUAL table.
     */
    private static final String ORACLE_DUMMY_QUERY = "SELECT 1 FROM dual";

    public Driver() {
    }

    public synchronized void init(final String hostName,
                                  final int port,
                                  final String dbName,
                                  final String user, final String password) throws DatabaseCoreException {
        super.init(hostName, port, dbName, user, password);

        try {
            // Only an init that finds the static field still null calls Class.forName; a missing
            // class is reported as ERROR_JDBC_DRIVER_NOT_FOUND with the Oracle label.
            if (jdbcDriver == null) {
                jdbcDriver = Class.forName(jdbcDriverClassName);
            }
        } catch (ClassNotFoundException e) {
            throw new DatabaseCoreException(
                DatabaseCoreErrorCodes.ERROR_JDBC_DRIVER_NOT_FOUND,
                    DatabaseCoreBundle.getString(
                            "ERROR_12001_JdbcDriverNotFound_P2",
                        new String[]{"Oracle", jdbcDriverClassName}), e);
        }
    }


    public Connection getConnection() throws SQLException {

        // Example: host db, port 1521 and database ORCL give jdbc:oracle:thin:@db:1521:ORCL, where
        // the last part is the SID in the thin URL form.
        String connectionAddress = new StringBuffer()
            .append("jdbc:")
            .append(jdbcDriverName)
            .append(":@")
            .append(hostName)
            .append(":")
            .append(port)
            .append(":")
            .append(dbName)
            .toString();
        log.debug(new StringBuffer().append(connectionAddress).append(" user:").append(user).append(" password:").append("***").toString());

        Properties properties = new Properties();
        // Properties is a Hashtable, so a null user makes put throw NullPointerException; a null
        // password is left out instead of being put.
        properties.put("user", user);
        if (password != null) {
            properties.put("password", password);
        }
        properties.put("charSet", "UTF8");

        return DriverManager.getConnection(connectionAddress, properties);
    }

    public String getDummyQuery() {
        return ORACLE_DUMMY_QUERY;
    }
}
