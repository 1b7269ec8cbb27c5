package org.ixretia.transport.tibcorv.config;

/**
 * Root configuration holding one bus, one endpoint and one client section. The helper fills the
 * bus section together with either the endpoint or the client section.
 */
public interface TibcoRVConfig {
  /**
   * Bus settings of this listener side
   */
  public BusConfig getBusConfig();

  /**
    * Bus settings of this listener side
    */
  public void setBusConfig(BusConfig busConfig);


  /**
   * Creates a BusConfig. The helper then passes it to setBusConfig.
   */
  public BusConfig newBusConfig();

  /**
   * Listener endpoint settings
   */
  public EndpointConfig getEndpointConfig();

  /**
    * Listener endpoint settings
    */
  public void setEndpointConfig(EndpointConfig endpointConfig);


  public EndpointConfig newEndpointConfig();

  /**
   * Client setings
   */
  public ClientConfig getClientConfig();

  /**
    * Client setings
    */
  public void setClientConfig(ClientConfig clientConfig);


  public ClientConfig newClientConfig();

}
