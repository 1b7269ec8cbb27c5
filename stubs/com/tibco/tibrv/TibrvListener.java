/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvListener), which can't be had here: it gets
 * a copy of each message published on its subject, through its queue.
 */
package com.tibco.tibrv;

public class TibrvListener {

    final TibrvQueue queue;
    final TibrvMsgCallback callback;
    final TibrvTransport transport;
    final String subject;
    private volatile boolean valid = true;

    public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject, Object closure)
            throws TibrvException {
        if (!transport.isValid()) {
            throw new TibrvException("Transport destroyed");
        }
        Network.checkSubject(subject);
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.subject = subject;
        transport.network.listeners.add(this);
    }

    void deliver(TibrvMsg msg) {
        final TibrvMsg copy = new TibrvMsg(msg);
        queue.post(() -> {
            if (valid) {
                callback.onMsg(this, copy);
                delivered(copy);
            }
        });
    }

    /** Called after the callback has handled the message. */
    void delivered(TibrvMsg msg) {
    }

    public String getSubject() {
        return subject;
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
        transport.network.listeners.remove(this);
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + subject + "]";
    }
}
