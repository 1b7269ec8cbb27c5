/*
 * Stand-in for the server's unchecked exception base class (org.idoox.util.RuntimeWrappedException),
 * which is not available here: a runtime exception that carries its cause.
 */
package org.idoox.util;

public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(Throwable reason) {
        super(reason);
    }

    public RuntimeWrappedException(String message, Throwable reason) {
        super(message, reason);
    }
}
