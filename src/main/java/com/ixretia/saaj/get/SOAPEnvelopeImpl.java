/*
 * Tells the inherited envelope logic which header and body names the GET binding uses, taken from
 * GETConstants, and hands it nodes from SAAJNodePool for the body, the header and plain child
 * elements, each fetched under its own numeric key.
 */
package com.ixretia.saaj.get;

import com.ixretia.saaj.get.common.GETConstants;
import com.ixretia.saaj.get.pools.SAAJNodePool;
import com.ixretia.saaj.soap.SOAPElementImpl;

import javax.xml.soap.Name;

public class SOAPEnvelopeImpl extends com.ixretia.saaj.soap.SOAPEnvelopeImpl {
					
	protected Name getHeaderName() {
		return GETConstants.HEADER;
	}

	protected Name getBodyName() {
		return GETConstants.BODY;
	}
			
	protected SOAPElementImpl newBody() {
		return (SOAPElementImpl)SAAJNodePool.getNode(103);
	}
	
	protected SOAPElementImpl newHeader() {
		return (SOAPElementImpl)SAAJNodePool.getNode(107);
	}

	// create new SOAPElementImpl that will be used as element in envelope
	protected SOAPElementImpl newElement() {
		return (SOAPElementImpl)SAAJNodePool.getNode(109);
	}
}
