/*
 * Stand-in for the server's runtime entry point (org.ixretia.wasp.Wasp), which is not available here.
 * The server's location comes from the system property "wasp.location"; its initial
 * arguments are the system properties whose names start with "wasp.".
 */
package org.ixretia.wasp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Wasp {

    public static String getWaspLocation() {
        return System.getProperty("wasp.location");
    }

    public static Map getInitialArguments() {
        Map args = new HashMap();
        for (Iterator i = System.getProperties().keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            if (name.startsWith("wasp.")) {
                args.put(name, System.getProperty(name));
            }
        }
        return args;
    }
}
