/*
 * Stand-in for the server's per-thread processing state (com.ixretia.wasp.webservice.CurrentImpl), which is not available here.
 */
package com.ixretia.wasp.webservice;

import org.ixretia.wasp.webservice.ICurrent;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class CurrentImpl implements ICurrent {

    /** What the current thread is processing. */
    public static class ThreadLocals {
        public CallContextImpl callContext;
        public int processingType;
        public ServiceEndpointContext serviceEndpointContext;
        public ServiceClientContext serviceClientContext;
    }

    private final ThreadLocal locals = ThreadLocal.withInitial(ThreadLocals::new);

    public ThreadLocals getThreadLocals() {
        return (ThreadLocals) locals.get();
    }
}
