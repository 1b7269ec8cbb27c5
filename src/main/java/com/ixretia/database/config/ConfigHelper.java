/*
 * Keeps a static registry of named XML configurations, each stored in a ConfigHolder with its
 * configurator, a lazily resolved Configurable and a ConfigInfo. init(String, String) clears the
 * registry through destroy, fills it through addConfig and registers a JVM shutdown hook once.
 * addConfig also schedules a FlushDaemon per configuration on one shared daemon Timer unless that
 * configuration's saving period is 0. Every lookup calls the no-argument init when the registry is
 * null, and that init always throws, so a loading init must run first. reload flushes one or all
 * configurators and fires a ConfigReloadEvent through EventManager.
 */
package com.ixretia.database.config;

import com.idoox.config.xml.XMLConfigurator;
import com.idoox.debug.Category;
import com.ixretia.database.config.util.ApplicationCoreBundle;
import com.ixretia.database.config.util.ApplicationCoreErrorCodes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.idoox.config.Configurable;
import org.idoox.config.IConfigurator;
import org.ixretia.monitoring.Event;
import org.ixretia.monitoring.EventManager;

/**
 * The helper for accessing configuration data.
 */
public class ConfigHelper {

    private static final Category log = Category.getCategory("com.ixretia.database.config.ConfigHelper");
    
    /**
     * Flush period in milliseconds that addConfig uses when a config element's saving period
     * cannot be read.
     */
    private static final int DEFAULT_SAVING_PERIOD = 2000;

    // Map<String name, ConfigHolder holder>
    private static Map configurations = null;
    /**
     * Shared daemon Timer, created by the first addConfig that needs periodic flushing and
     * cancelled, with all its scheduled FlushDaemon tasks, by destroy.
     */
    private static Timer timer;
    /**
     * Added to the runtime at most once per class load, even across repeated init calls; at
     * shutdown it reads whatever registry is current then.
     */
    private static Thread hook;

    /**
     * Assigned only after addConfig succeeds, so if loading throws it keeps the previous
     * directory.
     */
    private static String configDirectory;

    /**
     * Retrieves config directory location (based on specified Configurable)
     * and initializes the class.
     * @param serviceConfigurable the UDDIConfigReference based Configurable
     * @see #init(String, String)
     */
    public static synchronized void init(Configurable serviceConfigurable) throws ConfigurationException {
        Configurable parent = serviceConfigurable.getParent();
        UDDIConfigReference configReference = (UDDIConfigReference)
                parent.narrow(UDDIConfigReference.class);
        String configDirURI = serviceConfigurable.getReferenceLocation();
        // The reference location is expected to start with file:, which is cut off; for example
        // file:/opt/conf becomes /opt/conf, and the UDDI config dir of the parent's
        // UDDIConfigReference is then appended after a slash.
        String configDir = configDirURI.substring("file:".length());
        init(configDir + "/" +
             configReference.getUddiConfigDir(), null);
    }

