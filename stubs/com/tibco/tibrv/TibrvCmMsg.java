/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvCmMsg), which can't be had here.
 */
package com.tibco.tibrv;

public class TibrvCmMsg {

    /** The certified sequence number of the message; 0 for a message not sent as certified. */
    public static long getSequence(TibrvMsg msg) throws TibrvException {
        return msg.sequence;
    }
}
