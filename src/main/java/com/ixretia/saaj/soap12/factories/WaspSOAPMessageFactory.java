/*
 * A Pool.Factory that creates a new, empty SOAP 1.2 WaspSOAPMessageImpl on each call.
 */
package com.ixretia.saaj.soap12.factories;

import com.idoox.util.Pool;
import com.ixretia.saaj.soap12.WaspSOAPMessageImpl;

public class WaspSOAPMessageFactory implements Pool.Factory {
        public Object getNewInstance() {
            return new WaspSOAPMessageImpl();
        }
}
