package com.ixretia.database;

import com.idoox.debug.Category;
import com.ixretia.database.config.ConfigHelper;
import com.ixretia.database.config.ConfigReloadEvent;
import com.ixretia.database.config.ConfigurationException;
import com.ixretia.database.config.DatabaseConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.idoox.config.Configurable;
import org.idoox.config.IConfigurator;
import org.ixretia.monitoring.Event;
import org.ixretia.monitoring.EventListener;
import org.ixretia.monitoring.EventManager;

/**
 * Encapsulates database configuration object.
 * It helps to access configuration, especially searching backendmapping.
 * <p>
 * Second responsibility is to make "registrable" for database configuration
 * objects. In case of configuration change all reqisters receives init()
 * message.
 */
public class DatabaseConfigHelper {

    /* Table of "interface name", "implementation class name", map from
     * database independent interface/abstract class name to its
     * implementation
     */

    private Map backendNameMap;
    /**
     * Holds the interface mappings for the current dbtype only. It is never null after a
     * successful load.
     */
    private Map databaseDependantBackendMap;

    /**
     * Type (dbtype) of currently used database.
     */
    private String dbtype;
    /**
     * database section of the configuration
     */
    private DatabaseConfig.Database db;
    /**
     * all registers tracked by this config habdler
     */
    private Vector listeners = new Vector();
    /**
     * name of configuration file
     */
    private String configName;
    /**
     * Configurable interface for configuration file
     */
    private Configurable configurable;

    /**
     * see getInstance
     *
     * @see #getInstance
     */
    private static Map instances = new HashMap();

    /**
     * log utility to log messages
     */
    private static Category log = Category.getCategory("com.ixretia.database.DatabaseConfigHelper");

    /**
     * return instance from a map
     *
     * @param config map is indexed by config.getName()
     * @return database config helper. It can shared among instances of
     *         TransactionManager and drivers.
     * @throws DatabaseCoreException
     */
    public synchronized static DatabaseConfigHelper getInstance(Configurable config) throws DatabaseCoreException {
        // One helper per configuration name. Later calls with the same name get the first helper,
        // whatever Configurable they pass.
        String name = config.getName();
        DatabaseConfigHelper handle = (DatabaseConfigHelper)instances.get(name);
        if (handle == null) {
            handle = new DatabaseConfigHelper(config);
            instances.put(name, handle);
        }
        return handle;
    }

    /**
     * Singleton private constructor
     *
     * @param config configuration object
     */
    private DatabaseConfigHelper(Configurable config) throws DatabaseCoreException {
        configName = config.getName();
        loadConfiguration(config);
        // Added once per helper, so each configuration name has one reload listener.
        EventManager.addListener(ConfigReloadEvent.EVENT_TYPE, new DatabaseEventListener());
    }


    /**
     * load or reload configuration
     *
     * @param config configuration object.
     */
    private synchronized void loadConfiguration(Configurable config) throws DatabaseCoreException {

        // A fresh map on each load means mappings removed from the configuration do not survive a
        // reload. If a check below throws, this map stays empty.
        backendNameMap = new HashMap();

        configurable = config;
        DatabaseConfig dc = (DatabaseConfig)config.narrow(DatabaseConfig.class);
        if (dc == null)
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_NO_CONFIGURATION, DatabaseCoreBundle.getString("ERROR_12041_NoConfiguration"));

