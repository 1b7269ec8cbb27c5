/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvTransport), which can't be had here.
 */
package com.tibco.tibrv;

public abstract class TibrvTransport {

    private static long inboxes;

    Network network;
    volatile boolean valid = true;

    public void send(TibrvMsg msg) throws TibrvException {
        if (!valid) {
            throw new TibrvException("Transport destroyed");
        }
        Network.checkSubject(msg.getSendSubject());
        network.publish(msg, null);
    }

    /** A subject unique within the process, for replies. */
    public String createInbox() throws TibrvException {
        synchronized (TibrvTransport.class) {
            return "_INBOX." + Integer.toHexString(System.identityHashCode(network)) + "." + (++inboxes);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
    }
}
