package com.ixretia.persistence.waspmodule;

import com.idoox.debug.Category;
import com.ixretia.database.ApiManager;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.config.ConfigHelper;
import com.ixretia.database.config.ConfigurationException;

import org.idoox.config.Configurable;
import org.idoox.wasp.Module;
import org.idoox.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;

/**
 * WASP module which provide initialization 
 * of the db_persistence subsystem.
 */
public class DbPersistenceWaspModule implements Module {
    
    /** Logging */
    private static final Category log =
            Category.getCategory(DbPersistenceWaspModule.class.getName());
    
    /** Name of the db_core_persistence configuration file */
    private static final String CONFIG_FILE = "database.xml";
    
    /** Name of the directory within the wasp installation dir
     * where the db_core_persistence  configuration file is located. */
    private static final String CONFIG_SUBDIR = "conf";
    
    /** Message text for exception thrown when the config file cannot be read */
    private static final String CONFIG_FAIL_MSG = "Cannot load db_core configuration";
    
    /** Name of the system property used to specify path
     * to the directory with db_core_persistence configuration file */
    private static final String CONFIG_DIR_PROPERTY = "wasp.db.config.dir";
    
    /**
     * Called by wasp to initialize the component.
     *
     * @param configurable ignored by this implementation
     * @throws org.idoox.wasp.WaspInternalException
     */
    public void load(Configurable configurable) throws WaspInternalException {
        
        String separator = System.getProperty("file.separator");
        // When this system property is set, its value is used unchanged as the directory, without
        // the "file:" handling below.
        String confDirName = System.getProperty(CONFIG_DIR_PROPERTY);
        
        if (confDirName == null) {
            //get to the directory with db_core configuration file
            String waspLocation = Wasp.getWaspLocation();
            // The location may be given in URL form. Only the "file:" prefix is removed, so
            // "file:/opt/wasp" becomes "/opt/wasp/conf" with a "/" separator.
            if (waspLocation.startsWith("file:")) {
                waspLocation = waspLocation.substring("file:".length());
            }
            confDirName = waspLocation + separator + CONFIG_SUBDIR;
        }
        
        //load db_core_persistence configuration
        try {
            // A configuration failure is logged and rethrown as WaspInternalException, so load
            // never completes without a configuration.
            ConfigHelper.init(confDirName, CONFIG_FILE);
        } catch (ConfigurationException e) {
            log.error(CONFIG_FAIL_MSG, e);
            throw new WaspInternalException(CONFIG_FAIL_MSG, e);
        }
        log.info("Db_core configuration loaded from " +
                confDirName + separator + CONFIG_FILE);
    }
    
    
    /**
     * Called by wasp after all modules are loaded.
     *
     * @throws org.idoox.wasp.WaspInternalException
     */
    public void init() throws WaspInternalException {
    }
    
    /**
     * Called by wasp after to destroy the component.
     * It shuts down the database if it is started
     * and the destroys the configuration.
     *
     */
    public void destroy() {
        
        try {
            // Shutdown is attempted only when an API manager has been used. Otherwise no database
            // was set up through it.
            if (ApiManager.anyApiManagerUsed()) {
                //shutdown database if it is running 
                //(the API was initialized)
                ApiManager.getApiManager().getDatabase().shutdown();
                log.info("Db_core component shutdown correctly");
            } else {
                log.info("Db_core component was not used");
            }
        } catch (DatabaseCoreException e) {
            // A shutdown failure is only logged, so the configuration below is still destroyed.
            log.error("Cannot shutdown db_core", e);
        }
        
        // This runs after the shutdown attempt whatever its outcome, because the database shutdown
        // comes first.
        ConfigHelper.destroy();
    }
    
}
