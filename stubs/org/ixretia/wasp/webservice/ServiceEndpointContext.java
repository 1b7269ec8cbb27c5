/*
 * Stand-in for the server's endpoint context (org.ixretia.wasp.webservice.ServiceEndpointContext), which is not available here.
 */
package org.ixretia.wasp.webservice;

import java.util.Map;

public interface ServiceEndpointContext {

    ServiceEndpoint getServiceEndpoint();

    Map getContextData();
}
