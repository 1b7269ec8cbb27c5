package com.ixretia.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Subclasses read the stored parameters in getConnection, so init must run before getConnection.
 */
public abstract class ConfigurableDriver implements Driver {

    /** Name of the database or odbv SQL data source. */
    protected String dbName;
    /** Name of the server or host where the database access by jdbc driver */
    protected String hostName;
    /** Port of the database listener within jdbc driver */
    protected int port;
    /** User for the login into database or odbc data source. */
    protected String user;
    /** Password for the mentioned user. */
    protected String password;


    /**
     * Use this method to init connection method once you have a configuration
     * ready. This method can be called once an the driver is place static
     * variable.
     *
     * The parameters passed into the method may differ depending on
     * the implementation ot this abstract class.
     */
    public synchronized void init(String hostName, int port, String dbName, String user, String password) throws DatabaseCoreException {
        // The values are only stored. No connection is opened and nothing is validated here.
        this.dbName = dbName;
        this.hostName = hostName;
        this.port = port;
        this.user = user;
        this.password = password;
    }


    /**
     * This method makes it possible to drivers to be instanciated and initialized as static variables.
     * This is naturally dependent on {@link #init(String, int, String, String, String)} call.
     * @return Connection obtained in this driver.
     */
    public abstract Connection getConnection() throws SQLException;

}
