package com.ixretia.database;

import com.idoox.debug.Category;
import com.ixretia.database.utils.FramedThreadLocalMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *
 * Manages database transactions.
 */


public class TransactionManager {

    /**
     * The pool hands out raw connections; this manager wraps them in a ConnectionMonitor and
     * always returns the raw one when a transaction ends.
     */
    private ConnectionPool connectionPool;

    /**
     * Both keys carry this manager's id, so managers with different ids keep separate connection
     * and transaction entries in FramedThreadLocalMap.
     */
    private String connectionIdentifier;
    private String infoIdentifier;

    private TransactionInitializerHelper transactionInitializerHelper;

    /**
     * Ids are handed out under the class lock, so managers created at the same time never get the
     * same generated id. The counter restarts at 0 on each class load and wraps to negative after
     * Integer.MAX_VALUE.
     */
    private static int idGenerator = 0;

    private synchronized static int genId() {
        return idGenerator++;
    }

    private static Category log = 
        Category.getCategory("com.ixretia.database.TransactionManager");

    /**
     *
     * Creates a new database transactrion manager.
     *
     * @param connectionPool Database connection pool.
     */
    public TransactionManager(ConnectionPool connectionPool) {
        // Example: the third manager built this way gets id "2", giving keys "2_TM_CONNECTION" and
        // "2_TM_INFO".
        this(connectionPool, "" + genId());
    }

    /**
     *
     * Creates a new database transactrion manager.
     *
     * @param connectionPool Database connection pool.
     * @param id An identifier used for nested transactions marking
     */
    public TransactionManager(ConnectionPool connectionPool, String id) {
        // Two managers with the same id share keys and therefore share one transaction. A
        // caller-chosen id such as "2" can match a generated one.
        connectionIdentifier = id + "_TM_CONNECTION";
        infoIdentifier = id + "_TM_INFO";
        init(connectionPool);
        transactionInitializerHelper = new TransactionInitializerHelper();
    }

