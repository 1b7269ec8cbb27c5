package com.ixretia.database;

import com.idoox.debug.Category;
import com.ixretia.database.config.ConfigHelper;
import com.ixretia.database.config.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.idoox.config.Configurable;

/**
 * <p>This class is the manager class of all Api classes. Implementation is communicating
 * with other module here, through this class.
 * <p>There is no requirement on Api implementation when used with this manager.</p>
 * <p>The exceptions that can be thrown when calling methods from here are remapped onto
 * exceptions that are thrown from Api.</p>
 */

public class ApiManager {
  /**
   * One ApiManager per configuration name, created on first request under the class lock and kept
   * for the life of the class.
   */
  private static Map/*<String,ApiManager>*/ apiManagers = new HashMap/*<String,ApiManager>*/();
  private static String defaultConfigName = null;
  private static Category log = Category.getCategory("com.ixretia.database.ApiManager");

  private DatabaseConfigHelper databaseConfigHelper;

  /** <p>Map of instances of databaseApi objects. <code>name(String)</code> -> <code>DatabaseApi</code></p> */
  private Map/*<String,DatabaseApi>*/ databaseApiMap = new HashMap/*<String,DatabaseApi>*/();
  private Database database;
  private boolean initialized = false;
  private int errorCode;
  private String errorMessage;

  /**
   * A configuration failure makes construction throw, so no instance is stored. A database
   * connection failure is only logged.
   */
  private ApiManager(String configName) throws DatabaseCoreException {
    initialized = false;

    // Database receives this manager before databaseConfigHelper has been assigned.
    database = new Database(this);

    try {
      Configurable configurable = ConfigHelper.getConfigurable(configName);
      databaseConfigHelper = DatabaseConfigHelper.getInstance(configurable);
    } catch (ConfigurationException e) {
      errorCode = e.getErrorCode();
      errorMessage = e.getMessage();

      DatabaseCoreException dce = new DatabaseCoreException(errorCode,
          errorMessage + " Check loading of the database configuration (database.xml) and its content.", e);
      log.error("db_core: ", dce);
      throw dce;
    }

    try {
      // A failed connection attempt does not stop construction, so the manager is still marked
      // initialized and Api instances can be obtained while the database is unreachable.
      database.init();
    } catch (DatabaseCoreException dce) {
      log.warn("Can not connect database", dce);
    }

    initialized = true;
  }

  /**
   * Tell whether any ApiManager instance has been created.
   */
  public static synchronized boolean anyApiManagerUsed() {
    return !apiManagers.isEmpty();
  }

  /**
   * Get an instance with default configurable. Get the configuration name from
   * the default config member of ApiManager.</p>
   * @return Instance of ApiManager class.
   * @throws com.ixretia.database.DatabaseCoreException
   */
  public static ApiManager getApiManager() throws DatabaseCoreException {
    if (defaultConfigName == null) {
      // With no default set, "database" is used and becomes the default for later calls.
      defaultConfigName = "database";
    }
    return getApiManager(defaultConfigName);
  }

  /**
   *  Get an instance with given configurable. The first configuration name
   * requested becomes the default one if no default was set.</p>
   * @param configName The name of the prefix used to retrieve configuration for this instance.
   * @return Instance of ApiManager class.
   * @throws com.ixretia.database.DatabaseCoreException
   */
  public static synchronized ApiManager getApiManager(String configName) throws DatabaseCoreException {
    // The first name requested becomes the default, so a later getApiManager() without arguments
    // returns that instance unless setConfigName changed it.
    if (defaultConfigName==null) {
      defaultConfigName = configName;
    }

    ApiManager instance = (ApiManager) apiManagers.get(configName);
    if (instance==null) {
      // If the constructor throws, nothing is put, so the next request for the same name tries
      // again.
      instance = new ApiManager(configName);
      apiManagers.put(configName,instance);
    }

    return instance;
  }

  /**
   * Set a default configuration.
   * @param configName Name of the configurable to set as the actual default.
   */
  public static synchronized void setConfigName(String configName) {
    // This only affects later no-argument calls. Instances already created stay in the registry.
    defaultConfigName = configName;
  }

