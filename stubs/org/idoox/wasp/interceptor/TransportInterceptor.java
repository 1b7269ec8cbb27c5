/*
 * Stand-in for the server's transport interceptor (org.idoox.wasp.interceptor.TransportInterceptor), which is not available here.
 */
package org.idoox.wasp.interceptor;

import java.io.IOException;

import org.idoox.config.Configurable;
import org.idoox.transport.Connection;
import org.idoox.wasp.WaspInternalException;

public interface TransportInterceptor {

    void load(Configurable config) throws WaspInternalException;

    void destroy();

    void intercept(Connection connection, InterceptorChain chain, int position) throws StopProcessingException, IOException;
}
