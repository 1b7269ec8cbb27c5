package com.ixretia.saaj.get;

import com.ixretia.saaj.get.common.GETConstants;
import com.ixretia.saaj.get.pools.SAAJNodePool;
import com.ixretia.saaj.soap.SOAPElementImpl;

import javax.xml.soap.Name;

public class DetailImpl extends com.ixretia.saaj.soap.DetailImpl {
	
	// create new SOAPElementImpl that will be used as detail's element
	protected SOAPElementImpl newElement() {
		// Same pool key as the other newElement overrides in this package.
		return (SOAPElementImpl)SAAJNodePool.getNode(109);
	}		
	
	// return detail name
	protected Name getDetailName() {
		// Detail name comes from GETConstants, the same constant SOAPFaultImpl uses.
		return GETConstants.DETAIL;
	}				
}
