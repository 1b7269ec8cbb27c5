/*
 * SOAP 1.2 body whose Fault and encodingStyle names come from SOAP12Constants. New faults and
 * child elements are taken from the soap12 node pool by type code.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap12.common.SOAP12Constants;
import com.ixretia.saaj.soap12.pools.SAAJNodePool;

import javax.xml.soap.Name;

/**
 * Implementation of <code>SOAPBody</code> represented SOAP body element.
 */
public class SOAPBodyImpl extends com.ixretia.saaj.soap.SOAPBodyImpl {
    protected Name getFaultName() {
        return SOAP12Constants.FAULT;
    }

    /**
     * Uses the SOAP_FAULT code, so faults come from a different pool than ordinary child elements.
     */
    protected SOAPElementImpl newFault() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_FAULT);
    }

    protected Name getEncodingStyleName() {
        return SOAP12Constants.ENCODING_STYLE;
    }

    protected SOAPElementImpl newElement() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_ELEMENT);
    }

}
