/*
 * Lets client and endpoint configurations name the bus they use through one reference string.
 */
package org.ixretia.transport.tibcorv.config;

public interface BusRefConfig {
  public String getRef();

  public void setRef(String ref);

}
