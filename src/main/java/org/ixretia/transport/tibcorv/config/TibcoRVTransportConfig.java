/*
 * Joins the TibcoRV settings and the general transport configuration into one type.
 */
package org.ixretia.transport.tibcorv.config;

import org.idoox.transport.config.TransportConfig;

public interface TibcoRVTransportConfig extends TibcoRVConfig, TransportConfig {

}
