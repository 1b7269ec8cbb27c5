/*
 * Stand-in for the server's publication listener (org.ixretia.wasp.webservice.ServiceEndpointListener), which is not available here.
 */
package org.ixretia.wasp.webservice;

public interface ServiceEndpointListener {

    void onPublish(ServiceEndpoint serviceEndpoint) throws PublishException;

    void onUnpublish(ServiceEndpoint serviceEndpoint) throws PublishException;
}
