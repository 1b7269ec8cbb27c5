/*
 * Stand-in for the server's web service registry error (org.ixretia.wasp.webservice.PublishException), which is not available here.
 */
package org.ixretia.wasp.webservice;

import org.idoox.util.WrappedException;

public class PublishException extends WrappedException {

    public PublishException(Throwable reason) {
        super(reason);
    }

    public PublishException(String message, Throwable reason) {
        super(message, reason);
    }
}
