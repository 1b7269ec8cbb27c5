/*
 * Holds one static SAAJPool, set up with AttachmentPartFactory when the class loads.
 * getAttachmentPart takes an object from that pool and casts it to AttachmentPart.
 */
package com.ixretia.saaj.soap.pools;

import com.ixretia.saaj.soap.SAAJPool;
import com.ixretia.saaj.soap.factories.AttachmentPartFactory;

import javax.xml.soap.AttachmentPart;

public class AttachmentPartPool {
    private static SAAJPool pool = new SAAJPool();
    static{
        pool.init(new AttachmentPartFactory(), 40);
    }

    public static AttachmentPart getAttachmentPart(){
        return  (AttachmentPart)pool.getObject();
    }
}
