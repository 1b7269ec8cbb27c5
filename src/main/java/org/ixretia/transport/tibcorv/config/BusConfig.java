package org.ixretia.transport.tibcorv.config;

/**
 * Settings of one bus. As an ImportingConfig, its values can also come from the configuration at
 * an imported URL.
 */
public interface BusConfig extends ImportingConfig {
  public String getName();

  public void setName(String name);

  /**
   *  <br>Expected Format: IPADDR?mask<br> [#1] = java.net.InetAddress<br>
   *  [#2] = java.net.InetAddress<br>
   */
  public String getNetwork();

  /**
   *  <br>Expected Format: IPADDR<br> [#1] = java.net.InetAddress<br>
   */
  public void setNetwork(String network);

  /**
   *  <br>Expected Format: IPADDR?port<br> [#1] = java.net.InetAddress<br> [#2]
   *  = [java.lang.Integer]<br>
   */
  public String getMulticast();

  /**
   *  <br>Expected Format: IPADDR?port<br> [#1] = java.net.InetAddress<br> [#2]
   *  = [java.lang.Integer]<br>
   */
  public void setMulticast(String multicast);

  public Integer getPort();

  public void setPort(Integer port);

  public RVDParamConfig getRvd();

  /**
   * Creates an RVDParamConfig for this bus. As with the other new methods, the helper code passes
   * such a result to the matching set call.
   */
  public RVDParamConfig newRvd();

  public void setRvd(RVDParamConfig rvd);

  public CMConfig getCm();

  /**
   * Creates a CMConfig for the bus-level certified messaging settings. Attach it with setCm.
   */
  public CMConfig newCm();

  public void setCm(CMConfig cm);

  /**
   * number of sent messages after which to send control messages keeping
   * sender (receiver) activated by receivers (sender).
   */
  public Integer getBatchSize();

  /**
    * number of sent messages after which to send control messages keeping
    * sender (receiver) activated by receivers (sender).
    */
  public void setBatchSize(Integer batchSize);

  /**
   * number of milliseconds after which to send control messages keeping
   * sender (receiver) activated by receivers (sender).
   */
  public Integer getBatchInterval();

  /**
    * number of milliseconds after which to send control messages keeping
    * sender (receiver) activated by receivers (sender).
    */
  public void setBatchInterval(Integer batchInterval);

  /**
   * number of bytes of one message.
   */
  public Integer getChunkSize();

  /**
    * number of bytes of one message.
    */
  public void setChunkSize(Integer chunkSize);

  /**
   * value in milliseconds
   */
  public Integer getFpDelay();

  /**
    * value in milliseconds
    */
  public void setFpDelay(Integer fpDelay);

}
