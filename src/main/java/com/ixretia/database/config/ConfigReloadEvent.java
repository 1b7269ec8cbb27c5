package com.ixretia.database.config;

import com.ixretia.database.config.util.ApplicationCoreBundle;
import com.ixretia.monitoring.LogEvent;

import java.util.HashMap;

/**
 * Configuration reload event.<br>
 * The common composition of properties follows:<br>
 * <pre>
 * EventParams:
 *      configNames => (String[]) names of reloaded configurators.
 * </pre>
 * 
 */
public class ConfigReloadEvent extends LogEvent {

    /**
     * Type shared by both constructors. Listeners read the names from CONFIG_NAMES_PARAMETER.
     */
    public static final String EVENT_TYPE = "CFGCHANGE";
    public static final String CONFIG_NAMES_PARAMETER = "configNames";

    public ConfigReloadEvent(String configName) {
        super(EVENT_TYPE);
        message = ApplicationCoreBundle.getString("EVENT_ConfigurationChanged_P1",
            configName);
        eventParameters = new HashMap();
        eventParameters.put(CONFIG_NAMES_PARAMETER, new String[] {configName});
    }

    /**
     * Names are joined with commas and no spaces, so {"a","b"} gives "a,b". A null or empty array
     * gives an empty list in the message, and the parameter stores the array as given, possibly
     * null.
     */
    public ConfigReloadEvent(String[] configNames) {
        super(EVENT_TYPE);
        StringBuffer names = new StringBuffer();
        if (configNames != null) {
            for (int i = 0; i < configNames.length; i++) {
                names.append(configNames[i]);
                if (i < configNames.length - 1)
                    names.append(",");
            }
        }
        message = ApplicationCoreBundle.getString("EVENT_ConfigurationChanged_P1",
            names);
        eventParameters = new HashMap();
        eventParameters.put(CONFIG_NAMES_PARAMETER, configNames);
    }

    /**
     * Checks whether given <code>configName</code> is in list of changed
     * configurations.
     * @return <code>true</code> if param is in list, <code>false</code> otherwise.
     */
    public boolean isConfigReloaded(String configName) {
        // Returns false for a null name or missing names. Matching is exact and case-sensitive.
        if (configName == null || eventParameters == null)
            return false;
        String[] configNames = (String[]) eventParameters.get(CONFIG_NAMES_PARAMETER);
        if (configNames == null)
            return false;
        for (int i = 0; i < configNames.length; i++) {
            if (configName.equals(configNames[i]))
                return true;
        }
        return false;
    }

    /**
     * Returns list of names of reloaded configurators.
     * @return list of names of reloaded configurators.
     */
    public String[] getConfigNames() {
        // May return null when the event was built from a null array.
        return (String[]) eventParameters.get(CONFIG_NAMES_PARAMETER);
    }

}
