/*
 * Stand-in for TIBCO Rendezvous certified messaging (com.tibco.tibrv.TibrvCmListener), which can't be
 * had here: it confirms each certified message after its callback, or, with explicit confirmation,
 * when confirmMsg is called.
 */
package com.tibco.tibrv;

public class TibrvCmListener extends TibrvListener {

    private volatile boolean explicit;

    public TibrvCmListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvCmTransport transport, String subject, Object closure)
            throws TibrvException {
        super(queue, callback, transport, subject, closure);
    }

    public void setExplicitConfirm() throws TibrvException {
        explicit = true;
    }

    public void confirmMsg(TibrvMsg msg) throws TibrvException {
        if (msg.cmSender == null) {
            throw new TibrvException("Not a certified message");
        }
        msg.cmSender.confirm(msg.sequence, confirmKey());
    }

    /** Listeners of a named correspondent confirm under its name. */
    Object confirmKey() {
        String name = ((TibrvCmTransport) transport).name;
        return name != null ? name : this;
    }

    void delivered(TibrvMsg msg) {
        if (!explicit && msg.cmSender != null) {
            msg.cmSender.confirm(msg.sequence, confirmKey());
        }
    }
}
