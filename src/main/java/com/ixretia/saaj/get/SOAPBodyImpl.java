/*
 * Gives the inherited body logic the GET binding's fault name from GETConstants, and draws new
 * fault and child elements from SAAJNodePool by numeric key instead of constructing them.
 */
package com.ixretia.saaj.get;

import com.ixretia.saaj.get.common.GETConstants;
import com.ixretia.saaj.get.pools.SAAJNodePool;
import com.ixretia.saaj.soap.SOAPElementImpl;

import javax.xml.soap.Name;

public class SOAPBodyImpl extends com.ixretia.saaj.soap.SOAPBodyImpl {
		
	protected Name getFaultName() {				
		return GETConstants.FAULT;
	}

	protected SOAPElementImpl newFault() {				
		return (SOAPElementImpl)SAAJNodePool.getNode(104);
	}

	// create new SOAPElementImpl that will be used as element in body
	protected SOAPElementImpl newElement() {		
		return (SOAPElementImpl)SAAJNodePool.getNode(109);
	}

}
