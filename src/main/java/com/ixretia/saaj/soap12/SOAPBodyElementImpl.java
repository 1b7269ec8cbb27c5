/*
 * SOAP 1.2 body element that swaps in the SOAP 1.2 encodingStyle name.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap12.common.SOAP12Constants;

import javax.xml.soap.Name;

/**
 * Implementation of <code>SOAPBodyElement</code>.
 */
public class SOAPBodyElementImpl extends com.ixretia.saaj.soap.SOAPBodyElementImpl {
    protected Name getEncodingStyleName() {
        return SOAP12Constants.ENCODING_STYLE;
    }

    /**
     * Keeps the inherited element creation; unlike its soap12 siblings, it does not name the
     * soap12 pool here.
     */
    protected SOAPElementImpl newElement() {
        return super.newElement();
    }
}
