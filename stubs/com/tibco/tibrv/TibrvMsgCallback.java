/*
 * Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvMsgCallback), which can't be had here.
 */
package com.tibco.tibrv;

public interface TibrvMsgCallback {

    void onMsg(TibrvListener listener, TibrvMsg msg);
}
