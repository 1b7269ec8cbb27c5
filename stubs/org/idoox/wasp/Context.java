/*
 * Stand-in for the server's registry of its services (org.idoox.wasp.Context), which is not available
 * here. It gives the per-thread state (ICurrent), the configurator (IConfigurator) and the server's
 * handler of incoming connections (ConnectionHandler), made on first use.
 */
package org.idoox.wasp;

import com.ixretia.wasp.webservice.CurrentImpl;

import java.util.HashMap;
import java.util.Map;

import org.idoox.config.Configurator;

public class Context {

    private static final Map instances = new HashMap();

    public static Object getInstance(Class type) {
        return getInstance(type.getName());
    }

    public static synchronized Object getInstance(String name) {
        Object instance = instances.get(name);
        if (instance == null) {
            switch (name) {
                case "org.ixretia.wasp.webservice.ICurrent": instance = new CurrentImpl(); break;
                case "org.idoox.config.IConfigurator": instance = Configurator.getConfigurator(); break;
                case "org.idoox.transport.server.ConnectionHandler": instance = new ServerConnectionHandler(); break;
                default: throw new IllegalArgumentException("No instance of " + name);
            }
            instances.put(name, instance);
        }
        return instance;
    }
}
