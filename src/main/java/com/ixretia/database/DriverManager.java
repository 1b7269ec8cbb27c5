package com.ixretia.database;

import com.idoox.debug.Category;
import com.ixretia.database.config.DriverProperty;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DriverManager encapsulates behaviour of SPI Driver object. It can handle exception thrown by instantiation new
 * driver.
 *
 * @see DatabaseConfigHelper
 */

public class DriverManager implements Driver {

    /** driver to get connection from */
    private Driver driver = null;
    /** flag pointing out to pair driver and driverClassName */
    private boolean initialized = false;
    /**
     * Keep the last init failure. getConnection and getDummyQuery report it until a later init
     * succeeds; before any init they are 0 and null.
     */
    private String errorMessage = null;
    private int errorCode;

    private static Category log = Category.getCategory("com.ixretia.database.DriverManager");

    /**
     * get connection from driver
     *
     * @return database connection
     * @exception SQLException
     * @exception DatabaseCoreException
     */
    public synchronized java.sql.Connection getConnection() throws SQLException, DatabaseCoreException {
        if (!initialized) {
            throw new DatabaseCoreException(errorCode, errorMessage);
        }

        return driver.getConnection();
    }

    /**
     * get dummy query from original database driver
     *
     * @return dummy query, or the last error message if the driver is not initialized
     */
    public synchronized String getDummyQuery() {
        return initialized ? driver.getDummyQuery() : errorMessage;
    }

    /**
     * Initialize driver
     *
     * @param driverClassName driver class name
     * @param dp database driver property
     */
    public void init(String driverClassName, DriverProperty dp) throws DatabaseCoreException {
        // Unpacks host, port, database name and credentials from the configuration section.
        init(driverClassName,
              dp.getHostname(), dp.getPort(), dp.getDbName(),
              dp.getUserName(), dp.getUserPassword());
    }

    /**
     * Initialize driver
     *
     * @param driverClassName driver class name
     * @param hostName        host name
     * @param port            port number
     * @param dbName          database name
     * @param userName        user name
     * @param userPassword    user password
     * @exception DatabaseCoreException
     */
    public synchronized void init(String driverClassName, String hostName, int port,
                                  String dbName, String userName, String userPassword) throws DatabaseCoreException {
        try {
            // Cleared first so that any failure below leaves the manager uninitialized, and
            // getConnection throws instead of using an earlier driver.
            initialized = false;
            driver = (Driver)Class.forName(driverClassName).newInstance();
            // Only ConfigurableDriver implementations receive the connection parameters; other
            // drivers must find them on their own.
            if(driver instanceof ConfigurableDriver)
                ((ConfigurableDriver)driver).init(hostName, port, dbName, userName, userPassword);
            initialized = true;
        } catch (ClassNotFoundException cnfe) {
            // Stored before throwing so that later getConnection calls report the same failure.
            errorCode = DatabaseCoreErrorCodes.ERROR_DRIVER_NOT_FOUND;
            errorMessage = DatabaseCoreBundle.getString("ERROR_12011_DriverNotFound_P1", driverClassName);
            log.error("( " + errorCode + " ) " + errorMessage, cnfe);
            throw new DatabaseCoreException(errorCode, errorMessage, cnfe);
        } catch (InstantiationException ie) {
            errorCode = DatabaseCoreErrorCodes.ERROR_DRIVER_INSTANTIATION;
            errorMessage = DatabaseCoreBundle.getString("ERROR_12012_DriverInstantiation_P1", driverClassName);
            log.error("( " + errorCode + " ) " + errorMessage, ie);
            throw new DatabaseCoreException(errorCode, errorMessage, ie);
        } catch (IllegalAccessException ile) {
            errorCode = DatabaseCoreErrorCodes.ERROR_DRIVER_ILLEGAL_ACCESS;
            errorMessage = DatabaseCoreBundle.getString("ERROR_12013_DriverIllegalAccess_P1", driverClassName);
            log.error("( " + errorCode + " ) " + errorMessage, ile);
            throw new DatabaseCoreException(errorCode, errorMessage, ile);
        }
    }
}
