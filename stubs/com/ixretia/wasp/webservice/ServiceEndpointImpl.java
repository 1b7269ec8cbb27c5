/*
 * Stand-in for the server's service endpoint (com.ixretia.wasp.webservice.ServiceEndpointImpl), which
 * is not available here. Type 1 is a client's asynchronous callback endpoint (its context data holds
 * the client under "async.client"); type 0 a service, whose requests go to its handler.
 */
package com.ixretia.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

import org.idoox.config.Configurable;
import org.idoox.transport.server.ConnectionHandler;
import org.idoox.wasp.interceptor.InterceptorChain;
import org.ixretia.wasp.webservice.ServiceEndpoint;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class ServiceEndpointImpl implements ServiceEndpoint, ServiceEndpointContext {

    private final String path;
    private final Configurable configurable;
    private final int type;
    private final ConnectionHandler handler;
    private final Map contextData = new HashMap();
    private final InterceptorChain interceptors = new InterceptorChain();

    public ServiceEndpointImpl(String path, Configurable configurable, int type, ConnectionHandler handler) {
        this.path = path;
        this.configurable = configurable;
        this.type = type;
        this.handler = handler;
    }

    public String getPath() {
        return path;
    }

    public Configurable getConfigurable() {
        return configurable;
    }

    public int getType() {
        return type;
    }

    public ConnectionHandler getHandler() {
        return handler;
    }

    public ServiceEndpointContext getContext() {
        return this;
    }

    public ServiceEndpoint getServiceEndpoint() {
        return this;
    }

    public Map getContextData() {
        return contextData;
    }

    public InterceptorChain getInterceptors() {
        return interceptors;
    }
}
