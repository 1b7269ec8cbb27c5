/*
 * Stand-in for TIBCO Rendezvous fault tolerance (com.tibco.tibrv.TibrvFtMember), which can't be had
 * here: of the members of a group on one network, the activeGoal members of the highest weight are
 * active; a member is told through its queue when it activates or deactivates.
 */
package com.tibco.tibrv;

public class TibrvFtMember {

    public static final int ACTIVATE = 2;
    public static final int DEACTIVATE = 3;

    final String groupName;
    final int weight;
    final int activeGoal;
    private final TibrvQueue queue;
    private final TibrvFtMemberCallback callback;
    private final Network network;
    private boolean active;

    public TibrvFtMember(TibrvQueue queue, TibrvFtMemberCallback callback, TibrvTransport transport, String groupName,
            int weight, int activeGoal, double heartbeatInterval, double preparationInterval, double activationInterval,
            Object closure) throws TibrvException {
        this.queue = queue;
        this.callback = callback;
        this.groupName = groupName;
        this.weight = weight;
        this.activeGoal = activeGoal;
        this.network = transport.network;
        network.ftChange(this, true);
    }

    void setActive(boolean nowActive) {
        if (nowActive != active) {
            active = nowActive;
            final int action = nowActive ? ACTIVATE : DEACTIVATE;
            queue.post(() -> callback.onFtAction(this, groupName, action));
        }
    }

    public void destroy() {
        network.ftChange(this, false);
    }
}
