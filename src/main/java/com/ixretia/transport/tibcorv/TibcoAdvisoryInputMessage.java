package com.ixretia.transport.tibcorv;

import java.io.IOException;
import java.util.Set;

import org.idoox.transport.RawInputMessage;

/**
 * Input messages connected with service call error messages or delivery
 * advisories.
 *
 */
public class TibcoAdvisoryInputMessage extends RawInputMessage {

  /**
   * Service was successfully pushed to rvd for delivery.
   */
  private static final int SC_DELIVERY_COMPLETE = 202;
  /**
   * Service could not be delivered to rvd.
   */
  private static final int SC_DELIVERY_FAILED = 503;

  /**
   * Name of the subject to which the request was attempted to send.
   */
  private String subjectName;

  /**
   * Status code - assumed that delivery failed until we confirm that it had succeeded.
   */
  private int statusCode = 500;

  /**
   * Used to wait for delivery complete confirmation.
   */
  private Object wait = new Object();

  /**
   * Indicates whether the status code has been set.
   */
  private boolean statusCodeSet = false;

  /**
   * Construct new instance.
   *
   * @param subjectName name of the subject to which we were sending a service call.
   */
  public TibcoAdvisoryInputMessage(String subjectName) {
    // The body is always empty; the outcome is carried only by the status code.
    super(new NullInputStream(subjectName));
    this.subjectName = subjectName;
  }

  /**
   * {@inheritDoc}
   */
  public int getStatusCode() throws IOException {
    try {
      synchronized (wait) {
        // The loop guards against spurious wakeups; with no timeout, the caller blocks until
        // onDeliveryComplete or onDeliveryFailed runs.
        while (!statusCodeSet) {
          wait.wait();
        }
      }
    } catch (InterruptedException e) {
      throw new IOException("Waiting for delivery advisory interrupted.");
    }
    return statusCode;
  }

  /**
   * {@inheritDoc}
   */
  public Set getHeaderNames() throws IOException {
    // This message has no headers; both header methods return null rather than an empty set.
    return null;
  }


  /**
   * {@inheritDoc}
   */
  public String getStringHeader(String name) throws IOException {
    return null;
  }

  /**
   * This is being called when the message containing the service call was
   * delivered to daemon.
   */
  void onDeliveryComplete() {
    onDeliveryAdvisory(SC_DELIVERY_COMPLETE);
  }

  /**
   * This is being called when the message containing the service call cannot
   * be delivered to daemon.
   *
   */
  void onDeliveryFailed() {
    onDeliveryAdvisory(SC_DELIVERY_FAILED);
  }

  private void onDeliveryAdvisory(final int statusCode) {
    // statusCode is written before the flag is set under the lock, so a reader that sees the flag
    // also sees this code. A later advisory overwrites the earlier code.
    this.statusCode = statusCode;
    synchronized (wait) {
      statusCodeSet = true;
      wait.notifyAll();
    }
  }

  /**
   * Returns subject name.
   */
  public String getSubjectName() {
    return subjectName;
  }

}
