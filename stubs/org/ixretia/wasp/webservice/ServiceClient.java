/*
 * Stand-in for the server's service client (org.ixretia.wasp.webservice.ServiceClient), which is not
 * available here: the address of the service it calls and its configuration.
 */
package org.ixretia.wasp.webservice;

import org.idoox.config.Configurable;

public class ServiceClient {

    private final String serviceURL;
    private final Configurable configurable;

    public ServiceClient(String serviceURL, Configurable configurable) {
        this.serviceURL = serviceURL;
        this.configurable = configurable;
    }

    public String getServiceURL() throws LookupException {
        return serviceURL;
    }

    public Configurable getConfigurable() {
        return configurable;
    }
}
