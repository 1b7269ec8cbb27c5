/*
 * Stand-in for the server's checked exception base class (org.idoox.util.WrappedException),
 * which is not available here: a checked exception that carries its cause.
 */
package org.idoox.util;

public class WrappedException extends Exception {

    public WrappedException() {
    }

    public WrappedException(String message) {
        super(message);
    }

    public WrappedException(Throwable reason) {
        super(reason);
    }

    public WrappedException(String message, Throwable reason) {
        super(message, reason);
    }
}
