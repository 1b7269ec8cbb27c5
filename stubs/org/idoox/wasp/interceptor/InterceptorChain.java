/*
 * Stand-in for the server's interceptor chain (org.idoox.wasp.interceptor.InterceptorChain), which is
 * not available here: the interceptors of an endpoint, run in order on a connection.
 */
package org.idoox.wasp.interceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.idoox.transport.Connection;

public class InterceptorChain {

    private final List interceptors = new ArrayList();

    /** Inserts the interceptor at the position, or last if the chain is shorter. */
    public synchronized void insert(TransportInterceptor interceptor, int position) {
        interceptors.add(Math.min(position, interceptors.size()), interceptor);
    }

    public void intercept(Connection connection) throws StopProcessingException, IOException {
        Object[] all;
        synchronized (this) {
            all = interceptors.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            ((TransportInterceptor) all[i]).intercept(connection, this, i);
        }
    }
}
