package org.ixretia.transport.tibcorv.config;

/**
 * This descriptor define the listener side of the transport endpoint over
 * the TibcoRV bus.
 *
 */
public interface EndpointConfig extends ImportingConfig {
  /**
   * subject to listen to. For the subject wildcard / symbols are also supported
   */
  public String getSubject();

  /**
    * subject to listen to. For the subject wildcard / symbols are also supported
    */
  public void setSubject(String subject);

  /**
   * The endpoint does not hold bus settings. It names a bus through this reference.
   */
  public BusRefConfig getBus();

  public BusRefConfig newBus();

  public void setBus(BusRefConfig bus);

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
   * Distributed queue settings for this listener. ClientConfig has no such section.
   */
  public DQConfig getDq();

  public DQConfig newDq();

  public void setDq(DQConfig dq);

  /**
   * Fault tolerance group settings for this listener endpoint.
   */
  public FTConfig getFt();

  public FTConfig newFt();

  public void setFt(FTConfig ft);

}
