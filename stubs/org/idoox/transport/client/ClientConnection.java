/*
 * Stand-in for the server's client connection (org.idoox.transport.client.ClientConnection), which is not available here.
 */
package org.idoox.transport.client;

import org.idoox.transport.Connection;

public interface ClientConnection extends Connection {
}
