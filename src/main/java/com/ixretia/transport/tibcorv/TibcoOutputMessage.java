package com.ixretia.transport.tibcorv;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.idoox.transport.RawOutputMessage;

/**
 * Implementation of very simple OutputMessage for Tibco.
 */
public class TibcoOutputMessage extends RawOutputMessage {

  private Map headers = new HashMap();

  /**
   * Constructs a new TibcoOutputMessage
   *
   * @param stream OutputStream to write model into
   */
  public TibcoOutputMessage(final OutputStream stream) {
    super(null); // no stream yet
    setWrappedStream(stream);
  }

  /**
   * {@inheritDoc}
   */
  public void setStatusCode(int sc) {
    setIntHeader("status-code", sc);
  }

  /**
   * {@inheritDoc}
   */
  public void setStringHeader(String name, String value) {
    // Names are lower-cased, so setting a name again in a different case replaces the earlier
    // value.
    headers.put(name.toLowerCase(), value);
  }

  protected void initStream() throws IOException {
    OutputStream wrappedStream = getWrappedStream();
    // Headers are handed on only when the wrapped stream is chunked; with any other stream they
    // are kept here and not passed on.
    if( wrappedStream instanceof ChunkedOutputStreamOverTibco ) {
      ((ChunkedOutputStreamOverTibco)wrappedStream).setHeadersMap(headers);
    }
  }

}
