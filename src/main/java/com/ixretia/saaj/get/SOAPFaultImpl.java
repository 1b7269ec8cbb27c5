package com.ixretia.saaj.get;

import com.ixretia.saaj.get.common.GETConstants;
import com.ixretia.saaj.get.pools.SAAJNodePool;
import com.ixretia.saaj.soap.SOAPElementImpl;

import javax.xml.soap.Name;

public class SOAPFaultImpl extends com.ixretia.saaj.soap.SOAPFaultImpl {
		
	// return fault code name
	protected Name getFaultCodeName() {
		return GETConstants.FAULT_CODE;
	}
	
	// return fault string name
	protected Name getFaultStringName() {
		return GETConstants.FAULT_STRING;
	}
	
	// return fault actor name
	protected Name getFaultActorName() {
		return GETConstants.FAULT_ACTOR;
	}
	
	// return detail name
	protected Name getDetailName() {
		return GETConstants.DETAIL;
	}
		
	protected SOAPElementImpl newDetail() {
		// Detail has its own pool key, separate from the key used for plain elements in the fault.
		return (SOAPElementImpl)SAAJNodePool.getNode(105);		
	}
	
	// create new SOAPElementImpl that will be used as element in the fault
	protected SOAPElementImpl newElement() {
		return (SOAPElementImpl)SAAJNodePool.getNode(109);
	}	
	
}
