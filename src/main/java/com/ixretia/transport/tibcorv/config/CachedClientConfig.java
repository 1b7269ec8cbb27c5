/*
 * Builds a fixed client configuration by layering the source over an optional parent. Every field
 * starts from the parent's value, and any field the source sets replaces it. Values taken from the
 * parent keep the same object references, while bus, CM and FT sections from the source are
 * wrapped in new cached copies. Setters discard their arguments and the new-factory methods return
 * null.
 */
package com.ixretia.transport.tibcorv.config;

import org.ixretia.transport.tibcorv.config.BusRefConfig;
import org.ixretia.transport.tibcorv.config.CMConfig;
import org.ixretia.transport.tibcorv.config.ClientConfig;
import org.ixretia.transport.tibcorv.config.FTConfig;

public class CachedClientConfig extends CachedConfigDoesNotImport implements ClientConfig {

    BusRefConfig bus;
    String inboxName;
    Integer replyTimeout;
    Integer chunkSize;
    CMConfig cm;
    FTConfig ft;

    public CachedClientConfig(ClientConfig src, ClientConfig parent) {
        // With no parent, fields the source leaves null stay null. Example: parent replyTimeout 30
        // with a null source replyTimeout gives 30, while a source chunkSize of 1024 overrides any
        // parent chunk size.
        if (parent != null) {
            bus = parent.getBus();
            inboxName = parent.getInboxName();
            replyTimeout = parent.getReplyTimeout();
            chunkSize = parent.getChunkSize();
            cm = parent.getCm();
            ft = parent.getFt();
        }
        if (src.getBus() != null) {
            bus = new CachedBusRefConfig(src.getBus());
        }
        if (src.getInboxName() != null) {
            inboxName = src.getInboxName();
        }
        if (src.getReplyTimeout() != null) {
            replyTimeout = src.getReplyTimeout();
        }
        if (src.getChunkSize() != null) {
            chunkSize = src.getChunkSize();
        }
        // A source CM section replaces the parent's whole CM section; fields inside it are not
        // merged.
        if (src.getCm() != null) {
            cm = new CachedCMConfig(src.getCm());
        }
        if (src.getFt() != null) {
            ft = new CachedFTConfig(src.getFt());
        }
    }

    public BusRefConfig getBus() {
        return bus;
    }

    public BusRefConfig newBus() {
        return null;
    }

    public void setBus(BusRefConfig bus) {
    }

    public String getInboxName() {
        return inboxName;
    }

    public void setInboxName(String inboxName) {
    }

    public Integer getReplyTimeout() {
        return replyTimeout;
    }

    public void setReplyTimeout(Integer replyTimeout) {
    }

    public Integer getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Integer chunkSize) {
    }

    public CMConfig getCm() {
        return cm;
    }

    public CMConfig newCm() {
        return null;
    }

    public void setCm(CMConfig cm) {
    }

    public FTConfig getFt() {
        return ft;
    }

    public FTConfig newFt() {
        return null;
    }

    public void setFt(FTConfig ft) {
    }
}
