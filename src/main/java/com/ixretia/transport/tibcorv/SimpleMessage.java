/*
 * Builds an in-memory input message from an optional error text, a status code, an optional
 * content type and an optional message ID. Headers live in a lower-case keyed map, and the body is
 * a byte-array stream.
 */
package com.ixretia.transport.tibcorv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.idoox.transport.RawInputMessage;

public class SimpleMessage extends RawInputMessage {

  private static String STATUS_CODE = "status-code";
  private static String CONTENT_TYPE = "content-type";

  private Map headers = new HashMap();

  public SimpleMessage(String errorMessage, int sc, String contentType, String messageID) {
    super(null);
    headers.put(STATUS_CODE, String.valueOf(sc));
    if (contentType != null) {
      headers.put(CONTENT_TYPE, contentType);
    }
    if (errorMessage != null) {
      // getBytes uses the platform default charset.
      setWrappedStream(new ByteArrayInputStream(errorMessage.getBytes()));
    } else {
      setWrappedStream(new ByteArrayInputStream(new byte[0]));
    }
    if (messageID != null) {
      // Stored under relates-to, the key RoutingInterceptor reads when it queues asynchronous
      // responses.
      headers.put("relates-to", messageID);
    }
  }

  /**
   * {@inheritDoc}
   */
  public int getStatusCode() throws IOException {
    String value = getStringHeader(STATUS_CODE);
    if (value == null) {
      return -1;
    }
    // The value always comes from String.valueOf(sc), so 404 is stored as "404" and parses back to
    // 404.
    return Integer.parseInt(value);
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
    // Lower-casing the name lets "Status-Code" find the "status-code" entry.
    return (String) headers.get(name.toLowerCase());
  }

}
