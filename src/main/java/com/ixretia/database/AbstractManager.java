package com.ixretia.database;

/**
 * <p>This is predefined interface for all implementations of manager classes,
 * which are usually ApiImpl and Database implementations.
 * There is some managers methods that can be common for this classes.
 * </p><p>
 * The predifined methods are included in this interface.
 * </p><p>The managers are initialized by calling its method init() after
 * registering them in DatabaseConfigHelper.
 * </p>
 */
public interface AbstractManager {

  /**
   * Implementation of this method must perform all neccessary operations to completelly
   * initialize target manager. But it doesn't have to be called from within the constructor method,
   * this method is called after adding the implementation into table of logged component of
   * DatabaseConfigHelper.</p>
   * @exception com.ixretia.database.DatabaseCoreException Thrown when something went wrong.
   */
  public void init() throws DatabaseCoreException;
}
