/*
 * Configuration error for the TibcoRV transport; the constructors pass a message, a cause, both or
 * neither straight to WrappedException.
 */
package com.ixretia.transport.tibcorv.config;

import org.idoox.util.WrappedException;

public class ConfigException extends WrappedException {

    public ConfigException() {
    }

    public ConfigException(String reason) {
        super(reason);
    }

    public ConfigException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }
}