        db = dc.getDatabase();
        if (db == null)
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_ELEMENT, DatabaseCoreBundle.getString("ERROR_12042_MissingElement_P1", "database"));

        if (db.getDriverProperty() == null)
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_ELEMENT, DatabaseCoreBundle.getString("ERROR_12042_MissingElement_P1", "database/driverProperty"));

        dbtype = db.getDriverProperty().getType();
        if (dbtype == null)
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_ELEMENT, DatabaseCoreBundle.getString("ERROR_12042_MissingElement_P1", "database/driverProperty/type"));

        IConfigurator[] configurators = new IConfigurator[0];

        try {
            // Keeps the error code and message but not the original exception.
            configurators = ConfigHelper.getConfigurators();
        } catch (ConfigurationException ce) {
            log.error("ConfigurationException:", ce);
            throw new DatabaseCoreException(ce.getErrorCode(), ce.getMessage());
        }

        // Entries from all configurators are merged into one map. A later duplicate interface name
        // overwrites the earlier one and logs a warning.
        for (int i = 0; i < configurators.length; i++) {
            Configurable[] cfbs = configurators[i].getTopEntries("backendMapping");
            for (int j = 0; j < cfbs.length; j++)
                addBackendMapping(cfbs[j]);
        }

        /* Store in dbProfiles: table of database profiles. Database profile
         * is table of pairs ("interface name", "implementation class name"),
         * the level of this table is [database type, database profile] */
        Map dbProfiles = new HashMap();

        // Profiles for every database type are built first; only the one matching dbtype is kept
        // below.
        for (int i = 0; i < configurators.length; i++) {
            Configurable[] cfbs = configurators[i].getTopEntries("databaseMappings");

            for (int j = 0; j < cfbs.length; j++) {
                addDatabaseMappings(cfbs[j], dbProfiles);
            }
        }
        /* Store database dependent backend map associated with avaliable
         * dbtype: pairs ("interface name", implementation class name), which
         * is explicitely for avaliable dbtype
         */
        databaseDependantBackendMap = (Map)dbProfiles.get(dbtype);
        // An unmapped dbtype gives an empty map, so lookups return null instead of throwing.
        // Database.init rejects that for Quoter and Driver; getApiInstance falls back to the
        // interface name.
        if (databaseDependantBackendMap == null) {
            databaseDependantBackendMap = new HashMap();
        }
    }

    /* privates */

    /**
     * load database mappings
     *
     * @param config    configuration file
     * @param dbProfile table of all database profiles which is filled from configuration database mapping
     */

    private void addDatabaseMappings(Configurable config,
                                     Map dbProfile) throws DatabaseCoreException {
        DatabaseConfig.DatabaseMappings cfg = (DatabaseConfig.DatabaseMappings)config.narrow(DatabaseConfig.DatabaseMappings.class);
        if (cfg == null) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_ELEMENT, DatabaseCoreBundle.getString("ERROR_12042_MissingElement_P1", "databaseMappings"));
        }
        DatabaseConfig.DatabaseMapping[] dbm = cfg.getDatabaseMapping();
        if (dbm == null) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_ELEMENT, DatabaseCoreBundle.getString("ERROR_12042_MissingElement_P1", "databaseMappings/databaseMapping"));
        }
        for (int i = 0; i < dbm.length; i++) {
            addDatabaseMapping(dbm[i], dbProfile);
        }
    }

    private void addDatabaseMapping(DatabaseConfig.DatabaseMapping dbm,
                                    Map dbProfile) throws DatabaseCoreException {
        String type = dbm.getType();
        if (type == null) {
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_MISSING_ELEMENT, DatabaseCoreBundle.getString("ERROR_12042_MissingElement_P1", "databaseMappings/databaseMapping/@type"));
        }
        // Several databaseMapping entries of the same type merge into one profile.
        Map nmap = (Map)dbProfile.get(type);
        if (nmap == null) {
            nmap = new HashMap();
            dbProfile.put(type, nmap);
        }
        DatabaseConfig.InterfaceMapping[] imap = dbm.getInterfaceMapping();
        // A mapping without interface entries still creates an empty profile for its type.
        for (int j = 0; imap != null && j < imap.length; j++) {
            // The later class name wins; the overwritten one is only logged.
            Object om = nmap.put(imap[j].getInterfaceName(), imap[j].getClassName());
            if (om != null) {
                log.warn(DatabaseCoreBundle.getString("WARN_MappingAlreadyExists_P2",
                                                      new String[]{ imap[j].getInterfaceName(), type }));
            }
        }
    }


    private void addBackendMapping(Configurable config) throws DatabaseCoreException {

        DatabaseConfig.BackendMapping cfg = (DatabaseConfig.BackendMapping)config.narrow(DatabaseConfig.BackendMapping.class);
        if (cfg == null) {
            // A backendMapping entry that cannot be narrowed is reported as no configuration, not
            // as a missing element.
            throw new DatabaseCoreException(DatabaseCoreErrorCodes.ERROR_NO_CONFIGURATION, DatabaseCoreBundle.getString("ERROR_12041_NoConfiguration"));
        }
        DatabaseConfig.InterfaceMapping[] imap = cfg.getInterfaceMapping();

        if (imap != null) {
            for (int i = 0; i < imap.length; i++) {
                Object om = backendNameMap.put(imap[i].getInterfaceName(), imap[i].getClassName());
                if (om != null) {
                    log.warn(DatabaseCoreBundle.getString("WARN_MappingAlreadyExists_P1", imap[i].getInterfaceName()));
                }
            }
        }
    }

    /* publics */

    /**
     * backend map independent from used database.
     *
     * @param intf if interface there is an implementation.
     * @return implementation class as String.
     */
    public synchronized String getBackendName(String intf) {
        return (String)backendNameMap.get(intf);
    }

    /**
     * backend map dependent on used database.
     *
     * @param intf if interface there is an implementation.
     * @return implementation class as String.
     */
    public synchronized String getDatabaseDependantBackendMap(String intf) {
        // Synchronized with loadConfiguration, so a lookup waits for a reload in progress and
        // never sees a half-built map.
        return (String)databaseDependantBackendMap.get(intf);
    }


    /**
     * get driver property type from database.driverProperty/type.
     *
     * @return property type.
     */
    public String getDbtype() {
        return dbtype;
    }

    /**
     * get database section of the configuration.
     *
     * @return database section.
     */
    public DatabaseConfig.Database getDatabase() {
        return db;
    }

    /**
     * get configurable interface for the configuration.
     *
     * @return configurable interface.
     */
    public Configurable getConfigurable() {
        return configurable;
    }

    /**
     * add manager to notify about configuration change.
     *
     * @param eh manager to notify.
     */
    public synchronized void register(AbstractManager eh) {
        // Duplicates are not filtered; callers must register only once.
        listeners.add(eh);
    }

    /**
     * fire init() message to all registers.
     */
    private synchronized void fireConfigChanged() throws DatabaseCoreException {
        // Listeners are re-initialized in registration order while holding this lock. The first
        // exception stops the remaining ones.
        for (int i = 0; i < listeners.size(); i++) {
            ((AbstractManager)listeners.get(i)).init();
        }
    }


    /**
     * EventListener to receive config change (CFGCHANGE) message.
     * It rereads configuration if neccessary and after that notify all
     * registers.
     */
    public class DatabaseEventListener implements EventListener {
        public void handle(Event event) {
            try {
                // Reloads only when the event names this helper's configuration.
                if (event.getType().equals(ConfigReloadEvent.EVENT_TYPE) && ((ConfigReloadEvent)event).isConfigReloaded(configName)) {
                    // get new instance
                    Configurable conf = ConfigHelper.getConfigurable(configName);
                    // reload
                    loadConfiguration(conf);
                    fireConfigChanged();
                }
            } catch (Exception ee) {
                log.error(ee.getMessage(), ee);
                // Rethrown unchecked with the message only; the full exception is logged on the
                // line above.
                throw new RuntimeException(ee.getMessage());
            }
        }

        public void init(Object config) {
        }

        public void destroy() {
        }
    }
}
