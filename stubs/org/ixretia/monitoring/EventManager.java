/*
 * Stand-in for the server's monitoring event manager (org.ixretia.monitoring.EventManager),
 * which is not available here: listeners are kept by event type and an event is
 * delivered, in the caller's thread, to the listeners of its type.
 */
package org.ixretia.monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {

    private static final Map listeners = new HashMap();

    public static synchronized void addListener(String type, EventListener listener) {
        List list = (List) listeners.get(type);
        if (list == null) {
            list = new ArrayList();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    public static void fireEvent(Event event) {
        List list;
        synchronized (EventManager.class) {
            list = (List) listeners.get(event.getType());
            if (list == null) {
                return;
            }
            list = new ArrayList(list);
        }
        for (int i = 0; i < list.size(); i++) {
            ((EventListener) list.get(i)).handle(event);
        }
    }
}