    private void init(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    /**
     *
     * Begin a new read-only transaction.
     *
     * @exception DatabaseCoreException Error obtaining database connection.
     * @exception DatabaseCoreException Error initializing transaction.
     *
     */
    public void beginReadOnly() throws DatabaseCoreException {
        TransactionInfo info = getTransactionInfo();
        info.beginReadOnly();
    }

    /**
     *
     * Begin a new read-write transaction.
     *
     * @exception DatabaseCoreException Error obtaining database connection.
     * @exception DatabaseCoreException Error initializing transaction.
     *
     */
    public void beginReadWrite() throws DatabaseCoreException {
        TransactionInfo info = getTransactionInfo();
        info.beginReadWrite();
    }

    /**
     * Returns the current TransactionInfo, opening a transaction only when none exists. An
     * existing info is returned unchanged, so nesting is left to TransactionInfo's begin methods.
     */
    private TransactionInfo getTransactionInfo() throws DatabaseCoreException {
        TransactionInfo info =
            (TransactionInfo) FramedThreadLocalMap.get(infoIdentifier);
        if (info == null) {
            // transaction is not valid, obtain connection
            Connection conn = null;
            // There is no retry limit. A connection that fails the dummy query triggers a pool
            // reinit and another attempt, and only an exception from getConnectionFromPool ends
            // the loop.
            while (true) {
                conn = getConnectionFromPool();

                // check if connection is valid
                if (isAlive(conn))
                    break;
                else { // reinitialize pool
                    log.warn("Reinitializing JDBC connection pool");
                    connectionPool.reinit();
                }
            }

            // The connection entry and the info entry are always set together. If the initializer
            // fails, both are cleared and the connection goes back to the pool before rethrowing,
            // so no half-open transaction is left.
            FramedThreadLocalMap.set(connectionIdentifier,
                                     new ConnectionMonitor(conn,
                                                           connectionPool.getPreparedStatementCache()));

            info = new TransactionInfo();
            FramedThreadLocalMap.set(infoIdentifier, info);
            try {
                transactionInitializerHelper.initTransaction(conn);
            } catch (DatabaseCoreException e) {
                FramedThreadLocalMap.set(connectionIdentifier, null);
                FramedThreadLocalMap.set(infoIdentifier, null);
                connectionPool.releaseConnection(conn);
                throw e;
            }
            return info;
        } else {
            return info;
        }
    }

    /**
     * Both a SQLException and a null connection from the pool become ERROR_OBTAIN_CONNECTION, so
     * callers only ever see DatabaseCoreException.
     */
    private Connection getConnectionFromPool() throws DatabaseCoreException {
        Connection conn = null;

        try {
            conn = connectionPool.getConnection();
        } catch (SQLException e) {
            throw new DatabaseCoreException (DatabaseCoreErrorCodes.ERROR_OBTAIN_CONNECTION,
                                             DatabaseCoreBundle.getString("ERROR_12021_ObtainConnection"),
                                             e);
        }

        if (conn == null) {
            throw new DatabaseCoreException (DatabaseCoreErrorCodes.ERROR_OBTAIN_CONNECTION,
                                             DatabaseCoreBundle.getString("ERROR_12021_ObtainConnection"));
        }
        return conn;
    }

    /**
     *
     * End current transaction.
     * If a call to this method terminate transaction with obtained
     * connection, the transaction is rolled back.
     * Nothing happens in case there is outer transaction.
     * @exception DatabaseCoreException Invalid program state.
     * @exception DatabaseCoreException Rollback failed on
     * transaction close.
     */
    public void end() throws DatabaseCoreException {
        // Throws ERROR_NO_TRANSACTION when nothing is open. Otherwise only the outermost end,
        // where depth reaches 0, rolls back and releases the connection.
        TransactionInfo info =
            (TransactionInfo) FramedThreadLocalMap.get(infoIdentifier);
        if (info == null)
            throw new DatabaseCoreException (DatabaseCoreErrorCodes.ERROR_NO_TRANSACTION,
                                             DatabaseCoreBundle.getString("ERROR_12031_NoTransaction"));

        info.end();

        // transaction ends
        if (info.getDepth() == 0) {
            ConnectionMonitor connection =
                (ConnectionMonitor)FramedThreadLocalMap.get(connectionIdentifier);
            // Entries are cleared before the rollback, so even when rollback throws, the manager
            // holds no transaction and the next begin gets a fresh connection.
            FramedThreadLocalMap.set(connectionIdentifier, null);
            FramedThreadLocalMap.set(infoIdentifier, null);

            try {
                connection.rollback();
            } catch (SQLException e) {
                throw new DatabaseCoreException (DatabaseCoreErrorCodes.ERROR_IN_TRANSACTION,
                                                 DatabaseCoreBundle.getString("ERROR_12032_InTransaction"),
                                                 e);
            } finally {
                // Runs whether or not the rollback succeeded, so the connection is always returned
                // and the wrapper invalidated.
                connectionPool.releaseConnection(connection.getUnderliedConnection());
                connection.invalidateConnection();
            }
        }
    }
    
    /**
     *
     * Applies changes and ends current transaction.
     * If a call to this method terminate transaction with obtained
     * connection, the transaction is committed.
     * Nothing happens in case there is outer transaction.
     *
     *
     * @exception SQLException Apply changes failed.
     * @exception DatabaseCoreException Invalid program state.
     */
    public void commit() throws SQLException, DatabaseCoreException {
        // At depth 0 the connection is committed. A SQLException from the commit propagates
        // unwrapped.
        TransactionInfo info =
            (TransactionInfo) FramedThreadLocalMap.get(infoIdentifier);
        if (info == null)
            throw new DatabaseCoreException (DatabaseCoreErrorCodes.ERROR_NO_TRANSACTION,
                                             DatabaseCoreBundle.getString("ERROR_12031_NoTransaction"));

        info.commit();

        // transaction ends
        if (info.getDepth() == 0) {
            ConnectionMonitor connection =
                 (ConnectionMonitor)FramedThreadLocalMap.get(connectionIdentifier);

            try {
                // may throw SQLException
                connection.commit();
            } finally {
                // Clearing happens in finally, so a failed commit still ends the transaction and
                // releases the connection.
                FramedThreadLocalMap.set(connectionIdentifier, null);
                FramedThreadLocalMap.set(infoIdentifier, null);

                // the transaction has ended, committed or not
                connectionPool.releaseConnection(connection.getUnderliedConnection());
                connection.invalidateConnection();
            }
        }
    }

    /**
     *
     * Rolls back changes and ends current transaction.
     * If a call to this method terminate transaction with obtained
     * connection, the transaction is rolled back.
     * Nothing happens in case there is outer transaction.
     *
     * @exception DatabaseCoreException Rollback failed on transaction
     * close.
     * @exception DatabaseCoreException Invalid program state.
     */
    public void rollback() throws DatabaseCoreException {
        // Same ending rules as end(): entries are cleared first, and the connection is released
        // even if the rollback fails.
        TransactionInfo info =
            (TransactionInfo) FramedThreadLocalMap.get(infoIdentifier);
        if (info == null)
            throw new DatabaseCoreException (DatabaseCoreErrorCodes.ERROR_NO_TRANSACTION,
                                             DatabaseCoreBundle.getString("ERROR_12031_NoTransaction"));


        info.rollback();

        // transaction ends
        if (info.getDepth() == 0) {
            ConnectionMonitor connection =
                (ConnectionMonitor)FramedThreadLocalMap.get(connectionIdentifier);
        
            FramedThreadLocalMap.set(connectionIdentifier, null);
            FramedThreadLocalMap.set(infoIdentifier, null);

        
            try {
                // may throw SQLException
                connection.rollback();
            } catch (SQLException e) {
                throw new DatabaseCoreException (DatabaseCoreErrorCodes.ERROR_IN_TRANSACTION,
                                                 DatabaseCoreBundle.getString("ERROR_12032_InTransaction"),
                                                 e);
            } finally {
                connectionPool.releaseConnection(connection.getUnderliedConnection());
                connection.invalidateConnection();
            }        
        }
    }

    /**
     *
     * Returns current transaction connection.
     *
     * @return Monitored database connection.
     */
    public ConnectionMonitor getConnection() {
        // Returns null when no transaction is open.
        return (ConnectionMonitor)FramedThreadLocalMap.get(connectionIdentifier);
    }

    /**
     *
     * Returns current transaction id.
     *
     * @return Transaction id.
     */
    public long getTransactionId() {
        // Throws NullPointerException when no transaction is open, because the info entry is
        // absent.
        return ((TransactionInfo)FramedThreadLocalMap.get(infoIdentifier)).getTransactionId();
    }

    /**
     * Any exception while creating or running the pool's dummy query counts as a dead connection.
     * The result set is never read. A failure to close the statement is only logged and does not
     * change the result.
     */
    private boolean isAlive(Connection connection) {
        String checkDatabase = connectionPool.getDummyQuery();
        Statement stmt = null;

        try {
            stmt = connection.createStatement();
            stmt.executeQuery(checkDatabase);
        } catch (Exception e) {
            return false;
        } 
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("SQLException in isAlive: ", e);   
                }
            }
        }

        return true;
    }

    public TransactionInitializerHelper getTransactionInitializerHelper() {
        return transactionInitializerHelper;
    }

    /** <code>true</code> when local tx started, <code>false</code> otherwise */
    public boolean transactionStarted() {
        // Checks only the info entry, which is always set and cleared together with the connection
        // entry.
        return FramedThreadLocalMap.get(infoIdentifier) != null;
    }

    /** 
     * Holds internal data of a transaction while in suspended state.
     */
    public static class TransactionContext {
        /**
         * resumeTransaction nulls both fields, so a context can be resumed only once. After that,
         * isRollbacked throws NullPointerException.
         */
        private TransactionInfo info;
        private ConnectionMonitor connection;

        private TransactionContext(TransactionInfo info, ConnectionMonitor connection) {
            this.info = info;
            this.connection = connection;
        }

        /**
         * @return <code>true</code> if transaction to which this 
         * context belongs is rollbacked, <code>false</code> otherwise.
         */
        public boolean isRollbacked() {
            return info.rollback;
        }

        public String toString() {
            return "TransactionContext: info=" + info + ", connection=" + connection;
        }
    }

    /** 
     * Suspends currently running transaction. After suspend this transaction 
     * manager can be used to start new independent transatction. <code>null
     * </code> is returned if currently no transaction is active.
     */
    public TransactionContext suspendTransaction() {
        // Both entries set means suspend; both empty means there is nothing to suspend. A mix is
        // an inconsistent state and throws. Clearing the entries lets the next begin open an
        // independent connection.
        TransactionInfo info = (TransactionInfo) FramedThreadLocalMap.get(infoIdentifier);
        ConnectionMonitor conn = (ConnectionMonitor) FramedThreadLocalMap.get(connectionIdentifier);
        if ( (info == null) && (conn == null) ) {
            return null;
        } else if ( (info != null) && (conn != null) ){
            FramedThreadLocalMap.set(connectionIdentifier, null);
            FramedThreadLocalMap.set(infoIdentifier, null);
            return new TransactionContext(info, conn);
        } else {
            throw new IllegalStateException("Internal error in db_core, tx context not complete");
        }        
    }
    
    /**
     * Resumes suspended transaction specified in <code>contextToRestore</code>. 
     * A transaction must not be running when this method is called. 
     *
     * The <code>contextToRestore</code> object must be obtained form the same 
     * transaction manager using <a href="#suspendTransaction()">
     * suspendTransaction</a> method.
     *
     * This transaction manager object can be used to commit/rollback resumed 
     * tx after this method finishes. However contextToRestore object can not
     * be reused again.
     */
    public void resumeTransaction(TransactionContext contextToRestore) {
        // A null context throws NullPointerException. The context's fields are cleared after
        // restoring, so a second resume of the same context throws IllegalArgumentException.
        if (transactionStarted()) {
            throw new IllegalStateException("Incorrect db_core use: tx already running");
        } else if ( (contextToRestore.info != null) && (contextToRestore.connection != null)) {
            FramedThreadLocalMap.set(connectionIdentifier, contextToRestore.connection);
            FramedThreadLocalMap.set(infoIdentifier, contextToRestore.info);
            contextToRestore.connection = null;
            contextToRestore.info = null;
        } else {
            throw new IllegalArgumentException("Invalid contextToRestore");
        }
    }

}
