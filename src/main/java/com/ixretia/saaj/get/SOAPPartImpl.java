/*
 * Supplies the inherited SOAP part with the GET envelope and body names and an envelope node from
 * SAAJNodePool, and disables SOAPAction: reading it always yields null and setting it does
 * nothing.
 */
package com.ixretia.saaj.get;

import com.ixretia.saaj.get.common.GETConstants;
import com.ixretia.saaj.get.pools.SAAJNodePool;
import com.ixretia.saaj.soap.SOAPElementImpl;

import java.io.IOException;

import javax.xml.soap.Name;

public class SOAPPartImpl extends com.ixretia.saaj.soap.SOAPPartImpl {

	public final static String ACTION_PARAMETER ="action";
	public final static String CONTENT_TYPE ="Content-Type";

	protected Name getEnvelopeName() {
		return GETConstants.ENVELOPE;
	}
	
	protected SOAPElementImpl newEnvelope() {
		return (SOAPElementImpl)SAAJNodePool.getNode(102);
	}

	public Name getBodyName() {			
		return GETConstants.BODY;
	}
		
	public String getSOAPAction() throws IOException {
		return null;
	}
	
	/**
	 * Both arguments are discarded, so a later getSOAPAction still returns null.
	 */
	public void setSOAPAction(String soapAction, String attachmentType) throws IOException {
	}
		
}
