/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvDispatcher), which can't be had here: a thread
 * that runs the events of a queue in order.
 */
package com.tibco.tibrv;

public class TibrvDispatcher extends Thread {

    private final TibrvQueue queue;
    private volatile boolean running = true;

    public TibrvDispatcher(TibrvQueue queue) {
        super("TibrvDispatcher");
        this.queue = queue;
        setDaemon(true);
        start();
    }

    public void run() {
        while (running) {
            try {
                ((Runnable) queue.events.take()).run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // a failing callback does not stop the dispatching
            }
        }
    }

    public void destroy() {
        running = false;
        interrupt();
    }
}
