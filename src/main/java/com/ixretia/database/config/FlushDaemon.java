/*
 * Timer task that flushes one configurator each time ConfigHelper's timer fires.
 */
package com.ixretia.database.config;

import com.idoox.debug.Category;

import java.util.TimerTask;

import org.idoox.config.IConfigurator;

class FlushDaemon extends TimerTask {

    private Category cat =
        Category.getCategory("com.ixretia.database.config.ConfigHelper.FlushDaemon");

    private IConfigurator configurator;

    FlushDaemon(IConfigurator configurator) {
        super();
        this.configurator = configurator;
    }

    public void run() {
        try {
            configurator.flush();
        } catch(Throwable e) {
            cat.error("Cannot flush the configuration", e);
        }
    }

}
