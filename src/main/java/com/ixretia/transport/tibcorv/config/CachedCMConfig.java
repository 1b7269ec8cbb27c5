/*
 * Copies CM settings into a fixed snapshot, including the anticipated-listener list, where each
 * entry becomes a CachedAnticipatedListenerConfig. Unlike most of the cached configs here, it
 * defines value equality. equals compares every field null-safely through cmp and compares the
 * listener arrays element by element. hashCode adds up hashes from the same null-safe helpers, so
 * two snapshots with equal content are equal and hash alike. Setters and the add method discard
 * their arguments, and newAnticipatedListeners returns null.
 */
package com.ixretia.transport.tibcorv.config;

import java.util.Arrays;

import org.ixretia.transport.tibcorv.config.CMConfig;

public class CachedCMConfig implements CMConfig {

    /**
     * Snapshot of one anticipated listener's name and subject; its equality is what Arrays.equals
     * relies on when two CM snapshots compare their listener arrays.
     */
    public class CachedAnticipatedListenerConfig implements AnticipatedListenerConfig {
        String name;
        String subject;

        public CachedAnticipatedListenerConfig(AnticipatedListenerConfig src) {
            name = src.getName();
            subject = src.getSubject();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
        }

        /**
         * Sums the null-safe hashes of both fields, so a listener with both fields null hashes to
         * 0; swapping name and subject gives the same hash, while equals still tells the two
         * apart.
         */
        public int hashCode() {
            return hash(name) + hash(subject);
        }

        public boolean equals(Object obj) {
            if (obj instanceof CachedAnticipatedListenerConfig) {
                CachedAnticipatedListenerConfig o = (CachedAnticipatedListenerConfig) obj;
                return cmp(name, o.name) && cmp(subject, o.subject);
            } else {
                return false;
            }
        }
    }

    String correspondentName;
    Integer messageTTL;
    String ledgerName;
    Boolean ledgerSync;
    Boolean requestOld;
    AnticipatedListenerConfig[] anticipatedListeners;

    public CachedCMConfig(CMConfig src) {
        correspondentName = src.getCorrespondentName();
        messageTTL = src.getMessageTTL();
        ledgerName = src.getLedgerName();
        ledgerSync = src.getLedgerSync();
        requestOld = src.getRequestOld();
        AnticipatedListenerConfig[] srcAnticipatedListeners = src.getAnticipatedListeners();
        // A null source list stays null rather than becoming an empty array, and equals treats a
        // null array and an empty one as different.
        if (srcAnticipatedListeners != null) {
            anticipatedListeners = new AnticipatedListenerConfig[srcAnticipatedListeners.length];
            for (int i = 0; i < srcAnticipatedListeners.length; i++) {
                anticipatedListeners[i] = new CachedAnticipatedListenerConfig(srcAnticipatedListeners[i]);
            }
        }
    }

    public String getCorrespondentName() {
        return correspondentName;
    }

    public void setCorrespondentName(String correspondentName) {
    }

    public Integer getMessageTTL() {
        return messageTTL;
    }

    public void setMessageTTL(Integer messageTTL) {
    }

    public String getLedgerName() {
        return ledgerName;
    }

    public void setLedgerName(String ledgerName) {
    }

    public Boolean getLedgerSync() {
        return ledgerSync;
    }

    public void setLedgerSync(Boolean ledgerSync) {
    }

    public Boolean getRequestOld() {
        return requestOld;
    }

    public void setRequestOld(Boolean requestOld) {
    }

    public AnticipatedListenerConfig[] getAnticipatedListeners() {
        return anticipatedListeners;
    }

    public AnticipatedListenerConfig newAnticipatedListeners() {
        return null;
    }

    public void setAnticipatedListeners(AnticipatedListenerConfig[] anticipatedListeners) {
    }

    public void addAnticipatedListener(AnticipatedListenerConfig anticipatedListener) {
    }

    /**
     * Listener order does not affect the hash because element hashes are summed, but equals does
     * depend on order; null and empty listener arrays both hash to 0.
     */
    public int hashCode() {
        return hash(correspondentName) + hash(messageTTL) + hash(ledgerName) + hash(ledgerSync) + hash(requestOld)
                + hashArray(anticipatedListeners);
    }

    public boolean equals(Object obj) {
        if (obj instanceof CachedCMConfig) {
            CachedCMConfig o = (CachedCMConfig) obj;
            return cmp(correspondentName, o.correspondentName)
                    && cmp(messageTTL, o.messageTTL)
                    && cmp(ledgerName, o.ledgerName)
                    && cmp(ledgerSync, o.ledgerSync)
                    && cmp(requestOld, o.requestOld)
                    && Arrays.equals(anticipatedListeners, o.anticipatedListeners);
        } else {
            return false;
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static final boolean cmp(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    private static final int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    private static final int hashArray(Object[] a) {
        if (a == null) return 0;
        int hash = 0;
        for (int i = 0; i < a.length; i++) {
            hash += hash(a[i]);
        }
        return hash;
    }
}
