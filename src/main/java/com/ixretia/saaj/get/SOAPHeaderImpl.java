package com.ixretia.saaj.get;

import com.ixretia.saaj.get.pools.SAAJNodePool;
import com.ixretia.saaj.soap.SOAPElementImpl;

public class SOAPHeaderImpl extends com.ixretia.saaj.soap.SOAPHeaderImpl {

	// create new SOAPElementImpl that will be used as header element
	protected SOAPElementImpl newHeaderElement() {		
		// Header entries and elements nested inside them come from different pool keys.
		return (SOAPElementImpl)SAAJNodePool.getNode(108);		
	}		
	
	// create new SOAPElementImpl that will be used as element in header
	protected SOAPElementImpl newElement() {		
		return (SOAPElementImpl)SAAJNodePool.getNode(109);		
	}		
}
