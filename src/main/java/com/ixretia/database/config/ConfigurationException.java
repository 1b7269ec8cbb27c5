package com.ixretia.database.config;

import com.ixretia.database.config.util.ApplicationCoreException;

/**
 * The base class for configuration exceptions.
 */
public class ConfigurationException extends ApplicationCoreException {

    /**
     * Constructs an exception without a detail message.
     * @param errorCode the error code.
     */
    public ConfigurationException(int errorCode) {
        // Every constructor passes the error code through unchanged.
        super(errorCode);
    }

    /**
     * Constructs an exception with a detail message.
     * @param errorCode the error code.
     * @param message the detail message.
     */
    public ConfigurationException(int errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Constructs an exception caused by another exception.
     * @param errorCode the error code.
     * @param reason the cause.
     */
    public ConfigurationException(int errorCode, Throwable reason) {
        // Used when the cause carries the detail, as for MISSING_CONFIG_NAME in
        // ConfigHelper.addConfig.
        super(errorCode, reason);
    }

    /**
     * Constructs an exception with a detail message and caused by
     * another exception.
     * @param reason the cause.
     */
    public ConfigurationException(int errorCode, String message, Throwable reason) {
        super(errorCode, message, reason);
    }
    
}
