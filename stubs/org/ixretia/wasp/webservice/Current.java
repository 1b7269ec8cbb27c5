/*
 * Stand-in for the server's access to the current thread's processing (org.ixretia.wasp.webservice.Current),
 * which is not available here. Processing type 2 is a server endpoint processing a request, 1 a client call.
 */
package org.ixretia.wasp.webservice;

import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;

import org.idoox.wasp.Context;

public class Current {

    public static final int CLIENT = 1;
    public static final int SERVER = 2;

    private static CurrentImpl.ThreadLocals locals() {
        return ((CurrentImpl) Context.getInstance(ICurrent.class)).getThreadLocals();
    }

    public static int getProcessingType() {
        return locals().processingType;
    }

    public static ServiceEndpointContext getServiceEndpointContext() {
        return locals().serviceEndpointContext;
    }

    public static ServiceClientContext getServiceClientContext() {
        return locals().serviceClientContext;
    }

    public static CallContextImpl getCallContext() {
        return locals().callContext;
    }
}
