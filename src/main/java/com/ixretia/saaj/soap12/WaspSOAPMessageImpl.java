/*
 * Binds a message to SOAP 1.2. Its SOAP part is the soap12 SOAPPartImpl, and SOAP action reads and
 * writes are delegated to that part's Content-Type handling, with IOExceptions wrapped in
 * RuntimeWrappedException.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;

import java.io.IOException;

import org.idoox.util.RuntimeWrappedException;

public class WaspSOAPMessageImpl extends InitializableWaspSoapMessageImpl {

    public String getXMLProtocol() {
        return "soap12";
    }

    protected com.ixretia.saaj.soap.SOAPPartImpl newSOAPPart() {
        return new SOAPPartImpl();
    }

    protected void setDefaultSOAPAction(){
        // do not set anything
    }

    public String getSOAPAction() {
        try {
            // The cast relies on the part having been created by newSOAPPart; a missing part
            // yields a null action.
            SOAPPartImpl part = (SOAPPartImpl) getSOAPPart();
            if (part == null)
                return null;
            return part.getSOAPAction();
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Unlike the getter, a missing part is an error here, because there is no content type to
     * store the action in.
     */
    public void setSOAPAction(String soapAction) {
        try {
            SOAPPartImpl part = (SOAPPartImpl) getSOAPPart();
            if (part == null) {
                throw new RuntimeException("No SOAPPart found!");
            }
            part.setSOAPAction(soapAction, getAttachmentType());
        } catch (IOException e) {
            throw new RuntimeWrappedException(e);
        }
    }
}
