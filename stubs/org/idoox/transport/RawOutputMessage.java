/*
 * Stand-in for the server's stream-backed outgoing message (org.idoox.transport.RawOutputMessage),
 * which is not available here: it writes the wrapped stream, calling initStream() once before
 * the first byte is written or the message is closed.
 */
package org.idoox.transport;

import java.io.IOException;
import java.io.OutputStream;

public abstract class RawOutputMessage extends OutputMessage {

    private OutputStream wrapped;
    private boolean initialized;

    public RawOutputMessage(OutputStream wrapped) {
        this.wrapped = wrapped;
    }

    protected void setWrappedStream(OutputStream wrapped) {
        this.wrapped = wrapped;
    }

    protected OutputStream getWrappedStream() {
        return wrapped;
    }

    protected void initStream() throws IOException {
    }

    private void init() throws IOException {
        if (!initialized) {
            initialized = true;
            initStream();
        }
    }

    public void write(int b) throws IOException {
        init();
        wrapped.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        init();
        wrapped.write(b, off, len);
    }

    public void close() throws IOException {
        init();
        wrapped.close();
    }
}
