package org.ixretia.transport.tibcorv.config;

/**
 * Base for configurations whose values can come from an imported URL. BusConfig, ClientConfig and
 * EndpointConfig extend it.
 */
public interface ImportingConfig {
  /**
   * URL reference to the imported configuration.
   */
  public ImportConfig getImport();

  /**
    * URL reference to the imported configuration.
    */
  public ImportConfig newImport();

  /**
    * URL reference to the imported configuration.
    */
  public void setImport(ImportConfig _import);

}
