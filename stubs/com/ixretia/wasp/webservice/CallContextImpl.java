/*
 * Stand-in for the server's call context (com.ixretia.wasp.webservice.CallContextImpl), which is not
 * available here: the data a transport passes with an incoming call.
 */
package com.ixretia.wasp.webservice;

import java.util.Map;

public class CallContextImpl {

    private final Map contextData;

    public CallContextImpl(Map contextData) {
        this.contextData = contextData;
    }

    public Map getContextData() {
        return contextData;
    }
}
