/*
 * Stand-in for the server's client call context (org.ixretia.wasp.webservice.ServiceClientContext), which is not available here.
 */
package org.ixretia.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

public class ServiceClientContext {

    private final ServiceClient serviceClient;
    private final Map contextData = new HashMap();

    public ServiceClientContext(ServiceClient serviceClient) {
        this.serviceClient = serviceClient;
    }

    public ServiceClient getServiceClient() {
        return serviceClient;
    }

    public Map getContextData() {
        return contextData;
    }
}
