/*
 * Stand-in for the server's incoming message (org.idoox.transport.InputMessage), which is not
 * available here: a stream of the body with its headers.
 */
package org.idoox.transport;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputMessage extends InputStream {

    public abstract String getStringHeader(String name) throws IOException;

    public int getIntHeader(String name) throws IOException {
        String value = getStringHeader(name);
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    public String getContentType() throws IOException {
        return getStringHeader("content-type");
    }
}
