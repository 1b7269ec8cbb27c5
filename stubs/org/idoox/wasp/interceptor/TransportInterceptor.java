/*
 * Stand-in for the server's transport interceptor (org.idoox.wasp.interceptor.TransportInterceptor), which is not available here.
 */
package org.idoox.wasp.interceptor;

import java.io.IOException;

import org.idoox.transport.Connection;

public interface TransportInterceptor {

    void intercept(Connection connection, InterceptorChain chain, int position) throws StopProcessingException, IOException;
}
