package com.ixretia.saaj.get;

import com.ixretia.saaj.get.pools.SAAJNodePool;
import com.ixretia.saaj.soap.SOAPElementImpl;

public class DetailEntryImpl extends com.ixretia.saaj.soap.DetailEntryImpl {
	    
	// create new SOAPElementImpl that will be used as element in details
	protected SOAPElementImpl newElement() {
		// Taken from the shared node pool rather than constructed; the cast relies on what the
		// pool holds for this key.
		return (SOAPElementImpl)SAAJNodePool.getNode(109);
	}		
}
