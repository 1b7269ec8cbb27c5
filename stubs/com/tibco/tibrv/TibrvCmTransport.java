/*
 * Stand-in for TIBCO Rendezvous certified messaging (com.tibco.tibrv.TibrvCmTransport), which can't
 * be had here. A sent message gets the next sequence number; when every certified listener that got
 * it (and every anticipated listener of its subject) has confirmed it, a DELIVERY.COMPLETE advisory
 * is published to this process on _RV.INFO.RVCM.DELIVERY.COMPLETE.subject; when the time limit passes
 * first, DELIVERY.FAILED on _RV.ERROR.RVCM.DELIVERY.FAILED.subject. Both carry ADV_NAME, subject and seqno.
 */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TibrvCmTransport extends TibrvTransport {

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TibrvCmTimeLimit");
        t.setDaemon(true);
        return t;
    });

    final String name;
    private final TibrvRvdTransport rvd;
    private long sequence;
    private double timeLimit;
    private final List anticipated = new ArrayList();
    /** sequence number -> {subject, set of listeners still to confirm} */
    private final Map pending = new HashMap();

    public TibrvCmTransport(TibrvRvdTransport rvd, String name, boolean requestOld, String ledgerName, boolean syncLedger)
            throws TibrvException {
        this.rvd = rvd;
        this.name = name;
        this.network = rvd.network;
    }

    public void setDefaultTimeLimit(double seconds) throws TibrvException {
        timeLimit = seconds;
    }

    /** Declares a listener of that correspondent name, whose confirmation each message of the subject waits for. */
    public synchronized void addListener(String listenerName, String subject) throws TibrvException {
        anticipated.add(new String[] {listenerName, subject});
    }

    public void send(TibrvMsg msg) throws TibrvException {
        synchronized (this) {
            msg.sequence = ++sequence;
        }
        msg.cmSender = this;
        super.send(msg);
    }

    /** Called by the network with the certified listeners the message goes to. */
    synchronized void track(TibrvMsg msg, List listeners) {
        Set waiting = new HashSet();
        for (Object l : listeners) {
            waiting.add(((TibrvCmListener) l).confirmKey());
        }
        for (Object a : anticipated) {
            if (Network.matches(((String[]) a)[1], msg.getSendSubject())) {
                waiting.add(((String[]) a)[0]);
            }
        }
        final Long seq = Long.valueOf(msg.sequence);
        pending.put(seq, new Object[] {msg.getSendSubject(), waiting});
        if (timeLimit > 0) {
            timer.schedule(() -> expire(seq), (long) (timeLimit * 1000), TimeUnit.MILLISECONDS);
        }
    }

    synchronized void confirm(long seq, Object listenerKey) {
        Object[] p = (Object[]) pending.get(Long.valueOf(seq));
        if (p != null && ((Set) p[1]).remove(listenerKey) && ((Set) p[1]).isEmpty()) {
            pending.remove(Long.valueOf(seq));
            advise("INFO", "DELIVERY.COMPLETE.", (String) p[0], seq);
        }
    }

    private synchronized void expire(Long seq) {
        Object[] p = (Object[]) pending.remove(seq);
        if (p != null) {
            advise("ERROR", "DELIVERY.FAILED.", (String) p[0], seq.longValue());
        }
    }

    private void advise(String kind, String advisory, String subject, long seq) {
        TibrvMsg adv = new TibrvMsg();
        adv.setSendSubject("_RV." + kind + ".RVCM." + advisory + subject);
        adv.add("ADV_NAME", advisory + subject);
        adv.add("subject", subject);
        adv.add("seqno", Long.valueOf(seq));
        rvd.publishLocal(adv);
    }
}
