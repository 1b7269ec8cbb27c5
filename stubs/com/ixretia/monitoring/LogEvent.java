/*
 * Stand-in for the server's logged monitoring event (com.ixretia.monitoring.LogEvent),
 * which is not available here: an event with a type, a message and its parameters.
 */
package com.ixretia.monitoring;

import java.util.Map;

import org.ixretia.monitoring.Event;

public class LogEvent implements Event {

    protected String type;
    protected String message;
    protected Map eventParameters;

    public LogEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
