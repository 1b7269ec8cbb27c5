/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvQueue), which can't be had here: the events
 * waiting for a dispatcher.
 */
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;

public class TibrvQueue {

    final LinkedBlockingQueue events = new LinkedBlockingQueue();
    private volatile boolean valid = true;

    public TibrvQueue() throws TibrvException {
    }

    public void setName(String name) throws TibrvException {
    }

    void post(Runnable event) {
        if (valid) {
            events.add(event);
        }
    }

    public void destroy() {
        valid = false;
        events.clear();
    }
}
