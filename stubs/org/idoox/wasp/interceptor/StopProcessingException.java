/*
 * Stand-in for the server's signal that an interceptor ended the processing
 * (org.idoox.wasp.interceptor.StopProcessingException), which is not available here.
 */
package org.idoox.wasp.interceptor;

public class StopProcessingException extends Exception {
}
