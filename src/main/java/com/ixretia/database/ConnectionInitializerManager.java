/*
 * Wraps one ConnectionInitializer chosen at init time and forwards connections to it. A null class
 * name selects DefaultConnectionInitializer; otherwise the named class is loaded and created
 * through its no-argument constructor. initConnection works only after init has succeeded, and a
 * failed init keeps its error code and message for later calls.
 */
package com.ixretia.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Delegates connection initialization to the configured initializer class,
 * or to the default initializer when no class name is given.
 */
public class ConnectionInitializerManager implements ConnectionInitializer {
  private ConnectionInitializer connectionInit = null;
  private boolean initialized = false;
  private int errorCode;
  private String errorMessage;

  public void init(String connectionInitializerClassName) throws DatabaseCoreException {
    // Cleared first, so a failed re-init leaves the manager unusable even though the earlier
    // delegate is still held.
    initialized = false;
    if (connectionInitializerClassName == null) {
      connectionInit = new DefaultConnectionInitializer();
    } else {
      try {
        connectionInit = (ConnectionInitializer) Class.forName(connectionInitializerClassName).newInstance();
      } catch (ClassNotFoundException e) {
        errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_NOT_FOUND;
        errorMessage = DatabaseCoreBundle.getString("ERROR_12051_ComponentNotFound_P1", connectionInitializerClassName);
        throw new DatabaseCoreException(errorCode, errorMessage, e); 
      } catch (InstantiationException e) {
        errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_INSTANTIATION;
        errorMessage = DatabaseCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1", connectionInitializerClassName);
        throw new DatabaseCoreException(errorCode, errorMessage, e); 
      } catch (IllegalAccessException e) {
        errorCode = DatabaseCoreErrorCodes.ERROR_COMPONENT_ILLEGAL_ACCESS;
        errorMessage = DatabaseCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1", connectionInitializerClassName);
         throw new DatabaseCoreException(errorCode, errorMessage, e); 
      }
    }
    initialized = true;
  }


  public void initConnection(Connection connection) throws SQLException, DatabaseCoreException {
    // Reports the error saved by the last failed init; if init was never called, the exception
    // carries the default field values.
    if (!initialized) throw new DatabaseCoreException(errorCode, errorMessage);
    connectionInit.initConnection(connection);
  }
}
