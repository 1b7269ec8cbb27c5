/*
 * Copies the RVD address and port into a fixed snapshot held by a cached bus config; the setters
 * ignore their arguments, and a null port stays null.
 */
package com.ixretia.transport.tibcorv.config;

import org.ixretia.transport.tibcorv.config.RVDParamConfig;

public class CachedRVDParamConfig implements RVDParamConfig {

    String address;
    Integer port;

    public CachedRVDParamConfig(RVDParamConfig src) {
        address = src.getAddress();
        port = src.getPort();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
    }
}
