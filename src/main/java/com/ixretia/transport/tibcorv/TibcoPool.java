/*
 * Worker pool for queued TIBCO requests. Each handled object is a connection holder whose call
 * context data is installed on the worker thread before its handler processes the connection.
 */
package com.ixretia.transport.tibcorv;

import com.idoox.util.ThreadPool;
import com.ixretia.wasp.webservice.CallContextImpl;
import com.ixretia.wasp.webservice.CurrentImpl;

import org.idoox.wasp.Context;
import org.ixretia.wasp.webservice.ICurrent;

public class TibcoPool extends ThreadPool {

  private CurrentImpl current = (CurrentImpl) Context.getInstance(ICurrent.class);
    
  public TibcoPool(int minThreads, int maxThreads) {
	  super("TibcoPool", minThreads, maxThreads, false);
  }
  
  protected void handle(Object object) {
	  Tibco.TibcoConnectionHolder ch = (Tibco.TibcoConnectionHolder) object;
    CurrentImpl.ThreadLocals threadLocals = current.getThreadLocals();
    // Set before handlePost so the handler sees this request's context.
    threadLocals.callContext = new CallContextImpl(ch.callContextData);
	  ch.handler.handlePost(ch.connection);    
  }
    
}
