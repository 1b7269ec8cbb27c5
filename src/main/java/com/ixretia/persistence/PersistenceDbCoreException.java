/*
 * Wraps a DatabaseCoreException as a PersistenceException, with a default message and an accessor
 * that returns the cause typed.
 */
package com.ixretia.persistence;

import com.ixretia.database.DatabaseCoreException;

public class PersistenceDbCoreException extends PersistenceException {
    public PersistenceDbCoreException(String message, DatabaseCoreException cause) {
        super(message, cause);
    }

    public PersistenceDbCoreException(DatabaseCoreException cause) {
        super("SQLException", cause);
    }

    public DatabaseCoreException causeDatabaseCoreException() {
        return (DatabaseCoreException)getCause();
    }
}
