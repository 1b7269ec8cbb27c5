package com.ixretia.database;

import java.sql.Connection;

/**
 * class that is called whenever a transaction is initialized on a particular connection.
 * Typically, such a TransactionInitializer would work on some session object stored
 * in the ConnectionWrapper (e.g. use DatabaseApi).
 */
public interface TransactionInitializer {
    /**
     * Called each time a transaction is started on con.
     */
    void initTransaction(Connection con) throws DatabaseCoreException;
}
