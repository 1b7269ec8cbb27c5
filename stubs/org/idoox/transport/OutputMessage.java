/*
 * Stand-in for the server's outgoing message (org.idoox.transport.OutputMessage), which is not
 * available here: a stream of the body with its headers.
 */
package org.idoox.transport;

import java.io.OutputStream;

public abstract class OutputMessage extends OutputStream {

    public abstract void setStringHeader(String name, String value);

    public void setIntHeader(String name, int value) {
        setStringHeader(name, String.valueOf(value));
    }
}
