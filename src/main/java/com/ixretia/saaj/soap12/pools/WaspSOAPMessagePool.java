/*
 * Supplies WaspSOAPMessageImpl objects from one private pool, set up with a WaspSOAPMessageFactory
 * and the argument 40 at class load; getWaspSOAPMessage casts each pooled object.
 */
package com.ixretia.saaj.soap12.pools;

import com.ixretia.saaj.soap.SAAJPool;
import com.ixretia.saaj.soap12.WaspSOAPMessageImpl;
import com.ixretia.saaj.soap12.factories.WaspSOAPMessageFactory;

public class WaspSOAPMessagePool {

    private static SAAJPool pool = new SAAJPool();

    static {
        pool.init(new WaspSOAPMessageFactory(), 40);
    }

    public static WaspSOAPMessageImpl getWaspSOAPMessage() {
        return (WaspSOAPMessageImpl) pool.getObject();
    }
}
