/*
 * Stand-in for TIBCO Rendezvous fault tolerance (com.tibco.tibrv.TibrvFtMemberCallback), which can't be had here.
 */
package com.tibco.tibrv;

public interface TibrvFtMemberCallback {

    void onFtAction(TibrvFtMember member, String groupName, int action);
}
