package org.ixretia.transport.tibcorv.config;

/**
 * The Certified Messaging ID of this endpoint must be unique across
 * all senders sent to one receiver.
 */
public interface CMConfig {
  /**
   * Unique name (identification) of this endpoint or sender or receiver.
   */
  public String getCorrespondentName();

  /**
    * Unique name (identification) of this endpoint or sender or receiver.
    */
  public void setCorrespondentName(String correspondentName);

  /**
   * default message time to live in milliseconds - until the message
   * is confirmed on the receiven side.
   */
  public Integer getMessageTTL();

  /**
    * default message time to live in milliseconds - until the message
    * is confirmed on the receiven side.
    */
  public void setMessageTTL(Integer messageTTL);

  /**
   * name of the message ledger
   */
  public String getLedgerName();

  /**
    * name of the message ledger
    */
  public void setLedgerName(String ledgerName);

  /**
   * If `true' cofirmation of message delivery or receipt will not be
  returned until after the ledger file is updated to disk.
   */
  public Boolean getLedgerSync();

  /**
    * If `true' cofirmation of message delivery or receipt will not be
  returned until after the ledger file is updated to disk.
    */
  public void setLedgerSync(Boolean ledgerSync);

  /**
   * If `true' request old messages on the receiver side
   */
  public Boolean getRequestOld();

  /**
    * If `true' request old messages on the receiver side
    */
  public void setRequestOld(Boolean requestOld);

  /**
   * anticipated senders for the specified subject. Only applaicable for
   * receiving certified messages.
   */

  /** {interface=AnticipatedListenerConfig} */
  public AnticipatedListenerConfig[] getAnticipatedListeners();

  /**
   * Creates one AnticipatedListenerConfig entry. Add it with addAnticipatedListener, or put it in
   * the array given to setAnticipatedListeners.
   */
  public AnticipatedListenerConfig newAnticipatedListeners();

  /**
    * anticipated senders for the specified subject. Only applaicable for
    * receiving certified messages.
    */
  public void setAnticipatedListeners(AnticipatedListenerConfig[] anticipatedListeners);

  /**
   * Adds a single anticipated listener. setAnticipatedListeners takes the whole array at once.
   */
  public void addAnticipatedListener(AnticipatedListenerConfig anticipatedListener);

  /**
   * One anticipated sender: its name and the subject on which it is expected. It only matters when
   * receiving certified messages, as the listener list above states.
   */
  public interface AnticipatedListenerConfig {
    /**
    * name of the anticipated sender
    */
    public String getName();

    /**
      * name of the anticipated sender
      */
    public void setName(String name);

    /**
    * subject to monitor for the anticipated sender
    */
    public String getSubject();

    /**
      * subject to monitor for the anticipated sender
      */
    public void setSubject(String subject);

  }

}
