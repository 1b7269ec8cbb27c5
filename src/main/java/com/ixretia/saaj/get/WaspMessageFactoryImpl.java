package com.ixretia.saaj.get;

import com.ixretia.saaj.get.pools.WaspSOAPMessagePool;
import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;
import com.ixretia.saaj.soap.WaspSOAPMessageFactoryImpl;

public class WaspMessageFactoryImpl extends WaspSOAPMessageFactoryImpl {					
	
	/*
	 * Returns GET transport name methods. 
	 */
	public String getTransportMethod() {		
		// Transport name "get" is separate from the "httpget" protocol string below.
		return "get";
	}

	// method returns new instance of WaspSOAPMessageImpl - it is overrided to 
	// return the instance of custum WaspSOAPMessageImpl
	protected InitializableWaspSoapMessageImpl newWaspSOAPMessageImpl() {
		// Messages come from WaspSOAPMessagePool rather than from a constructor.
		return WaspSOAPMessagePool.getWaspSOAPMessage();
	}		
	
	/*
	 * @see org.ixretia.wasp.soap.WaspSOAPMessage#getXMLProtocol()
	 */
	protected String getXMLProtocol() {		
		return "httpget";
	}
}
