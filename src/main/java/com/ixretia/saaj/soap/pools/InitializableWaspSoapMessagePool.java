/*
 * Static pool of InitializableWaspSoapMessageImpl objects, initialized with their factory when the
 * class first loads. getInitializableWaspSoapMessage takes one object from the pool and returns it
 * cast to the concrete implementation type.
 */
package com.ixretia.saaj.soap.pools;

import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;
import com.ixretia.saaj.soap.SAAJPool;
import com.ixretia.saaj.soap.factories.InitializableWaspSoapMessageFactory;

public class InitializableWaspSoapMessagePool {
    private static SAAJPool pool = new SAAJPool();
    static{
        pool.init(new InitializableWaspSoapMessageFactory(), 40);
    }

    public static InitializableWaspSoapMessageImpl getInitializableWaspSoapMessage(){
        InitializableWaspSoapMessageImpl ret =(InitializableWaspSoapMessageImpl) pool.getObject();
        return ret;
    }
}
