/*
 * Part of the stand-in for TIBCO Rendezvous, which can't be had here: the network that the
 * transports of one service and network share within this process. A published message goes to
 * every listener whose subject matches (elements split by '.', '*' one element, '>' the rest);
 * of the certified listeners of one distributed queue only one, in turn, gets it.
 */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class Network {

    private static final Map networks = new HashMap();

    final List listeners = new CopyOnWriteArrayList();
    private final Map queueTurns = new HashMap();
    private final Map ftGroups = new HashMap();

    static synchronized Network get(String service, String network) {
        String key = service + ";" + network;
        Network n = (Network) networks.get(key);
        if (n == null) {
            n = new Network();
            networks.put(key, n);
        }
        return n;
    }

    /** Rendezvous refuses a null or empty subject. */
    static void checkSubject(String subject) throws TibrvException {
        if (subject == null || subject.length() == 0) {
            throw new TibrvException("Invalid subject: " + subject);
        }
    }

    static boolean matches(String pattern, String subject) {
        String[] p = pattern.split("\\.");
        String[] s = subject.split("\\.");
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">")) {
                return s.length > i;
            }
            if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i]))) {
                return false;
            }
        }
        return p.length == s.length;
    }

    /** Delivers the message to the matching listeners; with local, only to those of that transport. */
    void publish(TibrvMsg msg, TibrvTransport local) {
        List deliveries = new ArrayList();
        Map queueGroups = new HashMap();
        for (Object o : listeners) {
            TibrvListener l = (TibrvListener) o;
            if ((local != null && l.transport != local) || !matches(l.subject, msg.getSendSubject())) {
                continue;
            }
            if (l instanceof TibrvCmListener && l.transport instanceof TibrvCmQueueTransport) {
                String group = ((TibrvCmTransport) l.transport).name;
                List members = (List) queueGroups.get(group);
                if (members == null) {
                    queueGroups.put(group, members = new ArrayList());
                }
                members.add(l);
            } else {
                deliveries.add(l);
            }
        }
        synchronized (queueTurns) {
            for (Object group : queueGroups.keySet()) {
                List members = (List) queueGroups.get(group);
                Integer turn = (Integer) queueTurns.get(group);
                int next = turn == null ? 0 : turn.intValue() + 1;
                queueTurns.put(group, Integer.valueOf(next));
                deliveries.add(members.get(next % members.size()));
            }
        }
        if (msg.cmSender != null) {
            List certified = new ArrayList();
            for (Object l : deliveries) {
                if (l instanceof TibrvCmListener) {
                    certified.add(l);
                }
            }
            msg.cmSender.track(msg, certified);
        }
        for (Object l : deliveries) {
            ((TibrvListener) l).deliver(msg);
        }
    }

    /** Joins or leaves a fault tolerance group; the members of the highest weight are active. */
    void ftChange(TibrvFtMember member, boolean join) {
        synchronized (ftGroups) {
            List group = (List) ftGroups.get(member.groupName);
            if (group == null) {
                ftGroups.put(member.groupName, group = new ArrayList());
            }
            if (join) {
                group.add(member);
            } else {
                group.remove(member);
            }
            List byWeight = new ArrayList(group);
            byWeight.sort((a, b) -> ((TibrvFtMember) b).weight - ((TibrvFtMember) a).weight);
            for (int i = 0; i < byWeight.size(); i++) {
                TibrvFtMember m = (TibrvFtMember) byWeight.get(i);
                m.setActive(i < ((TibrvFtMember) byWeight.get(0)).activeGoal);
            }
        }
    }
}
