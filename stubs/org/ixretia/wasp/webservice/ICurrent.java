/*
 * Stand-in for the server's per-thread processing state service (org.ixretia.wasp.webservice.ICurrent), which is not available here.
 */
package org.ixretia.wasp.webservice;

public interface ICurrent {
}
