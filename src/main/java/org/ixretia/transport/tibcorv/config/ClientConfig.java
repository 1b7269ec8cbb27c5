package org.ixretia.transport.tibcorv.config;

/**
 * Client side of the transport. It refers to a bus through a BusRefConfig instead of holding bus
 * settings itself, and it can import its values from a URL.
 */
public interface ClientConfig extends ImportingConfig {
  public BusRefConfig getBus();

  public BusRefConfig newBus();

  public void setBus(BusRefConfig bus);

  /**
   * name of the inbox where the client expect to receive replies
   */
  public String getInboxName();

  /**
    * name of the inbox where the client expect to receive replies
    */
  public void setInboxName(String inboxName);

  /**
   * reply timeout in milliseconds.
   */
  public Integer getReplyTimeout();

  /**
    * reply timeout in milliseconds.
    */
  public void setReplyTimeout(Integer replyTimeout);

  /**
   * number of bytes of one message.
   */
  public Integer getChunkSize();

  /**
    * number of bytes of one message.
    */
  public void setChunkSize(Integer chunkSize);

  public CMConfig getCm();

  public CMConfig newCm();

  public void setCm(CMConfig cm);

  /**
   * Fault tolerance settings for the client. Unlike EndpointConfig, a client has no distributed
   * queue settings.
   */
  public FTConfig getFt();

  public FTConfig newFt();

  public void setFt(FTConfig ft);

}
