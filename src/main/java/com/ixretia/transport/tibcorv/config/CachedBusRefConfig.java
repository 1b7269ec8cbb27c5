/*
 * Holds the referenced bus name copied from the source at construction; setRef ignores its
 * argument, so the name stays fixed.
 */
package com.ixretia.transport.tibcorv.config;

import org.ixretia.transport.tibcorv.config.BusRefConfig;

public class CachedBusRefConfig implements BusRefConfig {

    String ref;

    public CachedBusRefConfig(BusRefConfig src) {
        ref = src.getRef();
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
    }
}
