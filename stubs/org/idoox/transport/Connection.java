/*
 * Stand-in for the server's transport connection (org.idoox.transport.Connection), which is not available here.
 */
package org.idoox.transport;

public interface Connection {

    InputMessage getInputMessage();

    OutputMessage getOutputMessage();

    URI getURI();
}
