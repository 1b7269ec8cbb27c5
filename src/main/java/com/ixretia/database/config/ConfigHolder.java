/*
 * ConfigHelper registry entry; configurable stays null until first requested.
 */
package com.ixretia.database.config;

import org.idoox.config.Configurable;
import org.idoox.config.IConfigurator;

class ConfigHolder {

    public ConfigInfo configInfo;
    public IConfigurator configurator;
    public Configurable configurable;

}
