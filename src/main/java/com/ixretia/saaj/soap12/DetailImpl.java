/*
 * SOAP 1.2 detail element that overrides three hooks of its base class. The encodingStyle
 * attribute name and the detail element name both come from SOAP12Constants, and new child
 * elements come from the soap12 node pool.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap12.common.SOAP12Constants;
import com.ixretia.saaj.soap12.pools.SAAJNodePool;

import javax.xml.soap.Name;

/**
 * Implementation of <code>Detail</code>.
 */
public class DetailImpl extends com.ixretia.saaj.soap.DetailImpl {
    protected Name getEncodingStyleName() {
        return SOAP12Constants.ENCODING_STYLE;
    }

    protected SOAPElementImpl newElement() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_ELEMENT);
    }

    protected Name getDetailName() {
        return SOAP12Constants.DETAIL;
    }
}
