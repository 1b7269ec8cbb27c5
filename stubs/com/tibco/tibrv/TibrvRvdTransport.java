/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvRvdTransport), which can't be had here: the
 * transports of the same service and network reach each other within this process; the daemon
 * address is not used.
 */
package com.tibco.tibrv;

public class TibrvRvdTransport extends TibrvTransport {

    private final String description;

    public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
        this.network = Network.get(service, network);
        description = "TibrvRvdTransport[" + service + ";" + network + "]";
    }

    /** Delivers a message, such as an advisory, only to the listeners of this transport. */
    void publishLocal(TibrvMsg msg) {
        network.publish(msg, this);
    }

    public String toString() {
        return description;
    }
}
