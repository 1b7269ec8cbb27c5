/*
 * Stand-in for the server's stream-backed incoming message (org.idoox.transport.RawInputMessage),
 * which is not available here: it reads the wrapped stream.
 */
package org.idoox.transport;

import java.io.IOException;
import java.io.InputStream;

public abstract class RawInputMessage extends InputMessage {

    private InputStream wrapped;

    public RawInputMessage(InputStream wrapped) {
        this.wrapped = wrapped;
    }

    protected void setWrappedStream(InputStream wrapped) {
        this.wrapped = wrapped;
    }

    public int read() throws IOException {
        return wrapped.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return wrapped.read(b, off, len);
    }

    public void close() throws IOException {
        wrapped.close();
    }
}
