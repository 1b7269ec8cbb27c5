/*
 * Pool.Factory that returns a new, default-constructed AttachmentPartImpl on each call.
 */
package com.ixretia.saaj.soap.factories;

import com.idoox.util.Pool;
import com.ixretia.saaj.soap.AttachmentPartImpl;

public class AttachmentPartFactory implements Pool.Factory {

    public Object getNewInstance() {
        return new AttachmentPartImpl();
    }
}
