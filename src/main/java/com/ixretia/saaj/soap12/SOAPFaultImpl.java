/*
 * Adapts the generic SOAP fault element to SOAP 1.2. It supplies 1.2 element names and pooled node
 * instances, and it rewrites code and reason handling for the nested 1.2 layout. A fault code is
 * written as a Code element holding a Value child, with an optional Subcode. A reason is written
 * as a Reason element holding a Text child tagged with xml:lang. The getters read back the same
 * nested children, so the setters and getters must keep using matching child names.
 */
package com.ixretia.saaj.soap12;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap12.common.SOAP12Constants;
import com.ixretia.saaj.soap12.pools.SAAJNodePool;
import com.ixretia.wasp.soap.util.SAAJUtils;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.idoox.xmlrpc.Constants;

public class SOAPFaultImpl extends com.ixretia.saaj.soap.SOAPFaultImpl {

	protected Name getFaultCodeName() {
		return SOAP12Constants.FAULT_CODE;
	}

	protected Name getFaultStringName() {
		return SOAP12Constants.FAULT_REASON;
	}

	protected Name getFaultActorName() {
		return SOAP12Constants.FAULT_ROLE;
	}

	protected Name getDetailName() {
		return SOAP12Constants.DETAIL;
	}

	/**
	 * Detail and plain child nodes come from the shared SOAP 1.2 node pool rather than being
	 * constructed directly.
	 */
	protected SOAPElementImpl newDetail() {
		return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.DETAIL);
	}

	protected Name getEncodingStyleName() {
		return SOAP12Constants.ENCODING_STYLE;
	}

	protected SOAPElementImpl newElement() {
		return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_ELEMENT);
	}
	

	/**
	 * Resolves the string to a QName against the existing code element, or against the fault
	 * itself when there is none, so that a prefix in the input is looked up in an element's
	 * namespace scope.
	 */
	public void setFaultCode(String faultCode) throws SOAPException {
		SOAPElement faultCodeElement = getFaultCodeElement();
		if(faultCodeElement == null) {
			faultCodeElement = this;
		}
		QName code = SAAJUtils.stringToQName(faultCodeElement, faultCode);
		
		String subcode = null;
		// SOAP 1.1 codes are mapped to their 1.2 equivalents: Server becomes Receiver and Client
		// becomes Sender.
		if (Constants.MUST_UNDERSTAND_FAULT_CODE.equals(code)) {
			code = Constants.MUST_UNDERSTAND_FAULT_CODE_12;
		} else if (Constants.VERSION_MISMATCH_FAULT_CODE.equals(code)) {
			code = Constants.VERSION_MISMATCH_FAULT_CODE_12;
		} else if (Constants.SERVER_FAULT_CODE.equals(code)) {
			code = Constants.RECEIVER_FAULT_CODE_12;
		} else if (Constants.CLIENT_FAULT_CODE.equals(code)) {
			code = Constants.SENDER_FAULT_CODE_12;
		} else if (!Constants.MUST_UNDERSTAND_FAULT_CODE_12.equals(code) &&
				   !Constants.VERSION_MISMATCH_FAULT_CODE_12.equals(code) &&
				   !Constants.RECEIVER_FAULT_CODE_12.equals(code) &&
				   !Constants.SENDER_FAULT_CODE_12.equals(code) &&
				   !Constants.DATA_ENCODING_UNKNOWN_FAULT_CODE_12.equals(code)) {
			// Any code that is neither a known 1.1 code nor a 1.2 code becomes Receiver, and the
			// raw input string is kept as a subcode; for example, input "app:Quota" yields a
			// Receiver value plus a Subcode whose value is "app:Quota".
			code = Constants.RECEIVER_FAULT_CODE_12;
			subcode = faultCode;
		}
		// An existing Code element is emptied rather than added again, so repeated calls leave a
		// single Code child.
		SOAPElement faultCodeEl = SAAJUtils.getChildElement(this, SOAP12Constants.FAULT_CODE);
		if(faultCodeEl == null) {
			faultCodeEl = addChildElement(SOAP12Constants.FAULT_CODE);
		} else {
			SAAJUtils.removeAllChildren(faultCodeEl);
		}
		// The value is written as prefix plus colon plus local part, using the prefix bound to the
		// 1.2 code's namespace on the Code element.
		setCodeValue(faultCodeEl, ((SOAPElementImpl) faultCodeEl).getPrefixForNamespace(code.getNamespaceURI())
				+ ":" + code.getLocalPart());
		if(subcode != null) {
			// The subcode goes inside Code, after Value, and holds the caller's unmodified string.
			SOAPElement subCodeEl = faultCodeEl.addChildElement(SOAP12Constants.FAULT_SUBCODE);
			setCodeValue(subCodeEl, subcode);
		}		
	}

	/**
	 * Reuses or creates the Value child and clears it before adding text, so Value ends up holding
	 * exactly one text node.
	 */
	private void setCodeValue(SOAPElement faultCodeEl, String faultCode) throws SOAPException {
		SOAPElement valueEl = SAAJUtils.getChildElement(faultCodeEl, SOAP12Constants.FAULT_CODE_VALUE);
		if(valueEl == null) {
			valueEl = faultCodeEl.addChildElement(SOAP12Constants.FAULT_CODE_VALUE);
		} else {
			SAAJUtils.removeAllChildren(valueEl);
		}
		valueEl.addTextNode(faultCode);
	}

	/**
	 * Returns null when there is no Code element; otherwise returns the raw prefixed text of
	 * Value, not the mapped QName.
	 */
	public String getFaultCode() {
		SOAPElement faultCodeEl = SAAJUtils.getChildElement(this, SOAP12Constants.FAULT_CODE);
		if(faultCodeEl == null) {
			return null;
		}
		SOAPElement value = SAAJUtils.getChildElement(faultCodeEl, SOAP12Constants.FAULT_CODE_VALUE);
		return SAAJUtils.getElementContent(value);
	}
	
	/**
	 * Each call clears Reason and adds one Text child, so earlier reason texts are discarded; the
	 * language is always set to "en".
	 */
	public void setFaultString(String faultString) throws SOAPException {
		SOAPElement faultStringEl = SAAJUtils.getChildElement(this, SOAP12Constants.FAULT_REASON);
		if(faultStringEl == null) {
			faultStringEl = addChildElement(SOAP12Constants.FAULT_REASON);
		} else {
			SAAJUtils.removeAllChildren(faultStringEl);
		}
		SOAPElement text = faultStringEl.addChildElement(SOAP12Constants.FAULT_REASON_TEXT);
		text.addTextNode(faultString);
		text.addAttribute(SOAP12Constants.XML_LANG, "en");
	}

	public String getFaultString() {
		SOAPElement faultStringEl = SAAJUtils.getChildElement(this, getFaultStringName());
		if(faultStringEl == null) {
			return null;
		}
		SOAPElement text = SAAJUtils.getChildElement(faultStringEl, SOAP12Constants.FAULT_REASON_TEXT);
		return SAAJUtils.getElementContent(text);
	}

    /**
     * Parses the Value text as a QName, resolving its prefix from the namespace scope of the Value
     * element; returns null when Value is absent.
     */
    public QName getFaultCodeQName() {
        SOAPElement faultCodeEl = SAAJUtils.getChildElement(this, SOAP12Constants.FAULT_CODE);
        SOAPElement value = SAAJUtils.getChildElement(faultCodeEl, SOAP12Constants.FAULT_CODE_VALUE);
        if(value == null) {
            return null;
        }
        return SAAJUtils.stringToQName(value, value.getValue());
    }


}
