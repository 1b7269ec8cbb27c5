/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvException), which can't be had here.
 */
package com.tibco.tibrv;

public class TibrvException extends Exception {

    public TibrvException(String message) {
        super(message);
    }
}
