/*
 * Stand-in for the server's asynchronous call runtime (com.ixretia.wasp.async.AsyncRuntimeManager),
 * which is not available here: responses are queued by the id of the request they relate to, and
 * the waiting client takes its response.
 */
package com.ixretia.wasp.async;

import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.util.HashMap;
import java.util.Map;

import org.idoox.transport.InputMessage;

public class AsyncRuntimeManager {

    private static final Map responses = new HashMap();

    public static synchronized void putResponseToQueue(String relatesTo, ServiceEndpointImpl endpoint, InputMessage message) {
        responses.put(relatesTo, message);
        AsyncRuntimeManager.class.notifyAll();
    }

    /** The response to the request with that message id, or null when none came within the timeout. */
    public static synchronized InputMessage waitForResponse(String messageID, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!responses.containsKey(messageID) && System.currentTimeMillis() < end) {
            AsyncRuntimeManager.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return (InputMessage) responses.remove(messageID);
    }
}
