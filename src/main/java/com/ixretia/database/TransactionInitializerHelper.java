/*
 * Combines registered TransactionInitializers into one: initTransaction calls each in registration
 * order, and add ignores one equal to an existing entry. All three methods lock the helper, so the
 * list cannot change during a run. The first initializer to throw ends the run, and the rest are
 * not called.
 */
package com.ixretia.database;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * This class can be used to manage a list of TransactionInitializers.
 */
public class TransactionInitializerHelper implements TransactionInitializer {
    private ArrayList list;

    public TransactionInitializerHelper() {
        list = new ArrayList();
    }

    public synchronized void addTransactionInitializer(TransactionInitializer transactionInitializer) {
        if (list.contains(transactionInitializer) == false) {
            list.add(transactionInitializer);
        }
    }

    public synchronized void removeTransactionInitializer(TransactionInitializer transactionInitializer) {
        list.remove(transactionInitializer);
    }

    public synchronized void initTransaction(Connection con) throws DatabaseCoreException {
        for (int i = 0; i < list.size(); i++) {
            ((TransactionInitializer)list.get(i)).initTransaction(con);
        }
    }
}
