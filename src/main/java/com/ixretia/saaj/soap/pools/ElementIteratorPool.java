/*
 * Keeps a static SAAJPool backed by ElementIteratorFactory and initialized on class load.
 * getElementIterator casts whatever that pool returns to ElementIterator.
 */
package com.ixretia.saaj.soap.pools;

import com.ixretia.saaj.soap.ElementIterator;
import com.ixretia.saaj.soap.SAAJPool;
import com.ixretia.saaj.soap.factories.ElementIteratorFactory;

public class ElementIteratorPool {
    private static SAAJPool pool = new SAAJPool();
    static{
        pool.init(new ElementIteratorFactory(), 40);
    }

    public static ElementIterator getElementIterator(){
        return  (ElementIterator)pool.getObject();
    }
}
