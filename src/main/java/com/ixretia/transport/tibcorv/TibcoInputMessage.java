package com.ixretia.transport.tibcorv;

import com.idoox.debug.Category;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.idoox.transport.RawInputMessage;

/**
 * Simple InputMessage implementation for Tibco. Very simple.
 */
public class TibcoInputMessage extends RawInputMessage {

  /** Logging support */
  private static final Category log = Category.getCategory(TibcoInputMessage.class.getName());
  /** the headers of service call (unlike parameters, not transported in body). */
  private Map headers;
  /** Used to read the stream in a chunked fashion. */
  ChunkedInputStreamOverTibco input = null;

  /**
   * Constructs a new TibcoInputMessage.
   *
   * @param msg Tibco message from Daemon
   * @throws IOException if an I/O error occurs while getting the wrapped InputStream
   */
  public TibcoInputMessage(TibrvMsg msg, int replyTimeout, Map messagesInProgress, Map errorMessages)
      throws IOException {
    super(null); // no open stream yet
    synchronized (this) {
      initHeaders(msg);
      input = new ChunkedInputStreamOverTibco(msg, replyTimeout, messagesInProgress, errorMessages);
      setWrappedStream(input);
    }
  }

  public void initHeaders(final TibrvMsg msg) {
    headers =  getMimeHeadersFromTibMsg(msg);
  }

  /**
   * Collects all message headers except for the body, chunking and
   * correlation fields.
   * 
   * @param msg Tibmsg the headers of which are to be read
   */
  public static Map getMimeHeadersFromTibMsg(final TibrvMsg msg) {
    // The map is sized to the field count, including fields that are then skipped.
    Map headers = new HashMap(msg.getNumFields());
    for (int i = 0; i < msg.getNumFields(); i++) {
      try {
        final TibrvMsgField field = msg.getFieldByIndex(i);
        // Body, chunking and correlation fields are left out.
        if ((field.name.compareTo("body") != 0)
          && (field.name.compareTo("chunk-number") != 0)
          && (field.name.compareTo("chunk-last") != 0)
          && (field.name.compareTo("relates-to") != 0)
          && (field.name.compareTo("message-id") != 0)) {
          // Names are lower-cased, so fields differing only in case overwrite each other. Values
          // are stored as raw field data, so a non-string value makes the cast in getStringHeader
          // throw ClassCastException.
          headers.put(field.name.toLowerCase(), field.data);
        }
      } catch (TibrvException e) {
        log.error("Error while getting message headers from a new request: " + e.getMessage());
        // Any field that cannot be read aborts header collection with an unchecked exception.
        throw new RuntimeException("Error while getting message headers from a new request: " + e.getMessage());
      }
    }
    return headers;
  }

  /**
   * {@inheritDoc}
   */
  public int getStatusCode() throws IOException {
    return getIntHeader("status-code");
  }

  /**
   * {@inheritDoc}
   */
  public Set getHeaderNames() throws IOException {
    return headers.keySet();
  }

  /**
   * {@inheritDoc}
   */
  public String getStringHeader(String name) throws IOException {
    return (String) headers.get(name.toLowerCase());
  }

  /**
   * Used for responding in chunks.
   * 
   */
  public ChunkedInputStreamOverTibco getChunkedInputStream() {
    // Ownership passes to the caller once; later calls return null, while the same stream stays
    // set as the wrapped stream.
    ChunkedInputStreamOverTibco stream = input;
    input = null;
    return stream;
  }


}
