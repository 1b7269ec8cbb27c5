package com.ixretia.transport.tibcorv;

import com.idoox.debug.Category;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that is always at its end; every read returns EOS.
 */
public class NullInputStream extends InputStream {

  private final static Category log = Category.getCategory(NullInputStream.class.getName());
  /**
   * Constructs an instance.
   */
  public NullInputStream(String subject) {
  }

  /**
   * Returning -1 on every call puts any read, including bulk reads, at end of stream at once.
   */
  public int read() throws IOException {
    return -1;
  }

}
