/*
 * Gathers the SOAP 1.2 element and attribute names, URIs and content types. Fault12Impl uses the
 * Code, Subcode, Value and Node names to find and build the nested parts of a fault. Every Name is
 * qualified by the SOAP 1.2 envelope namespace except XML_LANG.
 */
package com.ixretia.saaj.soap12.common;

import com.idoox.Namespaces;
import com.ixretia.saaj.soap.NameImpl;

import javax.xml.soap.Name;

import org.idoox.xmlrpc.Constants;

/**
 *  SOAP 1.2 constants.
 *
 */
public interface SOAP12Constants {

    public static final String ENVELOPE_NAMESPACE = Namespaces.SOAP12_ENV_NS;

    /**
     * Envelope is the only envelope-namespace name here with a fixed prefix, "e". All the others
     * leave the prefix null.
     */
    public static final Name ENVELOPE = new NameImpl("Envelope", "e", ENVELOPE_NAMESPACE);

    public static final Name BODY = new NameImpl("Body", null, ENVELOPE_NAMESPACE);
    public static final Name HEADER = new NameImpl("Header", null, ENVELOPE_NAMESPACE);

    /**
     * The constant is named ACTOR, but its local name is "role", the SOAP 1.2 attribute.
     */
    public static final Name ACTOR = new NameImpl("role", null, ENVELOPE_NAMESPACE);
    public static final Name MUST_UNDERSTAND = new NameImpl("mustUnderstand", null, ENVELOPE_NAMESPACE);

    public static final Name FAULT = new NameImpl("Fault", null, ENVELOPE_NAMESPACE);
    public static final Name DETAIL = new NameImpl("Detail", null, ENVELOPE_NAMESPACE);

    /**
     * A Code holds a Value and may hold one Subcode. Each Subcode again holds a Value and may hold
     * a further Subcode.
     */
    public static final Name FAULT_CODE = new NameImpl("Code", null, ENVELOPE_NAMESPACE);
    public static final Name FAULT_SUBCODE = new NameImpl("Subcode", null, ENVELOPE_NAMESPACE);
    public static final Name FAULT_CODE_VALUE = new NameImpl("Value", null, ENVELOPE_NAMESPACE);

    public static final Name FAULT_REASON = new NameImpl("Reason", null, ENVELOPE_NAMESPACE);
    public static final Name FAULT_REASON_TEXT = new NameImpl("Text", null, ENVELOPE_NAMESPACE);
    public static final Name FAULT_ROLE = new NameImpl("Role", null, ENVELOPE_NAMESPACE);
    public static final Name FAULT_NODE = new NameImpl("Node", null, ENVELOPE_NAMESPACE);

    public static final Name ENCODING_STYLE = new NameImpl("encodingStyle", null, ENVELOPE_NAMESPACE);

    public static final String ACTOR_NEXT_URI = Constants.URI_SOAP12_ACTOR_NEXT;
    public static final String ACTOR_ULTIMATE_RECEIVER_URI = "http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver";


    /**
     * xml:lang is bound to the fixed XML namespace, not the envelope namespace.
     */
    public static final Name XML_LANG = new NameImpl("lang", "xml", "http://www.w3.org/XML/1998/namespace");

    public static final String CONTENT_TYPE = "application/soap+xml";

    /**
     * The DIME content type has the same value as CONTENT_TYPE.
     */
    public static final String DIME_CONTENT_TYPE = "application/soap+xml";

}
