/*
 * Stand-in for the server's web service registry error (org.ixretia.wasp.webservice.LookupException), which is not available here.
 */
package org.ixretia.wasp.webservice;

import org.idoox.util.WrappedException;

public class LookupException extends WrappedException {

    public LookupException(Throwable reason) {
        super(reason);
    }

    public LookupException(String message, Throwable reason) {
        super(message, reason);
    }
}
