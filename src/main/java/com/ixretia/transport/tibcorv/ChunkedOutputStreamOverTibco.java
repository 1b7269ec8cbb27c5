package com.ixretia.transport.tibcorv;

import com.idoox.util.UUID;
import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends what is written to it as messages on a subject: a chunk each time chunkSize bytes
 * are collected (all of it in one chunk when chunkSize is 0), the last chunk on close.
 * Each message carries the body, the chunk number, whether it is the last chunk, the message
 * id and the id it relates to; the first one also the headers. It is sent on the CM transport
 * when there is one, where each chunk is recorded in the bus's SentChunksRegistry so that the
 * delivery advisory of the last chunk gives the response its status; otherwise on the bus's
 * transport.
 */
public class ChunkedOutputStreamOverTibco extends OutputStream {

  private final String subject;
  private final Tibco.Bus bus;
  private final TibrvCmTransport cm;
  private final int chunkSize;
  private final String messageID;
  private final String relatesTo;
  private final String replyToSubject;
  private final TibcoAdvisoryInputMessage response;
  private Map headers;

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private int chunkNumber = 0;
  private boolean closed = false;

  public ChunkedOutputStreamOverTibco(String subject, Tibco.Bus bus, TibrvCmTransport cm, int replyTimeout,
      int chunkSize, String messageID, String relatesTo, String replyToSubject,
      TibcoAdvisoryInputMessage response, Map properties) {
    this.subject = subject;
    this.bus = bus;
    this.cm = cm;
    this.chunkSize = chunkSize;
    this.messageID = messageID != null ? messageID : UUID.uuidgen();
    this.relatesTo = relatesTo;
    this.replyToSubject = replyToSubject;
    this.response = response;
  }

  /**
   * Sets the headers sent with the message.
   */
  public void setHeadersMap(Map headers) {
    this.headers = headers;
  }

  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (closed) {
      throw new IOException("Stream closed");
    }
    while (len > 0) {
      int n = chunkSize > 0 ? Math.min(len, chunkSize - buffer.size()) : len;
      buffer.write(b, off, n);
      off += n;
      len -= n;
      if (chunkSize > 0 && buffer.size() >= chunkSize) {
        sendChunk(false);
      }
    }
  }

  public void close() throws IOException {
    if (!closed) {
      closed = true;
      sendChunk(true);
    }
  }

  private void sendChunk(boolean last) throws IOException {
    TibrvMsg msg = new TibrvMsg();
    msg.setSendSubject(subject);
    if (replyToSubject != null) {
      msg.setReplySubject(replyToSubject);
    }
    msg.add(Tibco.TIBCO_BODY, buffer.toByteArray());
    buffer.reset();
    msg.add(Tibco.TIBCO_CHUNK_NUMBER, new Integer(++chunkNumber));
    msg.add(Tibco.TIBCO_LAST_CHUNK, Boolean.valueOf(last));
    msg.add(Tibco.TIBCO_MESSAGE_ID, messageID);
    if (relatesTo != null) {
      msg.add(Tibco.TIBCO_RELATES_TO_ID, relatesTo);
    }
    if (chunkNumber == 1 && headers != null) {
      for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
        Map.Entry header = (Map.Entry) i.next();
        msg.add((String) header.getKey(), header.getValue());
      }
    }
    if (bus.batchController != null) {
      bus.batchController.beforeSend();
    }
    try {
      if (cm != null) {
        Tibco.SentChunksRegistry.MapsHolder holder;
        synchronized (bus.chunksRegistry.subjectsToHolders) {
          holder = (Tibco.SentChunksRegistry.MapsHolder) bus.chunksRegistry.subjectsToHolders.get(subject);
          if (holder == null) {
            holder = bus.chunksRegistry.getNewMapsHolder();
            bus.chunksRegistry.subjectsToHolders.put(subject, holder);
          }
        }
        // registered before the advisory of the chunk can be handled
        synchronized (holder.eachChunkRegistry) {
          cm.send(msg);
          Long seqno = new Long(TibrvCmMsg.getSequence(msg));
          holder.eachChunkRegistry.put(seqno, messageID);
          if (last) {
            holder.lastChunksRegistry.put(seqno, response);
          }
        }
      }
      else {
        bus.rvdTransport.send(msg);
      }
    }
    catch (TibrvException e) {
      throw new IOException("Sending chunk #" + chunkNumber + " to " + subject + " failed: " + e.getMessage());
    }
  }
}
