/*
 * Stand-in for the server's transport plug-in interface (org.idoox.transport.Transport), which is not available here.
 */
package org.idoox.transport;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.idoox.config.Configurable;
import org.idoox.transport.client.ClientConnection;
import org.idoox.transport.client.Endpoint;

public interface Transport {

    void load(Configurable conf);

    void destroy();

    void start(URI uri) throws TransportStartException;

    void stop();

    Endpoint[] getAbsolutePath(String path) throws MalformedURLException;

    ClientConnection newConnection(URI uri, TransportMethod method, Map properties) throws IOException;
}
