/*
 * Builds a fixed endpoint configuration by layering the source over an optional parent, the same
 * way as the client snapshot, with a DQ section added. Each field first takes the parent's value
 * as the same reference, and then any non-null source value replaces it. Source bus, CM, DQ and FT
 * sections are wrapped in new cached copies. The subject is the one field never inherited. Setters
 * discard their arguments and the new-factory methods return null.
 */
package com.ixretia.transport.tibcorv.config;

import org.ixretia.transport.tibcorv.config.BusRefConfig;
import org.ixretia.transport.tibcorv.config.CMConfig;
import org.ixretia.transport.tibcorv.config.DQConfig;
import org.ixretia.transport.tibcorv.config.EndpointConfig;
import org.ixretia.transport.tibcorv.config.FTConfig;

public class CachedEndpointConfig extends CachedConfigDoesNotImport implements EndpointConfig {

    String subject;
    BusRefConfig bus;
    Integer replyTimeout;
    Integer chunkSize;
    CMConfig cm;
    DQConfig dq;
    FTConfig ft;

    public CachedEndpointConfig(EndpointConfig src, EndpointConfig parent) {
        if (parent != null) {
            // Even with a parent, the subject comes only from the source, so a source without a
            // subject leaves the subject null.
            subject = src.getSubject(); // not from parent
            bus = parent.getBus();
            replyTimeout = parent.getReplyTimeout();
            chunkSize = parent.getChunkSize();
            cm = parent.getCm();
            dq = parent.getDq();
            ft = parent.getFt();
        }
        // Example: parent replyTimeout 30 and source replyTimeout 10 gives 10, while a source with
        // a null chunk size keeps the parent's.
        if (src.getSubject() != null) {
            subject = src.getSubject();
        }
        if (src.getBus() != null) {
            bus = new CachedBusRefConfig(src.getBus());
        }
        if (src.getReplyTimeout() != null) {
            replyTimeout = src.getReplyTimeout();
        }
        if (src.getChunkSize() != null) {
            chunkSize = src.getChunkSize();
        }
        if (src.getCm() != null) {
            cm = new CachedCMConfig(src.getCm());
        }
        if (src.getDq() != null) {
            dq = new CachedDQConfig(src.getDq());
        }
        if (src.getFt() != null) {
            ft = new CachedFTConfig(src.getFt());
        }
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
    }

    public BusRefConfig getBus() {
        return bus;
    }

    public BusRefConfig newBus() {
        return null;
    }

    public void setBus(BusRefConfig bus) {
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

    public DQConfig getDq() {
        return dq;
    }

    public DQConfig newDq() {
        return null;
    }

    public void setDq(DQConfig dq) {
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
