package com.ixretia.transport.tibcorv;

import com.idoox.debug.Category;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

  private final static Category log = Category.getCategory(NullOutputStream.class.getName());
  private String subject;
  //set once the stream has been closed
  boolean closed = false;

  /**
   * Constructs an instance.
   */
  public NullOutputStream(String subject) {
    this.subject = subject;
  }

  /**
   * {@inheritDoc}.
   */
  public void write(int b) throws IOException {
  }

  /**
   * {@inheritDoc}.
   */
  public void close() throws IOException {
    // Close can be called any number of times; only the first call changes the flag.
    if (!closed) {
      closed = true;
    }
  }

}
