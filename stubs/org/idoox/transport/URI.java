/*
 * Stand-in for the server's transport address (org.idoox.transport.URI), which is not available here:
 * scheme:[//host[:port]]path, where the path may also be a plain name (tibrv:SUBJECT).
 */
package org.idoox.transport;

public class URI {

    protected String scheme;
    protected String host;
    protected int port = -1;
    protected String path;

    protected URI() {
    }

    public URI(String uri) {
        int colon = uri.indexOf(':');
        scheme = colon < 0 ? null : uri.substring(0, colon);
        String rest = uri.substring(colon + 1);
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            String authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
            rest = slash < 0 ? "" : rest.substring(slash);
            int portColon = authority.lastIndexOf(':');
            host = portColon < 0 ? authority : authority.substring(0, portColon);
            port = portColon < 0 ? -1 : Integer.parseInt(authority.substring(portColon + 1));
            host = host.length() == 0 ? null : host;
        }
        path = rest.length() == 0 ? null : rest;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getContextPath() {
        return null;
    }

    public String toExternalForm() {
        return scheme + ":" + (host == null ? "" : "//" + host + (port == -1 ? "" : ":" + port)) + (path == null ? "" : path);
    }

    public String toString() {
        return toExternalForm();
    }
}
