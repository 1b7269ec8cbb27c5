package com.ixretia.saaj.get;

import com.ixretia.saaj.soap.SOAPElementImpl;

public class SOAPBodyElementImpl extends com.ixretia.saaj.soap.SOAPBodyElementImpl {

	// create new SOAPElementImpl that will be used as element in the body
	protected SOAPElementImpl newElement() {
		// Unlike its siblings, this defers to the inherited factory instead of the node pool.
		return super.newElement();
	}	
}
