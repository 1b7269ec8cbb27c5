/*
 * Represents a message sent over HTTP GET, where no XML goes on the wire: writeTo turns the body's
 * child elements into a URL built from the operation location and encoding held in the message
 * attributes. serialize collects each part's local name and URL-encoded text in body order, then
 * either appends them as a query string or substitutes them into parenthesised placeholders in the
 * location. Attachments, parts with element children and null values are rejected, and no
 * SOAPAction is kept.
 */
package com.ixretia.saaj.get;

import com.idoox.transport.util.URLEncoder;
import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.Text;

import org.ixretia.wasp.soap.URLSerializationException;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;

public class WaspSOAPMessageImpl extends InitializableWaspSoapMessageImpl {
		
	public WaspSOAPMessageImpl() {		
	}

	public String getXMLProtocol() {
		return "httpget";
	}
	
	/* (non-Jsdoc)
	 * @see org.ixretia.wasp.soap.WaspInternalSOAPMessage#writeTo(java.io.OutputStream)
	 */
	public void writeTo(OutputStream out) throws SOAPException, IOException {		
		// Only the body can be put into a URL, so any attachment fails the write before anything
		// reaches the stream.
		if (countAttachments() > 0) {
				throw new SOAPException("Get message doesn't support requests with attachments.");
		}
						
		Map messageAttributes = getAttributes();
		String operationLocation = (String)messageAttributes.get("get.operationLocation");
		QName operationEncoding = (QName)messageAttributes.get("get.operationEncoding");
		
		// Both attributes must be set before writing; RemoteException is an IOException, so it
		// leaves through the declared throws clause.
		if (operationLocation == null || operationEncoding == null) {
				throw new RemoteException("Unspecified operationLocation or operation encoding. " +
						"You are probably making JAXM invocation using GET protocol. This is not allowed!");
		}
			
		try {
				String ret = serialize(operationLocation, operationEncoding);
				out.write(ret.getBytes());								
		} catch (URLSerializationException use) {
				throw new SOAPException("Can't serialize GET message.", use);
		}

	}
	
	private String serialize(String location, QName encoding) throws URLSerializationException {
			StringBuffer ret = new StringBuffer();
			
			// nameToText maps local name to encoded value and order keeps body order, which a
			// HashMap does not; a repeated local name is listed twice in order but keeps only its
			// last value.
			Map nameToText = new HashMap();
			List order = new ArrayList();
			
			SOAPBody body = null;
			
			try {
				body = getSOAPPart().getEnvelope().getBody();
			} catch (SOAPException soe) {								 
				throw new URLSerializationException("Can't get body on serialized message", soe);
			}
			
			Iterator bodyChildren = body.getChildElements();
			
			while (bodyChildren.hasNext()) {
				 javax.xml.soap.Node child = (javax.xml.soap.Node)bodyChildren.next();				
				 // Text nodes among the body's children, such as whitespace, carry no part and are
				 // skipped.
				 if (child instanceof Text) {
				 		continue;
				 }				 				 
				 
				 Name name = ((SOAPElement)child).getElementName();			 	 
			 
				 Iterator childElements = ((SOAPElement)child).getChildElements();
			 
				 while (childElements.hasNext()) {			 	
				 	if (childElements.next() instanceof SOAPElement) 				 					 				 		 
						throw new URLSerializationException("Can't serialize complex type in GET binding! "+									
																						"Part name: "+ name);
				 }														 								 						 								 						 
			 
				 order.add(name.getLocalName());
				 String text = child.getValue();
				 if (text == null) 
				 		throw new URLSerializationException(
								"Can't serialize null value! Part name: "+ name);
				 nameToText.put(name.getLocalName(), URLEncoder.encode(text));							 
			}
									
			if (encoding.equals(WaspInternalSOAPMessage.URL_ENCODED)) {								
				ret.append(location);
				boolean first = true;
				Iterator orderIter = order.iterator();
				while (orderIter.hasNext()) {
					String name = (String)orderIter.next();
					if (first) {
						first = false;
						ret.append('?');
					} else {
						ret.append('&');						
					}					
					ret.append(name);
					ret.append('=');
					ret.append(nameToText.get(name));
				}				
			} else if (encoding.equals(WaspInternalSOAPMessage.URL_REPLACEMENT)) {				
				// Example: /op/(a)/(b) with a=1, b=2: pos=4 copies /op/, last=6, appends 1; pos=8
				// copies /, last=10, appends 2; pos=-1 ends the loop, giving /op/1/2.
				int pos = location.indexOf('(');				
				
				// index of the last closing parenthesis; text is copied from last+1
				int last = -1; 				
				
				while (pos != -1) {
					ret.append(location.substring(last+1, pos));					
					
					last = location.indexOf(')', pos);
					
					if (last == -1) {
						throw new URLSerializationException("Invaid location format: "+ location);
					}
					
					String name = location.substring(pos+1, last); 					
					if(!nameToText.containsKey(name)) {
						throw new URLSerializationException("Location; "+ location +
								" doesnt contain part: "+ name);
					}
									
					ret.append(nameToText.get(name));
					
					pos = location.indexOf('(', last);
				}
		   																		
				// Copies the tail after the last ')', or the whole location when it has no
				// placeholder, since last is still -1.
				ret.append(location.substring(last+1, location.length()));																					
			}
			
			return ret.toString();
	}
	
	/**
	 * Creates new SOAPPart.
	 */
	protected com.ixretia.saaj.soap.SOAPPartImpl newSOAPPart() {
		return new SOAPPartImpl();				
	}

	/**
	 * The action is never stored, so this always returns null.
	 */
	public String getSOAPAction() {
		return null;
	}
	
	public void setSOAPAction(String soapAction) {
	}
	
	
	protected void setDefaultSOAPAction()  {
		// SOAPAction is not supported on GET
	}
	
			
}
