/*
 * Stand-in for the server's handler of incoming connections (org.idoox.transport.server.ConnectionHandler),
 * which is not available here.
 */
package org.idoox.transport.server;

public interface ConnectionHandler {

    void handlePost(ServerConnection connection);
}
