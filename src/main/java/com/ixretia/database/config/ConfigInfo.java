/*
 * Describes one loaded configuration: its name, source file, local flag and saving period, as
 * built by ConfigHelper.addConfig.
 */
package com.ixretia.database.config;

import java.io.File;

/**
 * Info about Configuration.
 */
public class ConfigInfo {

    private String configName;
    private File configFile;
    private boolean local;
    /**
     * Flush interval in milliseconds; 0 means no periodic flushing. Changing it here does not
     * reschedule the timer.
     */
    private int savingPeriod;

    public ConfigInfo(String configName, File configFile, boolean local, int savingPeriod) {
        super();
        this.configName = configName;
        this.configFile = configFile;
        this.local = local;
        this.savingPeriod = savingPeriod;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Returns configuration file.
     */
    public File getConfigFile() {
        return configFile;
    }

    /**
     * Sets configuration file.
     */
    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }

    /**
     * Returns configuration name.
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * Sets configuration name.
     */
    public void setConfigName(String configName) {
        // Changes only this descriptor: ConfigHelper still looks the entry up under the old key,
        // but reload() reports the new name in its event.
        this.configName = configName;
    }

	public int getSavingPeriod() {
		return savingPeriod;
	}

	public void setSavingPeriod(int savingPeriod) {
		this.savingPeriod = savingPeriod;
	}

}
