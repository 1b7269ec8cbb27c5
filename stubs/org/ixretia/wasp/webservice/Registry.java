/*
 * Stand-in for the server's registry of published endpoints (org.ixretia.wasp.webservice.Registry),
 * which is not available here: it publishes endpoints by path and tells its listeners.
 */
package org.ixretia.wasp.webservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Registry {

    private static final List listeners = new ArrayList();
    private static final Map endpoints = new LinkedHashMap();

    public static synchronized void addListener(ServiceEndpointListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeListener(ServiceEndpointListener listener) {
        listeners.remove(listener);
    }

    public static synchronized ServiceEndpoint[] getServiceEndpoints() {
        return (ServiceEndpoint[]) endpoints.values().toArray(new ServiceEndpoint[0]);
    }

    public static synchronized ServiceEndpoint lookup(String path) {
        return (ServiceEndpoint) endpoints.get(path);
    }

    public static void publish(ServiceEndpoint endpoint) throws PublishException {
        Object[] all;
        synchronized (Registry.class) {
            endpoints.put(endpoint.getPath(), endpoint);
            all = listeners.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            ((ServiceEndpointListener) all[i]).onPublish(endpoint);
        }
    }

    public static void unpublish(ServiceEndpoint endpoint) throws PublishException {
        Object[] all;
        synchronized (Registry.class) {
            endpoints.remove(endpoint.getPath());
            all = listeners.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            ((ServiceEndpointListener) all[i]).onUnpublish(endpoint);
        }
    }
}
