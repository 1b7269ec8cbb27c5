/*
 * SOAP 1.2 protocol handler that passes every message-creation call, and getTransportMethod,
 * straight to one WaspMessageFactoryImpl owned by the handler. Empty messages, messages read from
 * MIME headers plus a stream, and messages built from a MessageSource all come from that factory,
 * and its exceptions propagate unchanged.
 */
package com.ixretia.saaj.soap12;

import com.idoox.soap.ProtocolHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.WaspSOAPMessage;

public class SOAP12ProtocolHandler extends ProtocolHandler {

    private WaspMessageFactoryImpl factory = new WaspMessageFactoryImpl();

    public SOAPMessage createMessage() throws SOAPException{
        return factory.createMessage();
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
        return factory.createMessage(headers, in);
    }

    public WaspSOAPMessage createMessage(MessageSource source) throws SOAPException, IOException {
        return factory.createMessage(source);
    }

    public String getTransportMethod() {
        return factory.getTransportMethod();
    }

    /**
     * A fixed identifier that, unlike the other methods, does not go through the factory.
     */
    protected String getXMLProtocol() {
        return "soap12";
    }
}
