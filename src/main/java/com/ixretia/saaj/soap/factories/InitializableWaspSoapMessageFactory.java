/*
 * Pool.Factory that returns a new, default-constructed InitializableWaspSoapMessageImpl each time
 * getNewInstance is called.
 */
package com.ixretia.saaj.soap.factories;

import com.idoox.util.Pool;
import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;

public class InitializableWaspSoapMessageFactory implements Pool.Factory{

    public Object getNewInstance() {
        return new InitializableWaspSoapMessageImpl();
    }
}
