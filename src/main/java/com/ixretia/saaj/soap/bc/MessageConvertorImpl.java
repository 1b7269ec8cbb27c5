/*
 * Maps between WASP SOAP messages and XmlRPC Message objects in both directions. A SOAP message
 * that already carries an XmlRPC message returns it; otherwise a nested factory picks the
 * implementation from the protocol name and the new message gets the input and body flags.
 * convertMessage goes the other way and works only for MessageImpl instances, returning null for
 * anything else.
 */
package com.ixretia.saaj.soap.bc;

import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;
import com.ixretia.saaj.soap12.bc.Message12Impl;

import org.idoox.transport.Connection;
import org.idoox.xmlrpc.Message;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.soap.bc.IMessageConvertor;

/**
 * Converts between WASP SOAP messages and XmlRPC messages.
 */
public class MessageConvertorImpl implements IMessageConvertor {

    /**
     * Both overloads use the same protocol rule and differ only in whether the message wraps an
     * existing SOAP message or a connection.
     */
    private static class BCMessageFactory {

        public static MessageImpl createNewMessage(String protocol, WaspMessageFactory messageFactory, InitializableWaspSoapMessageImpl message) {
            // Example: "soap12" fails this test, matches the next and yields Message12Impl;
            // "soap11" or "httpget" skip the block and yield MessageImpl; a null or unknown name
            // throws.
            if (!("soap11".equals(protocol) || "httpget".equals(protocol))) {
                if ("soap12".equals(protocol)) return new Message12Impl(messageFactory, message);
                throw new RuntimeException("Unknown XML protocol '" + protocol + "'");
            }
            return new MessageImpl(messageFactory, message);
        }

        public static MessageImpl createNewMessage(String protocol, WaspMessageFactory messageFactory, Connection connection) {
            if (!("soap11".equals(protocol) || "httpget".equals(protocol))) {
                if ("soap12".equals(protocol)) return new Message12Impl(messageFactory, connection);
                throw new RuntimeException("Unknown XML protocol '" + protocol + "'");
            }
            return new MessageImpl(messageFactory, connection);
        }

    }

    public Message getMessage(WaspSOAPMessage soapMessage) {
        if (soapMessage == null) return null;

        // Any other WaspSOAPMessage implementation makes this cast throw ClassCastException.
        InitializableWaspSoapMessageImpl waspSoapMessage = (InitializableWaspSoapMessageImpl) soapMessage;

        // MessageImpl.setMessage stores itself here, so converting the same SOAP message again
        // returns the same XmlRPC object.
        return waspSoapMessage.getXmlRpcMessage();
    }

    public Message convertSOAPMessage(WaspSOAPMessage soapMessage, boolean isInput, boolean needsBody) {
        Message xmlRpcMessage = getMessage(soapMessage);
        if (xmlRpcMessage != null) {
            return xmlRpcMessage;
        } else {
            MessageImpl message =
                    BCMessageFactory.createNewMessage(soapMessage.getXMLProtocol(),
                            (WaspMessageFactory) soapMessage.getMessageFactory(),
                            (InitializableWaspSoapMessageImpl) soapMessage);
            // The flags are set only on a newly created message; one returned above keeps its own.
            message.setInput(isInput);
            message.setNeedsBody(needsBody);

            return message;
        }
    }


    public WaspSOAPMessage convertMessage(Message soapMessage) {
        if (soapMessage == null) return null;
        // Message12Impl is a MessageImpl subclass, so SOAP 1.2 messages also pass this check.
        if (!(soapMessage instanceof MessageImpl)) return null;
        return ((MessageImpl)soapMessage).getSOAPMessage();
    }

    /**
     * The message has no SOAP message yet; one is attached when initInput or initOutput runs.
     */
    public Message createMessage(String protocol, WaspMessageFactory messageFactory, Connection connection) {
        return BCMessageFactory.createNewMessage(protocol, messageFactory, connection);
    }
}
