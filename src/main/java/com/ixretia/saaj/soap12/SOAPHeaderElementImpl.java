/*
 * Supplies SOAP 1.2 attribute names, role URIs, pooled element creation and mustUnderstand
 * literals to the generic header element.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap12.common.SOAP12Constants;
import com.ixretia.saaj.soap12.pools.SAAJNodePool;

import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Name;

import org.idoox.xmlrpc.Constants;

public class SOAPHeaderElementImpl extends com.ixretia.saaj.soap.SOAPHeaderElementImpl {

	protected Name getMUName() {
		return SOAP12Constants.MUST_UNDERSTAND;
	}
	
	protected Name getActorName() {
		return SOAP12Constants.ACTOR;
	}

	protected Name getEncodingStyleName() {
		return SOAP12Constants.ENCODING_STYLE;
	}

	protected SOAPElementImpl newElement() {
		return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_ELEMENT);
	}

	protected String getActorNextURI() {
		return SOAP12Constants.ACTOR_NEXT_URI;
	}

	protected String getDefaultActor() {
		return SOAP12Constants.ACTOR_ULTIMATE_RECEIVER_URI;
	}

	/**
	 * Writes mustUnderstand in the literal forms "true" and "false" rather than "1" and "0".
	 */
	protected String getMustUnderstandTrue() {
		return "true";
	}

	protected String getMustUnderstandFalse() {
		return "false";
	}
	
 
	/**
	 * Accepts only the four lexical boolean forms "0", "1", "true" and "false". Any other value,
	 * null included, raises a SOAPFaultException with the 1.2 Sender code, so the bad header is
	 * reported as the sender's error.
	 */
	protected void checkMUValue(String muValue) {
		if("0".equals(muValue) || "1".equals(muValue) || "true".equals(muValue) || "false".equals(muValue)) {
			return;
		}
		throw new SOAPFaultException(Constants.SENDER_FAULT_CODE_12, 
									  "'mustUnderstand' attribute of SOAP header block cannot have value:" + muValue,
									  null,
									  null);
	}
	
}
