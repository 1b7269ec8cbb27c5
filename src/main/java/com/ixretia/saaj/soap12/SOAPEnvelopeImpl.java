/*
 * SOAP 1.2 envelope whose hooks return SOAP 1.2 names for Header, Body and encodingStyle. It draws
 * new headers, bodies and plain child elements from the soap12 node pool.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap12.common.SOAP12Constants;
import com.ixretia.saaj.soap12.pools.SAAJNodePool;

import javax.xml.soap.Name;

/**
 * Represents SOAP envelope element in SAAJ tree.
 */
public class SOAPEnvelopeImpl extends com.ixretia.saaj.soap.SOAPEnvelopeImpl {
    protected Name getHeaderName() {
        return SOAP12Constants.HEADER;
    }

    protected Name getBodyName() {
        return SOAP12Constants.BODY;
    }

    /**
     * Body and Header each use their own type code, so neither is taken from the generic element
     * pool that newElement uses.
     */
    protected SOAPElementImpl newBody() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_BODY);
    }

    protected SOAPElementImpl newHeader() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_HEADER);
    }

    protected Name getEncodingStyleName() {
        return SOAP12Constants.ENCODING_STYLE;
    }

    protected SOAPElementImpl newElement() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_ELEMENT);
    }
}
