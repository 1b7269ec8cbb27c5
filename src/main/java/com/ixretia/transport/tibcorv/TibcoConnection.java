package com.ixretia.transport.tibcorv;

import com.idoox.debug.Category;
import com.tibco.tibrv.TibrvMsg;

import java.io.IOException;
import java.util.Map;

import org.idoox.transport.InputMessage;
import org.idoox.transport.OutputMessage;
import org.idoox.transport.TransportMethod;
import org.idoox.transport.URI;
import org.idoox.transport.client.ClientConnection;
import org.idoox.transport.server.ServerConnection;

/**
 * Implementation of generic TibcoConnection. Very simple.
 */
public class TibcoConnection implements ClientConnection, ServerConnection {

  /** Logging support */
  private static final Category log = Category.getCategory(TibcoConnection.class.getName());

  /** Input Message */
  private InputMessage input;
  /** Output Message */
  private OutputMessage output;
  /** the transport method of the connection */
  private TransportMethod method;
  /** The URI of the connection */
  private URI uri;

  /**
   * Create a Tibco connection from input and output message.
   * 
   * @param request output message
   * @param response input message
   */
  public TibcoConnection(TibcoOutputMessage request,
    TibcoAdvisoryInputMessage response, URI uri, TransportMethod method) {
    // Client side: the request goes out, and the advisory message stands as the response,
    // reporting the delivery status.
    this.method = method;
    this.uri = uri;
    output = request;
    input = response;
  }

  /**
   * Creates a TIBCO connection from new TIBCO request.
   *
   * @param msg
   * @param uri
   * @throws IOException
   */
  public TibcoConnection(final TibrvMsg msg, int replyTimeout, URI uri,
      Map messagesInProgress, Map errorMessages) throws IOException {
    // Server side: the incoming request becomes the input message; output stays null until
    // setOutputMessage is called.
    input = new TibcoInputMessage(msg, replyTimeout, messagesInProgress, errorMessages);
    output = null; 
    this.uri = uri;
    // Incoming requests are always treated as POST.
    this.method = TransportMethod.fromString("POST");
  }
  
  /**
   * {@inheritDoc}
   */
  public void setTimeout(int time) throws IOException {
    //not implemented
  }

  /**
   * {@inheritDoc}
   */
  public InputMessage getInputMessage() {
    return input;
  }

  /**
   * {@inheritDoc}
   */
  public void setInputMessage(InputMessage message) {
    input = message;
  }

  /**
   * {@inheritDoc}
   */
  public OutputMessage getOutputMessage() {
    return output;
  }

  /**
   * {@inheritDoc}
   */
  public void setOutputMessage(OutputMessage message) {
    output = message;
  }

  /**
   * {@inheritDoc}
   */
  public TransportMethod getMethod() {
    return method;
  }

  /**
   * {@inheritDoc}
   */
  public URI getURI() {
    return uri;
  }


  /**
   * {@inheritDoc}
   */
  public String getClientAddress() {
    // Always null for this transport.
    return null;
  }

  /**
   * Used for responding in chunks.
   * 
   */
  public ChunkedInputStreamOverTibco getChunkedInputStream() {
    // Throws ClassCastException unless input is a TibcoInputMessage. The stream is handed over
    // once, so a second call returns null.
    return ((TibcoInputMessage) input).getChunkedInputStream();
  }

}
