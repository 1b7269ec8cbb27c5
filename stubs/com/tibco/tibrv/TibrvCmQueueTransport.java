/*
 * Stand-in for TIBCO Rendezvous distributed queues (com.tibco.tibrv.TibrvCmQueueTransport), which
 * can't be had here: of the certified listeners on the queue transports of one correspondent name,
 * each message goes to one, in turn.
 */
package com.tibco.tibrv;

public class TibrvCmQueueTransport extends TibrvCmTransport {

    public TibrvCmQueueTransport(TibrvRvdTransport rvd, String name, int workerWeight, int workerTasks,
            int schedulerWeight, double schedulerHeartbeat, double schedulerActivation) throws TibrvException {
        super(rvd, name, false, null, false);
    }
}
