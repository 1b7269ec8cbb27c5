/*
 * Stand-in for the server's published service endpoint (org.ixretia.wasp.webservice.ServiceEndpoint), which is not available here.
 */
package org.ixretia.wasp.webservice;

import org.idoox.config.Configurable;
import org.idoox.wasp.interceptor.InterceptorChain;

public interface ServiceEndpoint {

    String getPath();

    Configurable getConfigurable();

    ServiceEndpointContext getContext();

    InterceptorChain getInterceptors();
}
