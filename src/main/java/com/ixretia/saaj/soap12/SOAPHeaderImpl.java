/*
 * Supplies SOAP 1.2 role URIs, the encoding-style attribute name, and pooled header-element and
 * element instances to the generic header, so that the shared header logic builds SOAP 1.2 nodes.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap12.common.SOAP12Constants;
import com.ixretia.saaj.soap12.pools.SAAJNodePool;

import javax.xml.soap.Name;

public class SOAPHeaderImpl extends com.ixretia.saaj.soap.SOAPHeaderImpl {

    protected String getActorNextURI() {
        return SOAP12Constants.ACTOR_NEXT_URI;
    }

    protected String getDefaultActor() {
        return SOAP12Constants.ACTOR_ULTIMATE_RECEIVER_URI;
    }

    protected SOAPElementImpl newHeaderElement() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_HEADER_ELEMENT);
    }

    protected Name getEncodingStyleName() {
        return SOAP12Constants.ENCODING_STYLE;
    }

    protected SOAPElementImpl newElement() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_ELEMENT);
    }

}