    /**
     * Cancelling the timer stops future scheduled flushes, then each configurator is flushed once
     * more and the registry is dropped; afterwards every lookup throws until init runs again.
     * Unlike init, this method is not synchronized.
     */
    public static void destroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (configurations != null) {
            Iterator i = configurations.values().iterator();
            while (i.hasNext()) {
                ConfigHolder holder = (ConfigHolder) i.next();
                holder.configurator.flush();
            }
            configurations = null;
        }
    }
    /**
     * Runs at JVM shutdown and flushes every configurator that is registered at that moment; if
     * destroy has already cleared the registry, it does nothing.
     */
    private static class HookThread extends Thread {
        public void run() {
            setName("Config Shutdown");
            if (configurations != null) {
                Iterator i = configurations.values().iterator();
                while (i.hasNext()) {
                    ConfigHolder holder = (ConfigHolder) i.next();
                    holder.configurator.flush();
                }
            }
        }
    }

    /**
     * Deletes all configuration data and initializes data with
     * configuration files from the given directory.
     */
    public static synchronized void init(String configDirectory) throws ConfigurationException {
        init(configDirectory, null);
    }

    /**
     * Deletes all configuration data and initializes data with the
     * given configuration file.
     */
    public static synchronized void init(String configDirectory, String configFile) throws ConfigurationException {
        // destroy flushes and then discards any earlier configurations, so a second init replaces
        // the registry instead of merging into it.
        destroy();
        configurations = new HashMap();
        addConfig(configDirectory, configFile);
        // The null check keeps repeated init calls from adding more than one shutdown hook.
        if (hook == null) {
            hook = new HookThread();
            Runtime.getRuntime().addShutdownHook(hook);
        }

        ConfigHelper.configDirectory = configDirectory;
    }

    /**
     * Returns path to config files directory (as specified in init() method)
     */
    public static String getConfigDirectory() {
        return configDirectory; 
    }

    /**
     * Reached from every lookup while nothing is loaded: it never loads a default and always
     * throws CONFIGURATION_NOT_LOADED.
     */
    public static synchronized void init() throws ConfigurationException {
        throw new ConfigurationException(ApplicationCoreErrorCodes.CONFIGURATION_NOT_LOADED, ApplicationCoreBundle.getString("ERROR_11012_ConfigurationNotLoaded"));
    }

    /**
     * Returns configurator with the specified name, <code>configName</code>.<br>
     * In order to get the configurable defined in the
     * configuration file, call <code>
     * configurator.getConfigurable("config", configName)</code>.
     */
    public static IConfigurator getConfigurator(String configName) throws ConfigurationException {
        if (configurations == null)
            init();
        // Names are matched exactly against the name attribute read in addConfig; an unknown name
        // throws CONFIG_NOT_FOUND rather than returning null.
        ConfigHolder holder = (ConfigHolder) configurations.get(configName);
        if (holder == null)
            throw new ConfigurationException(ApplicationCoreErrorCodes.CONFIG_NOT_FOUND, ApplicationCoreBundle.getString("ERROR_11001_ConfigNotFound_P1", configName));
        return holder.configurator;
    }

    public static IConfigurator[] getConfigurators() throws ConfigurationException {
        if (configurations == null)
            init();
        // The array follows HashMap iteration order, not the order in which the files were listed
        // or loaded.
        IConfigurator[] result = new IConfigurator[configurations.size()];
        int index = 0;
        for (Iterator i = configurations.values().iterator(); i.hasNext();) {
            ConfigHolder holder = (ConfigHolder) i.next();
            result[index++] = holder.configurator;
        }
        return result;
    }

    /**
     * Returns configurable with the specified name, <code>configName</code>.
     */
    public static Configurable getConfigurable(String configName) throws ConfigurationException {
        if (configurations == null)
            init();
        ConfigHolder holder = (ConfigHolder) configurations.get(configName);
        if (holder == null)
            throw new ConfigurationException(ApplicationCoreErrorCodes.CONFIG_NOT_FOUND, ApplicationCoreBundle.getString("ERROR_11001_ConfigNotFound_P1", configName));
        // The Configurable is resolved on first request and then cached in the holder; reload
        // flushes the configurator but leaves this cached reference in place.
        if (holder.configurable == null)
            holder.configurable = holder.configurator.getConfigurable("config", configName);
        return holder.configurable;
    }

    /**
     * Returns an array of configuration names.
     */
    public static String[] getConfigNames() throws ConfigurationException {
        if (configurations == null)
            init();
        // The names come back in HashMap order.
        return (String[]) configurations.keySet().toArray(new String[configurations.keySet().size()]);
    }

    /**
     * Returns an info about configuration.
     */
    public static ConfigInfo getConfigInfo(String configName) throws ConfigurationException {
        if (configurations == null)
            init();
        ConfigHolder holder = (ConfigHolder) configurations.get(configName);
        if (holder == null)
            throw new ConfigurationException(ApplicationCoreErrorCodes.CONFIG_NOT_FOUND, ApplicationCoreBundle.getString("ERROR_11001_ConfigNotFound_P1", configName));
        return holder.configInfo;
    }

    /**
     * Returns an array of info about configuration.
     */
    public static ConfigInfo[] getConfigInfos() throws ConfigurationException {
        if (configurations == null)
            init();
        ConfigInfo[] result = new ConfigInfo[configurations.size()];
        int index = 0;
        for (Iterator i = configurations.values().iterator(); i.hasNext();) {
            ConfigHolder holder = (ConfigHolder) i.next();
            result[index++] = holder.configInfo;
        }
        return result;
    }

    /**
     * Flushes the configuration from memory, loads it ones again, and
     * fires the event. 
     */
    public static void reload(String configName) throws ConfigurationException {
        if (configurations == null)
            init();
        ConfigHolder config = (ConfigHolder) configurations.get(configName);
        if (config == null)
            throw new ConfigurationException(ApplicationCoreErrorCodes.CONFIG_NOT_FOUND, ApplicationCoreBundle.getString("ERROR_11001_ConfigNotFound_P1", configName));
        // The configurator is flushed before the event is fired, so listeners are notified only
        // after the flush has completed.
        config.configurator.flush();
        Event event = new ConfigReloadEvent(configName);
        EventManager.fireEvent(event);
    }

    /**
     * Flushes all configurations from memory, loads them ones again, and
     * fires the event. 
     */
    public static void reload() throws ConfigurationException {
        if (configurations == null)
            init();
        // The array is sized to the registry, and each name comes from its ConfigInfo, which
        // addConfig builds with the same name it uses as the map key.
        String[] names = new String[configurations.values().size()];
        int nameIndex = 0;
        for (Iterator i = configurations.values().iterator(); i.hasNext();) {
            ConfigHolder holder = (ConfigHolder) i.next();
            holder.configurator.flush();
            names[nameIndex++] = holder.configInfo.getConfigName();
        }
        Event event = new ConfigReloadEvent(names);
        EventManager.fireEvent(event);
    }

    /**
     * Adds all configuration ( or specified configuration file) in given directory.
     */
    public static void addConfig(String configDirectory, String configFile) throws ConfigurationException {
        File configDir = new File(configDirectory);
        // The directory must exist and be readable, otherwise CANT_READ_CONFIG_DIR is thrown; this
        // check also applies when a single file is named.
        if (!configDir.isDirectory() || !configDir.canRead())
            throw new ConfigurationException(ApplicationCoreErrorCodes.CANT_READ_CONFIG_DIR, ApplicationCoreBundle.getString("ERROR_11002_CantReadConfigDir_P1", configDir.toString()));
        File[] files;
        if (configFile != null) {
            // The named file is not checked here; it is passed straight to the configurator.
            files = new File[]{new File(configDir, configFile)};
        } else { // list all files ending with .xml
            File[] allFiles = configDir.listFiles();
            List fileList = new ArrayList();
            for (int i = 0; i < allFiles.length; i++) {
                // Only direct children whose names end with exactly .xml are kept, so a file named
                // a.XML or one in a subdirectory is skipped.
                if (allFiles[i].getName().endsWith(".xml")) // xml file
                    fileList.add(allFiles[i]);
            }
            files = (File[]) fileList.toArray(new File[fileList.size()]);
        }

        for (int i = 0; i < files.length; i++) {
            // Each file gets its own XMLConfigurator, initialized with the absolute directory path
            // and the bare file name.
            HashMap initParm = new HashMap();
            initParm.put("wasp.location", configDir.getAbsolutePath());
            initParm.put("wasp.config.location", files[i].getName());
            IConfigurator configurator = new XMLConfigurator();
            configurator.init(initParm);
            Configurable[] c = configurator.getTopEntries("config");
            // A file with no top-level config entry is skipped silently; when there are several,
            // only the first one is used.
            if (c == null || c.length == 0)
                continue;
            Config config = (Config) c[0].narrow(Config.class);
            ConfigHolder holder = new ConfigHolder();
            String configName;
            try {
                configName = config.getName();
            } catch (Exception e) {
                throw new ConfigurationException(ApplicationCoreErrorCodes.MISSING_CONFIG_NAME, e);
            }
            // A name already present aborts the load with DUPLICATE_CONFIG_NAME; configurations
            // registered from earlier files in this loop stay in the registry, and the listing
            // order decides which file is rejected.
            if (configurations.containsKey(configName))
                throw new ConfigurationException(ApplicationCoreErrorCodes.DUPLICATE_CONFIG_NAME, ApplicationCoreBundle.getString("ERROR_11004_DuplicateConfigurationName_P1", configName));
            holder.configurator = configurator;
            int savingPeriod;
            try {
            	// Any exception from the getter is treated as a missing attribute, and the saving
            	// period falls back to 2000 ms.
            	savingPeriod = config.getSavingPeriod();
            } catch (Exception e1) {
            	savingPeriod = DEFAULT_SAVING_PERIOD;
            }
            boolean local = false;
            try {
                // As with the saving period, any failure while reading the flag leaves local set
                // to false.
                local = config.getLocal();
            } catch (Exception e1) {
                local = false; // default
            }
            holder.configInfo = new ConfigInfo(configName, files[i], local, savingPeriod);
                
            // The holder is registered before flushing is scheduled, so it is visible even when
            // the period is 0.
            configurations.put(configName, holder);

            // a saving period of 0 means no periodic flushing
            if (savingPeriod == 0) continue;

            // The timer is a daemon, so it does not keep the JVM alive. The first flush runs
            // immediately (delay 0) and later ones run every savingPeriod ms at a fixed rate; for
            // example, 2000 flushes every two seconds.
            if (timer == null)
                timer = new Timer(true);
            timer.scheduleAtFixedRate(new FlushDaemon(configurator), 0, savingPeriod);
        }    
    }


    /**
     * Typed view of the top-level config element, obtained by narrowing c[0]; addConfig treats an
     * exception from getName as a fatal MISSING_CONFIG_NAME, and an exception from getLocal or
     * getSavingPeriod as a missing value that gets a default.
     */
    public interface Config {
        /** <code>name</code> represents the attribute name of the
         * <code>config</code> element
         */
        String getName();
        boolean getLocal();
        void setLocal(boolean local);
        void setSavingPeriod(int savingPeriod);
        int getSavingPeriod();

    }

}
