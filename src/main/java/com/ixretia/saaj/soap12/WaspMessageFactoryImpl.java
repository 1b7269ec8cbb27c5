/*
 * Makes the generic message factory produce SOAP 1.2 messages: new message objects come from the
 * SOAP 1.2 message pool, and the protocol is reported as soap12.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;
import com.ixretia.saaj.soap.WaspSOAPMessageFactoryImpl;
import com.ixretia.saaj.soap12.pools.WaspSOAPMessagePool;

public class WaspMessageFactoryImpl extends WaspSOAPMessageFactoryImpl {

    protected InitializableWaspSoapMessageImpl newWaspSOAPMessageImpl() {
        return WaspSOAPMessagePool.getWaspSOAPMessage();
    }

    protected String getXMLProtocol() {
        return "soap12";
    }
}
