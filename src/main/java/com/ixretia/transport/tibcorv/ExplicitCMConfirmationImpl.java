package com.ixretia.transport.tibcorv;

import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.transport.tibcorv.ExplicitCMConfirmation;

/**
 * Confirms the certified chunks of a message when the service asks for it,
 * once all chunks of the message have come.
 */
public class ExplicitCMConfirmationImpl implements ExplicitCMConfirmation {

  private final TibrvCmListener listener;
  private final List chunks = new ArrayList();
  private boolean complete = false;

  public ExplicitCMConfirmationImpl(TibrvCmListener listener) {
    this.listener = listener;
  }

  public synchronized void addMessageChunk(TibrvMsg msg) {
    chunks.add(msg);
  }

  public synchronized void setMessageComplete() {
    complete = true;
  }

  /**
   * Confirms the chunks of the message.
   * @return false if the message has not come whole yet, so nothing was confirmed
   */
  public synchronized boolean confirm() throws TibrvException {
    if (!complete) {
      return false;
    }
    for (int i = 0; i < chunks.size(); i++) {
      listener.confirmMsg((TibrvMsg) chunks.get(i));
    }
    chunks.clear();
    return true;
  }
}
