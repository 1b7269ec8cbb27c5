package org.ixretia.transport.tibcorv.config;

import org.idoox.config.Configurable;
import org.idoox.config.Configurator;

/**
 * TibcoRV transport configuration helper for programatically
    create/initialize/import configurations.
 */
public class TibcoRVConfigHelper {

  /**
   * Create configuration for TibcoRV transport endpoint with configuration
   * imported from provided URLs.
   * @param endpointConfigURL URL with endpoint configuration.
   * @param busConfigURL      URL with common bus configuration. Optional and 
   *                          can be null. If null configuration from endpointConfigURL
   *                          is used.
   * @return Configurable configured for TibcoRV transport endpoint with configuration
              imported from provided URLs.
   */
  static public Configurable importEndpointConfigFrom(String endpointConfigURL , String busConfigURL) {
    Configurable config = Configurator.newRuntimeConfigurable();
    // narrow gives a TibcoRVConfig view of the runtime Configurable. Everything set through that
    // view is what the returned config carries.
    TibcoRVConfig tibcoRVConfig = (TibcoRVConfig) config.narrow(TibcoRVConfig.class);
    BusConfig busConfig = tibcoRVConfig.newBusConfig();
    ImportConfig importConfig = busConfig.newImport();
    // With no separate bus URL, the bus section is imported from the endpoint URL, so one file can
    // hold both sections. Example: ("file:ep.xml", null) imports both the bus and the endpoint
    // from file:ep.xml.
    importConfig.setURL( busConfigURL != null ? busConfigURL : endpointConfigURL );
    // Each new result is attached with its set call. The code does not rely on creation alone to
    // attach it.
    busConfig.setImport( importConfig );
    tibcoRVConfig.setBusConfig( busConfig );
    EndpointConfig endpointConfig = tibcoRVConfig.newEndpointConfig();
    // Reuses the variable for a second ImportConfig made by the endpoint config. The bus keeps its
    // own.
    importConfig = endpointConfig.newImport();
    importConfig.setURL( endpointConfigURL );
    endpointConfig.setImport( importConfig );
    tibcoRVConfig.setEndpointConfig( endpointConfig );
    return config;
  }

  /**
   * Create configuration for TibcoRV transport client with configuration
   * imported from provided URLs.
   * @param clientConfigURL URL with client configuration.
   * @param busConfigURL    URL with common bus configuration. Optional and
   *                        can be null. If null configuration from clientConfigURL
   *                        is used.
   * @return Configurable configured for TibcoRV transport client with configuration
            imported from provided URLs.
   */
  static public Configurable importClientConfigFrom(String clientConfigURL , String busConfigURL) {
    // Same steps as importEndpointConfigFrom, but the second section is the client configuration
    // instead of the endpoint one.
    Configurable config = Configurator.newRuntimeConfigurable();
    TibcoRVConfig tibcoRVConfig = (TibcoRVConfig) config.narrow(TibcoRVConfig.class);
    BusConfig busConfig = tibcoRVConfig.newBusConfig();
    ImportConfig importConfig = busConfig.newImport();
    // Bus settings fall back to the client URL when busConfigURL is null.
    importConfig.setURL( busConfigURL != null ? busConfigURL : clientConfigURL );
    busConfig.setImport( importConfig );
    tibcoRVConfig.setBusConfig( busConfig );
    ClientConfig clientConfig = tibcoRVConfig.newClientConfig();
    importConfig = clientConfig.newImport();
    importConfig.setURL( clientConfigURL );
    clientConfig.setImport( importConfig );
    tibcoRVConfig.setClientConfig( clientConfig );
    return config;
  }

}
