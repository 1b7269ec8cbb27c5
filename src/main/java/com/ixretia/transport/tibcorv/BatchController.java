package com.ixretia.transport.tibcorv;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import java.io.InterruptedIOException;

/**
 * Flow control of a bus: after each batch of batchSize messages the sender pauses for
 * batchInterval milliseconds; after a fast producer warning of the daemon, which it
 * listens to, the next pause is twice as long.
 */
public class BatchController implements TibrvMsgCallback {

  private final int batchSize;
  private final int batchInterval;
  private int sent = 0;
  private boolean fastProducer = false;

  public BatchController(int batchSize, int batchInterval) {
    this.batchSize = batchSize;
    this.batchInterval = batchInterval;
  }

  /**
   * Called before a message is sent; pauses when a batch is full.
   */
  public synchronized void beforeSend() throws InterruptedIOException {
    if (++sent > batchSize) {
      sent = 1;
      long pause = fastProducer ? 2L * batchInterval : batchInterval;
      fastProducer = false;
      try {
        Thread.sleep(pause);
      }
      catch (InterruptedException e) {
        throw new InterruptedIOException("Interrupted during the pause between batches");
      }
    }
  }

  /**
   * Fast producer warning.
   */
  public synchronized void onMsg(TibrvListener listener, TibrvMsg msg) {
    fastProducer = true;
  }
}
