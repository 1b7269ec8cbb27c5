/*
 * Builds SOAP 1.1 messages, taking message objects from a shared pool and giving each one a
 * back-reference to this factory. The stream-based createMessage turns the input into a
 * MessageSource, either directly from an InputMessage or by first wrapping the raw stream with its
 * MIME headers. It then checks that the source's protocol matches getXMLProtocol before passing it
 * to createMessage(MessageSource), which initialises the message. Subclasses can change the target
 * protocol and the message supplier through the two protected hooks.
 */
package com.ixretia.saaj.soap;

import com.idoox.soap.VersionMismatchException;
import com.ixretia.saaj.soap.pools.InitializableWaspSoapMessagePool;
import com.ixretia.wasp.soap.MessageSourceInputMessage;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.idoox.transport.InputMessage;
import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.MessageSourceFactory;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;

public class WaspSOAPMessageFactoryImpl extends WaspMessageFactory {
    /**
     * One source factory per factory instance, reused by every stream-based createMessage call.
     */
    private MessageSourceFactory sourceFactory = MessageSourceFactory.newInstance();

    /**
     * @see org.ixretia.wasp.soap.WaspMessageFactory#createMessage(MessageSource)
     */
    public WaspSOAPMessage createMessage(MessageSource source) throws SOAPException, IOException {
        InitializableWaspSoapMessageImpl message = newWaspSOAPMessageImpl();
        // The factory is attached before init reads the source, so init already sees it.
        message.setMessageFactory(this);
        message.init(source);
        return message;
    }

    /**
     * @see org.ixretia.wasp.soap.WaspMessageFactory#createMessage()
     */
    public SOAPMessage createMessage() throws SOAPException {
        InitializableWaspSoapMessageImpl message = newWaspSOAPMessageImpl();
        message.setMessageFactory(this);
        return message;
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException
    {
    	// Transport messages are used as the source input directly, and the headers argument is
    	// ignored on this path.
    	if (in instanceof InputMessage) {
    	    InputMessage im = (InputMessage)in;
            
            MessageSource source = null;
            try {
                source = sourceFactory.getMessageSource(im, null);                
                // check compatibility
                if (!getXMLProtocol().equals(source.getXMLProtocol())) {
                    throw new VersionMismatchException();
                }
            }
            catch (Exception e) {
               // This catches every failure, including the version mismatch just thrown, and
               // surfaces it as a SOAPException.
               throw new SOAPException(e);
            } 
    	    // This call sits outside the try, so its own SOAPException or IOException propagates
    	    // unwrapped.
    	    return createMessage(source);
    	}
    	// have to use message source factory
    	else {
    	    MessageSource source = null;
            try {
                // Plain streams are paired with the caller's MIME headers so the source factory
                // can read both.
                MessageSourceInputMessage im = new MessageSourceInputMessage(headers, in);
               source = sourceFactory.getMessageSource(im, null); 
               // check compatibility
               if (!getXMLProtocol().equals(source.getXMLProtocol())) {
                   throw new VersionMismatchException();
               }
            }
            catch (Exception e) {
               throw new SOAPException(e);
            } 
            return createMessage(source);
    	}
    }

    /**
     * Returns default transport method.
     */
    public String getTransportMethod() {
        return "post";
    }

    /**
     * Overriding this changes where messages come from; by default they come from the pool.
     */
    protected InitializableWaspSoapMessageImpl newWaspSOAPMessageImpl() {
        return InitializableWaspSoapMessagePool.getInitializableWaspSoapMessage();
    }

    /**
     * Returns XML protocol version (soap11/soap12).
     */
    protected String getXMLProtocol() {
        // Compared against each parsed source's protocol, so a subclass returning another value
        // accepts only that protocol.
        return "soap11";
    }
}
