/*
 * Stand-in for the server's client endpoint (org.idoox.transport.client.Endpoint), which is not
 * available here: an address, resolved against another one, that opens a connection reading the
 * resource at the address (java.net.URL: file and jar URLs).
 */
package org.idoox.transport.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Map;

import org.idoox.transport.InputMessage;
import org.idoox.transport.OutputMessage;
import org.idoox.transport.RawInputMessage;
import org.idoox.transport.TransportMethod;
import org.idoox.transport.URI;

public class Endpoint extends URI {

    public Endpoint(String url) throws MalformedURLException {
        super(url);
        if (scheme == null) {
            throw new MalformedURLException("No scheme in " + url);
        }
    }

    public Endpoint(Endpoint base, String relative) throws MalformedURLException {
        this(resolve(base, relative));
    }

    public Endpoint(String scheme, String userInfo, String host, int port, String path, String query) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    private static String resolve(Endpoint base, String relative) {
        if (relative.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return relative;
        }
        if (base.path == null || relative.startsWith("/")) {
            return base.scheme + ":" + (base.host == null ? "" : "//" + base.host + (base.port == -1 ? "" : ":" + base.port)) + relative;
        }
        return java.net.URI.create(base.toExternalForm()).resolve(relative).toString();
    }

    public ClientConnection newConnection(final TransportMethod method, Map properties) throws IOException {
        final InputStream in = new java.net.URL(toExternalForm()).openStream();
        final Endpoint uri = this;
        return new ClientConnection() {
            private final InputMessage input = new RawInputMessage(in) {
                public String getStringHeader(String name) {
                    return null;
                }
            };

            public InputMessage getInputMessage() {
                return input;
            }

            public OutputMessage getOutputMessage() {
                return null;
            }

            public URI getURI() {
                return uri;
            }
        };
    }
}
