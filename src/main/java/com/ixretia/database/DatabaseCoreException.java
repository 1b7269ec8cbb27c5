/*
 * Exception for the database core that carries a numeric error code, a message and an optional
 * cause, all passed to the superclass.
 */
package com.ixretia.database;

import com.ixretia.database.config.util.ApplicationCoreException;

/**
 * See superclass.
 */
public class DatabaseCoreException extends ApplicationCoreException {

    public DatabaseCoreException(int code, String msg) {
        super(code, msg);
    }

    public DatabaseCoreException(int code, String msg, Throwable reason) {
        super(code, msg, reason);
    }
}
