/*
 * Gives a bus configuration, through getRvd, an address and port for its RVD connection.
 */
package org.ixretia.transport.tibcorv.config;

public interface RVDParamConfig {
  public String getAddress();

  public void setAddress(String address);

  public Integer getPort();

  public void setPort(Integer port);

}
