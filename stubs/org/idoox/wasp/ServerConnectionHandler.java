/*
 * Stand-in for the server's processing of incoming requests, which is not available here. A request
 * goes to the published endpoint of its path: the endpoint's interceptors run first; then a
 * service's handler gets it, or, for a client's asynchronous callback endpoint, it is handed to the
 * waiting client as the response to the message its addressing headers relate it to.
 */
package org.idoox.wasp;

import com.ixretia.wasp.async.AsyncRuntimeManager;
import com.ixretia.wasp.webservice.CurrentImpl;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;

import org.idoox.transport.server.ConnectionHandler;
import org.idoox.transport.server.ServerConnection;
import org.idoox.wasp.interceptor.StopProcessingException;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.Registry;

public class ServerConnectionHandler implements ConnectionHandler {

    public void handlePost(ServerConnection connection) {
        ServiceEndpointImpl endpoint = (ServiceEndpointImpl) Registry.lookup(connection.getURI().getPath());
        if (endpoint == null) {
            return;
        }
        CurrentImpl.ThreadLocals locals = ((CurrentImpl) Context.getInstance(ICurrent.class)).getThreadLocals();
        locals.processingType = Current.SERVER;
        locals.serviceEndpointContext = endpoint.getContext();
        try {
            endpoint.getInterceptors().intercept(connection);
            if (endpoint.getType() == 1) {
                AddressingHeaders addr = (AddressingHeaders) locals.callContext.getContextData().get("addressing.input");
                AsyncRuntimeManager.putResponseToQueue(addr.getRelatedMessageID(AddressingHeaders.Relationship.RESPONSE),
                    endpoint, connection.getInputMessage());
            } else {
                endpoint.getHandler().handlePost(connection);
            }
        } catch (StopProcessingException e) {
            // an interceptor has finished the processing
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            locals.processingType = 0;
            locals.serviceEndpointContext = null;
        }
    }
}
