/*
 * Hands out SOAP 1.2 node objects from ten pools, one per node kind, each bound to the matching
 * SAAJNodeFactory factory when the class loads. Callers pass an int type code to getNode, which
 * picks the pool and casts its object to Node; codes outside the set yield null.
 */
package com.ixretia.saaj.soap12.pools;

import com.ixretia.saaj.soap.SAAJPool;
import com.ixretia.saaj.soap12.factories.SAAJNodeFactory;

import javax.xml.soap.Node;

public class SAAJNodePool {
    
    /**
     * Type codes accepted by getNode, consecutive from 1202 to 1211; each selects one pool, and
     * they must stay distinct for the switch to compile.
     */
    public static final int SOAP_ENVELOPE = 1202;
    public static final int SOAP_BODY = 1203;
    public static final int SOAP_FAULT = 1204;
    public static final int DETAIL = 1205;
    public static final int SOAP_BODY_ELEMENT = 1206;
    public static final int SOAP_HEADER = 1207;
    public static final int SOAP_HEADER_ELEMENT = 1208;
    public static final int SOAP_ELEMENT = 1209;
    public static final int TEXT = 1210;
    public static final int DETAIL_ENTRY = 1211;
    
    /**
     * Declared before the static block, so each pool is already constructed when init is called on
     * it.
     */
    public static SAAJPool envelopePool = new SAAJPool();
    public static SAAJPool bodyPool = new SAAJPool();
    public static SAAJPool faultPool = new SAAJPool();
    public static SAAJPool detailPool = new SAAJPool();
    public static SAAJPool bodyElementPool = new SAAJPool();
    public static SAAJPool headerPool = new SAAJPool();
    public static SAAJPool headerElementPool = new SAAJPool();
    public static SAAJPool elementPool = new SAAJPool();
    public static SAAJPool textPool = new SAAJPool();    
    public static SAAJPool detailEntryPool = new SAAJPool();
    
    static {
        // Each pool gets the factory of its own node kind and the argument 40; pairing a pool with
        // the wrong factory would make getNode return the wrong node kind.
        envelopePool.init(SAAJNodeFactory.envelopeFactory, 40);
        bodyPool.init(SAAJNodeFactory.bodyFactory, 40);
        faultPool.init(SAAJNodeFactory.faultFactory, 40);
        detailPool.init(SAAJNodeFactory.detailFactory, 40);
        bodyElementPool.init(SAAJNodeFactory.bodyElementFactory, 40);
        headerPool.init(SAAJNodeFactory.headerFactory, 40);
        headerElementPool.init(SAAJNodeFactory.headerElementFactory, 40);
        elementPool.init(SAAJNodeFactory.elementFactory, 40);
        textPool.init(SAAJNodeFactory.textFactory, 40);
        detailEntryPool.init(SAAJNodeFactory.detailEntryFactory, 40);
    }
    
    public static Node getNode(int type) {
        // For example, getNode(1210) hits the TEXT case and takes from textPool, while 1201
        // matches no case and reaches the null return. A pool object that is not a Node makes the
        // cast throw ClassCastException.
        switch (type) {
            case SOAP_ENVELOPE:
                return (Node)envelopePool.getObject();
            case SOAP_BODY:
                return (Node)bodyPool.getObject();
            case SOAP_FAULT:
                return (Node)faultPool.getObject();
            case DETAIL:
                return (Node)detailPool.getObject();
            case SOAP_BODY_ELEMENT:
                return (Node)bodyElementPool.getObject();
            case SOAP_HEADER:
                return (Node)headerPool.getObject();
            case SOAP_HEADER_ELEMENT:
                return (Node)headerElementPool.getObject();
            case SOAP_ELEMENT:
                return (Node)elementPool.getObject();
            case TEXT:
                return (Node)textPool.getObject();
            case DETAIL_ENTRY:
                return (Node)detailEntryPool.getObject();
        }
        return null;
    }
    
}
