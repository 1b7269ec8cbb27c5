package com.ixretia.persistence;

/**
 * Base exception of the persistence layer.
 */
public class PersistenceException extends Exception {

    public PersistenceException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that led to this one as its cause.
     */
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
