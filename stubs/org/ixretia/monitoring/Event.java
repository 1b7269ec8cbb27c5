/*
 * Stand-in for the server's monitoring event (org.ixretia.monitoring.Event), which is not available here.
 */
package org.ixretia.monitoring;

public interface Event {

    String getType();
}
