package com.ixretia.saaj.get;

import com.idoox.soap.ProtocolHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.soap.MessageSource;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * Factory class to create SOAP Message
 */
public class GETProtocolHandler extends ProtocolHandler {
	
	/**
	 * One factory per handler. Every createMessage and getTransportMethod call delegates to it, so
	 * the handler keeps no message state of its own.
	 */
	private WaspMessageFactoryImpl factory;				
	
	public GETProtocolHandler() {
		this.factory = new WaspMessageFactoryImpl();		
	}
	
	/**
	 * Creates an empty SOAP message without headers nor entries. 
	 * @return empty SOAP Message
	 */
	public SOAPMessage createMessage() throws SOAPException {
		return factory.createMessage();
	}

	/**
	 * Internalizes the contents of the input stream into a new
	 * SOAPMessage object and returns the SOAPMessage object.
	 *
	 * @param headers  The MIME headers for the input stream
	 * @param in	   The input stream
	 * @return The internalized <code>SOAPMessage</code> object
	 * @exception IOException If a problem occurs in the methods 
	 * 		  	    for reading from the input stream 
	 */
	public SOAPMessage createMessage(MimeHeaders headers, InputStream in) 
		throws IOException, SOAPException {
			return factory.createMessage(headers, in);
	}
	
	/*
	 * Returns GET transport name methods. 
	 */
	public String getTransportMethod() {		
		// Returns the factory's transport name "get", which is a different string from the
		// "httpget" XML protocol below.
		return factory.getTransportMethod();		
	}	

	/**
	 * Internalizes the contents of the <code>MessageSource</code> object into a new
	 * <code>WaspSOAPMessage</code> object and returns it.
	 *
	 * @param message The <code>MessageSource</code>object to be converted
	 * @return The internalized <code>WaspSOAPMessage</code> object
	 */	
	public WaspSOAPMessage createMessage(MessageSource message) throws SOAPException, IOException {
		return factory.createMessage(message);
	}

	/**
	 * @see org.ixretia.wasp.soap.WaspSOAPMessage#getXMLProtocol()
	 */	
	protected String getXMLProtocol() {		
		// Same value that WaspMessageFactoryImpl and WaspSOAPMessageImpl return.
		return "httpget";
	}


	
}
