/*
 * Takes a read-only snapshot of a bus configuration. The constructor copies each scalar value from
 * the source and wraps the nested RVD and CM settings in their own cached copies, and the getters
 * then return only those stored values. The setters discard their arguments and the new-factory
 * methods return null, so nothing can change or be added after construction. Import settings come
 * from the parent class, which always reports no import.
 */
package com.ixretia.transport.tibcorv.config;

import org.ixretia.transport.tibcorv.config.BusConfig;
import org.ixretia.transport.tibcorv.config.CMConfig;
import org.ixretia.transport.tibcorv.config.RVDParamConfig;

public class CachedBusConfig extends CachedConfigDoesNotImport implements BusConfig {

    String name;
    String network;
    String multicast;
    Integer port;
    RVDParamConfig rvd;
    CMConfig cm;
    Integer batchSize;
    Integer batchInterval;
    Integer chunkSize;
    Integer fpDelay;

    public CachedBusConfig(BusConfig src) {
        name = src.getName();
        network = src.getNetwork();
        multicast = src.getMulticast();
        port = src.getPort();
        // The nested sections are wrapped only when present, so a missing RVD or CM section leaves
        // the field null and its getter returns null.
        if (src.getRvd() != null) {
            rvd = new CachedRVDParamConfig(src.getRvd());
        }
        if (src.getCm() != null) {
            cm = new CachedCMConfig(src.getCm());
        }
        batchSize = src.getBatchSize();
        batchInterval = src.getBatchInterval();
        chunkSize = src.getChunkSize();
        fpDelay = src.getFpDelay();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
    }

    public String getMulticast() {
        return multicast;
    }

    public void setMulticast(String multicast) {
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
    }

    public RVDParamConfig getRvd() {
        return rvd;
    }

    /**
     * Returns null instead of creating an empty section to be filled in.
     */
    public RVDParamConfig newRvd() {
        return null;
    }

    public void setRvd(RVDParamConfig rvd) {
    }

    public CMConfig getCm() {
        return cm;
    }

    public CMConfig newCm() {
        return null;
    }

    public void setCm(CMConfig cm) {
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Integer batchSize) {
    }

    public Integer getBatchInterval() {
        return batchInterval;
    }

    public void setBatchInterval(Integer batchInterval) {
    }

    public Integer getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Integer chunkSize) {
    }

    public Integer getFpDelay() {
        return fpDelay;
    }

    public void setFpDelay(Integer fpDelay) {
    }
}
