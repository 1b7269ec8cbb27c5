/*
 * Abstract holder of a static SAAJPool filled through NameFactory. getName returns a pooled object
 * typed as the javax.xml.soap Name interface.
 */
package com.ixretia.saaj.soap.pools;

import com.ixretia.saaj.soap.SAAJPool;
import com.ixretia.saaj.soap.factories.NameFactory;

import javax.xml.soap.Name;

public abstract class NamePool {
    private static SAAJPool pool = new SAAJPool();
    static{
        pool.init(new NameFactory(), 40);
    }

    public static Name getName(){
        return  (Name)pool.getObject();
    }
}
