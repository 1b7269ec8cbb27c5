/*
 * Stand-in for the server's transport start failure (org.idoox.transport.TransportStartException), which is not available here.
 */
package org.idoox.transport;

public class TransportStartException extends Exception {

    public TransportStartException(String message) {
        super(message);
    }
}
