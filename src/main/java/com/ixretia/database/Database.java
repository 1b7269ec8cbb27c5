/*
 * Builds the database layer's managers once in the constructor and wires the connection pool to
 * the transaction manager. init() then configures them from the backend mappings, and can run
 * again: it registers this object with the config helper once, and a config reload calls init() on
 * every registered manager. Inside init() the order matters: the quoter, then the connection
 * initializer, then the driver, then the pool, which is handed the driver manager.
 * getNoTxConnection and releaseNoTxConnection form a pair that lends out a pooled connection with
 * auto-commit on and returns it with auto-commit off.
 */
package com.ixretia.database;

import com.idoox.debug.Category;
import com.ixretia.database.config.DatabaseConfig;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The Database class encapsulates all database interactions.
 * It implements spi methods for transaction and connection management and for driver configuration.
 *
 *
 * @see TransactionManager for common database interaction from environment specific backend or using Transaction initializers.
 */

public class Database implements AbstractManager {

    private TransactionManager transactionManager;
    private ConnectionPool connectionPool;
    private DriverManager driverManager;
    private QuoterManager quoter;
    private ConnectionInitializerManager connectionInitializer;

    private ApiManager apiManager;

    private static Category log = Category.getCategory("com.ixretia.database.Database");

    /**
     * Guards registration so that repeated init() calls, including those triggered by a reload, do
     * not add this object to the listener list twice, which would run init() twice per reload.
     */
    private boolean registered = false;

    /**
     * Constructor function
     *
     * @param apiManager ApiManager instance
     * @see ApiManager
     */
    public Database(ApiManager apiManager) {
        this.apiManager = apiManager;
        quoter = new QuoterManager();

        connectionInitializer = new ConnectionInitializerManager();
        driverManager = new UDDIDriverManager(connectionInitializer);
        connectionPool = new ConnectionPool();
        transactionManager = new TransactionManager(connectionPool);
    }

    /**
     * initialize database according to current config file
     *
     * @throws DatabaseCoreException
     */
    public void init() throws DatabaseCoreException {

        DatabaseConfigHelper databaseConfigHelper = apiManager.getDatabaseConfigHelper();

        if (!registered) {
            databaseConfigHelper.register(this);
            registered = true;
        }

        // A missing Quoter mapping fails init() before any manager has been touched.
        String className = databaseConfigHelper.getDatabaseDependantBackendMap(Quoter.class.getName());
        if (className == null) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_DB_MAPPING, DatabaseCoreBundle.getString("ERROR_12044_MissingDbMapping_P1", Quoter.class.getName()));
        }
        quoter.init(className);

        // Unlike the quoter and driver mappings, a null class name is passed on here unchecked.
        className = databaseConfigHelper.getDatabaseDependantBackendMap(ConnectionInitializer.class.getName());
        connectionInitializer.init(className);

        className = databaseConfigHelper.getDatabaseDependantBackendMap(Driver.class.getName());
        if (className == null) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_DB_MAPPING, DatabaseCoreBundle.getString("ERROR_12044_MissingDbMapping_P1", Driver.class.getName()));
        }

        DatabaseConfig.Database db = databaseConfigHelper.getDatabase();

        // The driver must be initialized before the pool, because connectionPool.init receives
        // driverManager as its connection source.
        driverManager.init(className, db.getDriverProperty());
        com.ixretia.database.config.ConnectionPool confCP = db.getConnectionPool();

        // On a reload this error is raised after the quoter and driver have already been
        // re-initialized with the new settings.
        if (confCP == null) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_ELEMENT, DatabaseCoreBundle.getString("ERROR_12042_MissingElement_P1", "database/poolConfig"));
        } else {
            connectionPool.init(driverManager,
                confCP.getDefaultPoolSize(),
                confCP.getMaxPoolSize(),
                confCP.getPoolCleaningInterval(),
                confCP.getPreparedStatementCacheSize());
        }
    }

    /**
     * Shutdown database using the database dependent Shutdown implementation.
     */
    public void shutdown() {
        try {

            // Both failure types are only logged at info level, so shutdown() never throws a
            // checked exception.
            Shutdown shutdown = (Shutdown)apiManager.getDatabaseDependantInstance(Shutdown.class.getName());
            shutdown.shutdown(connectionPool);
        } catch(DatabaseCoreException e) {
            log.info("DatabaseCoreException", e);
        } catch(SQLException e) {
            log.info("SQLException", e);
        }
    }

    /**
     * Get TransactionManager instance
     *
     * @return TransactionManager instance
     */
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Get Quoter instance
     *
     * @return Quoter instance
     */
    public Quoter getQuoter() {
        return quoter;
    }

    /**
     * Delegates to the transaction manager built in the constructor.
     */
    public TransactionInitializerHelper getTransactionInitializerHelper() {
        return transactionManager.getTransactionInitializerHelper();
    }


    /**
     * get Connection which is not in any Transaction
     *
     * @return Connection instance, autoCommit is true
     */
    public ConnectionMonitor getNoTxConnection() throws DatabaseCoreException {
        try {
            Connection conn =  connectionPool.getConnection();
            try {
                // If auto-commit cannot be set, the connection goes back to the pool before
                // rethrowing, so it is not lost. The outer catch then wraps the error as
                // ERROR_OBTAIN_CONNECTION.
                conn.setAutoCommit(true);
            } catch(SQLException e) {
                connectionPool.releaseConnection(conn);
                throw e;
            }
            return new ConnectionMonitor(conn, connectionPool.getPreparedStatementCache());
        } catch(SQLException e) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_OBTAIN_CONNECTION, DatabaseCoreBundle.getString("ERROR_12021_ObtainConnection"), e);
        }
    }

    /**
     * release Connection which was obtained by getNoTxConnection()
     *
     * @param connMon ConnectionMonitor
     */
    public void releaseNoTxConnection(ConnectionMonitor connMon) throws DatabaseCoreException {
        try {
            try {
                // Auto-commit is turned off again before the connection returns to the pool. The
                // finally block still releases and invalidates the monitor when this call fails,
                // and the error is wrapped as ERROR_IN_TRANSACTION.
                connMon.getUnderliedConnection().setAutoCommit(false);
            } finally {
                connectionPool.releaseConnection(connMon.getUnderliedConnection());
                // Invalidation comes after the release, so the caller's monitor no longer refers
                // to the pooled connection.
                connMon.invalidateConnection();
            }
        } catch(SQLException e) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_IN_TRANSACTION, DatabaseCoreBundle.getString("ERROR_12032_InTransaction"), e);
        }
    }

}
