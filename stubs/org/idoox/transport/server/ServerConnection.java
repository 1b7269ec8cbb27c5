/*
 * Stand-in for the server's server-side connection (org.idoox.transport.server.ServerConnection), which is not available here.
 */
package org.idoox.transport.server;

import org.idoox.transport.Connection;

public interface ServerConnection extends Connection {
}
