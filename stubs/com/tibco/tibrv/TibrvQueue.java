/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvQueue), which can't be had here: the events
 * waiting for a dispatcher.
 */
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;

public class TibrvQueue {

    final LinkedBlockingQueue events = new LinkedBlockingQueue();
    private volatile boolean valid = true;
    private String name;

    public TibrvQueue() throws TibrvException {
    }

    public void setName(String name) throws TibrvException {
        this.name = name;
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

    public String toString() {
        return "TibrvQueue " + name;
    }
}
