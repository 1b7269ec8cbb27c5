/*
 * Routes a message to the asynchronous response queue when it carries a relates-to header, its
 * content type is absent or plain text or HTML, and the current service endpoint is of type 1. It
 * then throws StopProcessingException. Any other message makes intercept return normally without
 * touching it.
 */
package com.ixretia.transport.tibcorv;

import com.ixretia.wasp.async.AsyncRuntimeManager;
import com.ixretia.wasp.webservice.ServiceEndpointImpl;

import java.io.IOException;

import org.idoox.config.Configurable;
import org.idoox.transport.Connection;
import org.idoox.transport.InputMessage;
import org.idoox.wasp.WaspInternalException;
import org.idoox.wasp.interceptor.InterceptorChain;
import org.idoox.wasp.interceptor.StopProcessingException;
import org.idoox.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.webservice.Current;

/**
 * Intercepts input messages containing asynchronous responses.
 * If any are found, push them into the response queue.
 *
 */
public class RoutingInterceptor implements TransportInterceptor {

  /**
   * {@inheritDoc}
   */
  public void load(Configurable config) throws WaspInternalException {
  }

  /**
   * {@inheritDoc}
   */
  public void destroy() {
  }

  /**
   * {@inheritDoc}
   */
  public void intercept(Connection connection, InterceptorChain chain,
    int position) throws StopProcessingException, IOException {
    InputMessage message = connection.getInputMessage();
    if (message != null) {
      String relatesTo = message.getStringHeader("relates-to");
      if (relatesTo != null) {
        String contentType = message.getContentType();
        // A null content type counts as a match, so a message without one is routed like a
        // plain-text one.
        if (contentType == null || contentType.startsWith("text/plain") || contentType.startsWith("text/html")) {
          ServiceEndpointImpl se = (ServiceEndpointImpl) Current.getServiceEndpointContext().getServiceEndpoint();
          // endpoint type 1 marks an asynchronous endpoint
          boolean async = se.getType() == 1;
          if (async) {
            AsyncRuntimeManager.putResponseToQueue(relatesTo, se, message);
            // Thrown only after the message has been queued, so the response is stored before
            // processing stops.
            throw new StopProcessingException();
          }
        }
      }
    }
  }

}
