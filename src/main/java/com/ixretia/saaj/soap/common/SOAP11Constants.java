/*
 * Shared names and strings for SOAP 1.1 messages. Envelope-level names use the SOAP 1.1 envelope
 * namespace, while the fault children use an empty one. Only Envelope gets a fixed prefix, "e";
 * the others pass null.
 */
package com.ixretia.saaj.soap.common;

import com.ixretia.saaj.soap.NameImpl;

import javax.xml.soap.Name;

public interface SOAP11Constants {
    String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    Name ENVELOPE = new NameImpl("Envelope", "e", ENVELOPE_NAMESPACE);
    Name BODY = new NameImpl("Body", null, ENVELOPE_NAMESPACE);
    Name HEADER = new NameImpl("Header", null, ENVELOPE_NAMESPACE);
    Name ACTOR = new NameImpl("actor", null, ENVELOPE_NAMESPACE);
    Name MUST_UNDERSTAND = new NameImpl("mustUnderstand", null, ENVELOPE_NAMESPACE);
    Name FAULT = new NameImpl("Fault", null, ENVELOPE_NAMESPACE);
    Name DETAIL = new NameImpl("detail", null, "");
    Name FAULT_CODE = new NameImpl("faultcode", null, "");
    Name FAULT_STRING = new NameImpl("faultstring", null, "");
    Name FAULT_ACTOR = new NameImpl("faultactor", null, "");
    Name ENCODING_STYLE = new NameImpl("encodingStyle", null, ENVELOPE_NAMESPACE);

    String CONTENT_TYPE = "text/xml";
    /**
     * Reuses the envelope namespace string, not a MIME type.
     */
    String DIME_CONTENT_TYPE = ENVELOPE_NAMESPACE;
}
