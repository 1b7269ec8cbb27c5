/*
 * Pool.Factory that builds a new ElementIterator with its no-argument constructor on every call.
 */
package com.ixretia.saaj.soap.factories;

import com.idoox.util.Pool;
import com.ixretia.saaj.soap.ElementIterator;

public class ElementIteratorFactory implements Pool.Factory {

    public Object getNewInstance() {
        return new ElementIterator();
    }
}
