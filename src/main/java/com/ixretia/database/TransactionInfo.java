/*
 * Tracks nested transactions as a stack of read-only and read-write markers, with a rollback flag
 * that stays set and an id from a static counter shared by all instances. Each end, commit or
 * rollback pops the top marker and throws if it is of the other kind. Once a rollback has
 * succeeded, every later commit on this object throws.
 */
package com.ixretia.database;

import java.util.Vector;

class TransactionInfo {
    Vector nesting;
    boolean rollback;
    long currentId;

    private final static String READONLY  = "READONLY";
    private final static String READWRITE = "READWRITE";

    public TransactionInfo() {
        nesting = new Vector();
        rollback = false;
        synchronized(lock) {
            currentId = id++;
        }
    }

    public int getDepth() {
        return nesting.size();
    }

    public void beginReadOnly() {
        nesting.add(READONLY);
    }

    public void end() throws DatabaseCoreException {
        removeType(READONLY);
    }

    public void beginReadWrite() {
        nesting.add(READWRITE);
    }

    public void commit() throws DatabaseCoreException {
        if (rollback) {
            throw new DatabaseCoreException( DatabaseCoreErrorCodes.ERROR_COMMIT_ROLLBACK,
                DatabaseCoreBundle.getString( "ERROR_12033_CommitRolback"));
        }
        removeType(READWRITE);
    }

    public void rollback() throws DatabaseCoreException {
        removeType(READWRITE);
        rollback = true;
    }

    public long getTransactionId() {
        return currentId;
    }

    private void removeType(String expectedType) throws DatabaseCoreException {
        // The marker is popped even when the type does not match; on an empty stack
        // Vector.remove(-1) throws ArrayIndexOutOfBoundsException instead.
        String type = (String)nesting.remove(nesting.size() - 1);
        if (type.equals(expectedType)==false) {
            throw new  DatabaseCoreException( DatabaseCoreErrorCodes.ERROR_END_TRANSACTION,
                DatabaseCoreBundle.getString( "ERROR_12034_EndTransaction"));
        }
    }

    public String toString() {
        return "TransactionInfo: nesting="+nesting+", rollback="+rollback+", currentId="+currentId;
    }

    static long id = 0;
    static Object lock = new Object();
}
