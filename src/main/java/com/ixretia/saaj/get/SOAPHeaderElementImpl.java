package com.ixretia.saaj.get;

import com.ixretia.saaj.get.pools.SAAJNodePool;
import com.ixretia.saaj.soap.SOAPElementImpl;

public class SOAPHeaderElementImpl extends com.ixretia.saaj.soap.SOAPHeaderElementImpl {
	
	// create new SOAPElementImpl that will be used as element in header
	protected SOAPElementImpl newElement() {
		// Pooled like the other element factories, using the same key.
		return (SOAPElementImpl)SAAJNodePool.getNode(109);
	}
}
