package com.ixretia.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Set parameters on SQL connection.
 *
 */
public interface ConnectionInitializer {
  /**
   * Set parameter/-s on connection.
   *
   * @param con <code>Connection</code> to set parameter/-s on.
   * @exception SQLException
   */
  void initConnection(Connection con) throws SQLException, DatabaseCoreException;
}
