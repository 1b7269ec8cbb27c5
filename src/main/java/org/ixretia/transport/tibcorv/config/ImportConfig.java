/*
 * Carries the URL an importing configuration loads its settings from; TibcoRVConfigHelper fills it
 * in.
 */
package org.ixretia.transport.tibcorv.config;

public interface ImportConfig {
  public String getURL();

  public void setURL(String url);

}
