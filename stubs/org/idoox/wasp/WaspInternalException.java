/*
 * Stand-in for the server's internal error (org.idoox.wasp.WaspInternalException), which is not available here.
 */
package org.idoox.wasp;

import org.idoox.util.WrappedException;

public class WaspInternalException extends WrappedException {

    public WaspInternalException(String message, Throwable reason) {
        super(message, reason);
    }
}
