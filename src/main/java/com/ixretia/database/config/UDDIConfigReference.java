package com.ixretia.database.config;

/**
 * This interface contains methods for getting the configuration directory.
 */
public interface UDDIConfigReference {
  /**
   * Gets the location of the configuration directory.
   *
   * @return the configuration location
   */
  String getUddiConfigDir();
}