  /**
   * Get an instance of DatabaseApi specified by its interface class name.
   * <p>Throw the DatabaseCoreException for every type of thrown exceptions.
   * @param interfaceClassName Class name of DatabaseApi to obtain. The instance will be initialized.
   * @return Instance of DatabaseApi class
   */
  public synchronized DatabaseApi getApiInstance(String interfaceClassName) throws DatabaseCoreException {
    if (!initialized) throw new DatabaseCoreException(errorCode, errorMessage);

    // First find real implementation class.
    String implClassType = databaseConfigHelper.getBackendName(interfaceClassName);
    // With no backend mapping, the interface name itself is loaded as the implementation class.
    if (implClassType == null) implClassType = interfaceClassName;

    // The cache is keyed by implementation class, so two interface names mapped to one backend
    // share a single instance.
    DatabaseApi databaseApi = (DatabaseApi) databaseApiMap.get(implClassType);

    if (databaseApi == null) {
      try {
        databaseApi = (DatabaseApi) Class.forName(implClassType).newInstance();
        // The instance is put before init, so a call back into this synchronized method from its
        // init on the same thread gets this instance instead of creating another.
        databaseApiMap.put(implClassType, databaseApi);
        databaseApi.init(this);

        // The component is registered with the config helper before its init() is called, as
        // AbstractManager describes.
        if (databaseApi instanceof AbstractManager) {
          // Register component with config helper.
          databaseConfigHelper.register((AbstractManager) databaseApi);

          // Init component.
          ((AbstractManager) databaseApi).init();
        }

      } catch (DatabaseCoreException e) {
        // not kept half initialised: the next request tries again
        databaseApiMap.remove(implClassType);
        throw e;
      } catch (ClassNotFoundException e) {
        // Class loading and instantiation fail before the put, so these paths leave nothing in the
        // map.
        throw new DatabaseCoreException(
          DatabaseCoreErrorCodes.ERROR_COMPONENT_NOT_FOUND, DatabaseCoreBundle.getString("ERROR_12051_ComponentNotFound_P1", implClassType), e);
      } catch (InstantiationException e) {
        throw new DatabaseCoreException(
          DatabaseCoreErrorCodes.ERROR_COMPONENT_INSTANTIATION, DatabaseCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1", implClassType), e);
      } catch (IllegalAccessException e) {
        throw new DatabaseCoreException(
          DatabaseCoreErrorCodes.ERROR_COMPONENT_ILLEGAL_ACCESS, DatabaseCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1", implClassType), e);
      }
    }

    return databaseApi;
  }

  /**
   * Get an instance of DatabaseApi that can decide about implementation based on the current database.
   * The instance will be initialized.
   */
  public DatabaseApi getDatabaseDependantInstance(String interfaceClassName) throws DatabaseCoreException {
    // A new instance is created on every call and never cached. AbstractManager components are not
    // registered or init()'d here.
    if (!initialized) throw new DatabaseCoreException(errorCode, errorMessage);

    // First find real implementation class.
    String implClassType = databaseConfigHelper.getDatabaseDependantBackendMap(interfaceClassName);
    if (implClassType == null) implClassType = interfaceClassName;

    // Instantiate
    try {
        DatabaseApi databaseApi = (DatabaseApi) Class.forName(implClassType).newInstance();
        databaseApi.init(this);
        return databaseApi;
    } catch (ClassNotFoundException e) {
      throw new DatabaseCoreException(
        DatabaseCoreErrorCodes.ERROR_COMPONENT_NOT_FOUND, DatabaseCoreBundle.getString("ERROR_12051_ComponentNotFound_P1", implClassType), e);
    } catch (InstantiationException e) {
      throw new DatabaseCoreException(
        DatabaseCoreErrorCodes.ERROR_COMPONENT_INSTANTIATION, DatabaseCoreBundle.getString("ERROR_12052_ComponentInstantiation_P1", implClassType), e);
    } catch (IllegalAccessException e) {
      throw new DatabaseCoreException(
        DatabaseCoreErrorCodes.ERROR_COMPONENT_ILLEGAL_ACCESS, DatabaseCoreBundle.getString("ERROR_12053_ComponentIllegalAccess_P1", implClassType), e);
    }

  }

  /**
   * Get referred instance of DatabaseConfigHelper.</p><p>
   */
  public DatabaseConfigHelper getDatabaseConfigHelper() throws DatabaseCoreException {
    return databaseConfigHelper;
  }

  /**
   * Return database processor.
   */
  public Database getDatabase() {
    return database;
  }
}
