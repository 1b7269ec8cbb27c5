/*
 * Pool.Factory that returns a new NameImpl from its no-argument constructor on every call.
 */
package com.ixretia.saaj.soap.factories;

import com.idoox.util.Pool;
import com.ixretia.saaj.soap.NameImpl;

public class NameFactory implements Pool.Factory {

    public Object getNewInstance() {
        return new NameImpl();
    }
}
