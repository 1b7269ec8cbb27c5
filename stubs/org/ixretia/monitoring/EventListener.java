/*
 * Stand-in for the server's monitoring listener (org.ixretia.monitoring.EventListener), which is not available here.
 */
package org.ixretia.monitoring;

public interface EventListener {

    void handle(Event event);
}
