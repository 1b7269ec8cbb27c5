package com.ixretia.transport.tibcorv;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Reads the body of a message that came in chunks. The chunks may arrive in any order;
 * their bodies are served in the order of their chunk numbers, and the stream ends after
 * the last chunk. A reader waits up to the reply timeout for a missing chunk; when it does
 * not come, the message is given up: it is recorded among the error messages, so that its
 * later chunks are ignored, and the read fails.
 */
public class ChunkedInputStreamOverTibco extends InputStream {

  private final int replyTimeout;
  private final Map messagesInProgress;
  private final Map errorMessages;
  private final String messageID;

  /** chunk number -> body of chunks not read yet */
  private final SortedMap chunks = new TreeMap();
  private int nextChunk = 1;
  private int lastChunk = -1;
  private byte[] current = new byte[0];
  private int position;

  /**
   * @param first the first chunk that came
   * @param replyTimeout seconds to wait for a following chunk
   * @param messagesInProgress message id -> message whose chunks are coming
   * @param errorMessages message id -> time a message was given up
   */
  public ChunkedInputStreamOverTibco(TibrvMsg first, int replyTimeout, Map messagesInProgress, Map errorMessages)
      throws IOException {
    this.replyTimeout = replyTimeout;
    this.messagesInProgress = messagesInProgress;
    this.errorMessages = errorMessages;
    try {
      messageID = (String) first.get(Tibco.TIBCO_MESSAGE_ID);
    }
    catch (TibrvException e) {
      throw new IOException(e.getMessage());
    }
    addChunk(first);
  }

  /**
   * Adds a chunk of the message and wakes up the reader.
   */
  public synchronized void addChunk(TibrvMsg msg) throws IOException {
    try {
      int number = msg.getAsInt(Tibco.TIBCO_CHUNK_NUMBER, 0);
      byte[] body = (byte[]) msg.get(Tibco.TIBCO_BODY);
      chunks.put(new Integer(number), body == null ? new byte[0] : body);
      if (Boolean.TRUE.equals(msg.get(Tibco.TIBCO_LAST_CHUNK))) {
        lastChunk = number;
      }
    }
    catch (TibrvException e) {
      throw new IOException("Bad message chunk: " + e.getMessage());
    }
    if (lastChunk != -1 && nextChunk + chunks.size() > lastChunk) {
      // all chunks are here, following ones don't belong to this message
      synchronized (messagesInProgress) {
        messagesInProgress.remove(messageID);
      }
    }
    notifyAll();
  }

  public synchronized int read() throws IOException {
    if (!fill()) {
      return -1;
    }
    return current[position++] & 0xff;
  }

  public synchronized int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    int n = Math.min(len, current.length - position);
    System.arraycopy(current, position, b, off, n);
    position += n;
    return n;
  }

  /** Makes the next bytes available; false at the end of the message. */
  private boolean fill() throws IOException {
    while (position == current.length) {
      if (lastChunk != -1 && nextChunk > lastChunk) {
        return false;
      }
      byte[] body = (byte[]) chunks.remove(new Integer(nextChunk));
      if (body == null) {
        long end = System.currentTimeMillis() + replyTimeout * 1000L;
        long left;
        while (!chunks.containsKey(new Integer(nextChunk)) && (left = end - System.currentTimeMillis()) > 0) {
          try {
            wait(left);
          }
          catch (InterruptedException e) {
            throw new IOException("Interrupted while waiting for chunk #" + nextChunk);
          }
        }
        if (!chunks.containsKey(new Integer(nextChunk))) {
          synchronized (messagesInProgress) {
            messagesInProgress.remove(messageID);
            errorMessages.put(messageID, new Long(System.currentTimeMillis()));
          }
          throw new IOException("Chunk #" + nextChunk + " of message " + messageID + " did not come within " + replyTimeout + " s");
        }
        continue;
      }
      current = body;
      position = 0;
      nextChunk++;
    }
    return true;
  }
}
