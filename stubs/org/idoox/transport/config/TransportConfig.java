/*
 * Stand-in for the server's transport configuration (org.idoox.transport.config.TransportConfig), which is not available here.
 */
package org.idoox.transport.config;

public interface TransportConfig {
}
