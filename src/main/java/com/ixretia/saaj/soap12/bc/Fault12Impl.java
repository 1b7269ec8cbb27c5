/*
 * Adapts the generic fault wrapper to the SOAP 1.2 fault layout. In that layout the code is a Code
 * element holding a Value and an optional chain of nested Subcode elements, and an optional Node
 * element names the faulting node. setFaultCode converts SOAP 1.1 codes to their SOAP 1.2
 * equivalents. It turns any unrecognised code into a Receiver code and stores the original as the
 * single subcode, using clearFaultSubcodes and addFaultSubcode. Every mutator throws
 * IllegalStateException once detailTokenWriter is set, so codes, subcodes and the node must all be
 * set before the detail token writer is requested.
 */
package com.ixretia.saaj.soap12.bc;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap.SOAPFaultImpl;
import com.ixretia.saaj.soap.bc.FaultImpl;
import com.ixretia.saaj.soap.util.ReleaseListener;
import com.ixretia.saaj.soap12.common.SOAP12Constants;
import com.ixretia.wasp.soap.util.SAAJUtils;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.xmlrpc.Constants;

/**
 * SOAP 1.2 specialization of the {@link com.ixretia.saaj.soap.bc.FaultImpl} class.
 *
 */
public class Fault12Impl extends FaultImpl {

    public Fault12Impl(ReleaseListener releaseListener, SOAPFaultImpl saajFault, boolean supportOldPassingSemantic) {
        super(releaseListener, saajFault, supportOldPassingSemantic);
    }

    public void setFaultCode(QName faultCode) {
        // Setters are refused once detailTokenWriter is non-null, because writing of the detail
        // has already begun by then.
        if (detailTokenWriter != null)
            throw new IllegalStateException("setFaultCode must be called before getDetailTokenWriter");
        QName code = faultCode;
        QName subCode = null;

        // SOAP 1.1 codes are mapped to their SOAP 1.2 counterparts; unknown codes become a Receiver subcode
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

                code = Constants.RECEIVER_FAULT_CODE_12;
                subCode = faultCode;
        }
        super.setFaultCode(code);
        // Subcodes are replaced only for an unrecognised code. Mapping a known code leaves any
        // existing Subcode chain untouched.
        if (subCode != null) {
            clearFaultSubcodes();
            addFaultSubcode(subCode);
        }
    }

    /**
     * Reads the Subcode chain by walking one nesting level at a time, from Code to Subcode to the
     * next Subcode, and so on. It collects each level's Value as a QName in order from outermost
     * to innermost. If the fault has no Code element, the superclass result is returned instead.
     */
    public List getFaultSubcodes() {
        SOAPFault fault = (SOAPFault) getSOAPElement();
        SOAPElement codeEl = SAAJUtils.getChildElement(fault, SOAP12Constants.FAULT_CODE);
        if (codeEl == null)
            return super.getFaultSubcodes();
        List result = new LinkedList();
        while (true) {
            SOAPElement subCodeEl = SAAJUtils.getChildElement(codeEl, SOAP12Constants.FAULT_SUBCODE);
            if (subCodeEl == null)
                break;
            SOAPElement value = SAAJUtils.getChildElement(subCodeEl, SOAP12Constants.FAULT_CODE_VALUE);
            if (value == null)
                throw new RuntimeException("Subcode " + subCodeEl.getElementName() + " has no value!");
            String qName = SAAJUtils.getElementContent(value);
            // The text is trimmed before conversion, and its prefix is resolved against the
            // namespaces in scope at the Value element.
            result.add(SAAJUtils.stringToQName(value, qName.trim()));
            // Moving down into the subcode just read makes the next pass look for the Subcode
            // nested inside it.
            codeEl = subCodeEl;
        }
        return result;
    }

    /**
     * Appends the subcode as the innermost level of the chain. It creates a Code element first if
     * the fault has none.
     */
    public void addFaultSubcode(QName subcode) {
        if (detailTokenWriter != null)
            throw new IllegalStateException("setFaultSubcodes must be called before getDetailTokenWriter");

        SOAPFault fault = (SOAPFault) getSOAPElement();

        SOAPElement codeEl = SAAJUtils.getChildElement(fault, SOAP12Constants.FAULT_CODE);
        if (codeEl == null) {
            try {
                codeEl = fault.addChildElement(SOAP12Constants.FAULT_CODE);
            } catch (SOAPException se) {
                throw new RuntimeWrappedException(se);
            }
        }

        // This walks to the deepest existing Subcode so the new one nests below it rather than
        // becoming a sibling.
        while (true) {
            SOAPElement subCodeEl = SAAJUtils.getChildElement(codeEl, SOAP12Constants.FAULT_SUBCODE);
            if (subCodeEl == null)
                break;
            codeEl = subCodeEl;
        }

        try {
            SOAPElement subCodeEl = codeEl.addChildElement(SOAP12Constants.FAULT_SUBCODE);
            SOAPElementImpl value = (SOAPElementImpl) subCodeEl.addChildElement(SOAP12Constants.FAULT_CODE_VALUE);
            // The Value text is written as prefix:localPart, with the prefix taken from the
            // namespace bindings visible at the new Value element.
            String prefix = value.getPrefixForNamespace(subcode.getNamespaceURI());
            value.addTextNode(prefix + ":" + subcode.getLocalPart());
        } catch (SOAPException se) {
            throw new RuntimeWrappedException(se);
        }
    }

    /**
     * Removes every subcode. Because deeper Subcode elements are descendants of the first one,
     * detaching that first element drops the whole chain. If no Code element exists, an empty one
     * is created and nothing else is done.
     */
    public void clearFaultSubcodes() {
        if (detailTokenWriter != null)
            throw new IllegalStateException("setFaultSubcodes must be called before getDetailTokenWriter");

        SOAPFault fault = (SOAPFault) getSOAPElement();

        SOAPElement codeEl = SAAJUtils.getChildElement(fault, SOAP12Constants.FAULT_CODE);
        if (codeEl == null) {
            try {
                codeEl = fault.addChildElement(SOAP12Constants.FAULT_CODE);
                return;
            } catch (SOAPException se) {
                throw new RuntimeWrappedException(se);
            }
        }

        SOAPElement subCodeEl = SAAJUtils.getChildElement(codeEl, SOAP12Constants.FAULT_SUBCODE);
        if (subCodeEl == null)
            return;
        // The node is detached before being recycled, so the fault no longer refers to it.
        subCodeEl.detachNode();
        subCodeEl.recycleNode();
    }

    /**
     * Returns the text content of the fault's Node child element.
     */
    public String getFaultNode() {
        SOAPElement nodeEl = SAAJUtils.getChildElement(getSOAPElement(), SOAP12Constants.FAULT_NODE);
        return SAAJUtils.getElementContent(nodeEl);
    }

    /**
     * Creates the Node element if it is absent. All of its existing children are then removed, so
     * repeated calls replace the value rather than append to it.
     */
    public void setFaultNode(String node) {
        if (detailTokenWriter != null)
            throw new IllegalStateException("setFaultNode must be called before getDetailTokenWriter");

        SOAPElement nodeEl = SAAJUtils.getChildElement(getSOAPElement(), SOAP12Constants.FAULT_NODE);
        try {
            if (nodeEl == null) {
                nodeEl = getSOAPElement().addChildElement(SOAP12Constants.FAULT_NODE);
            }
            SAAJUtils.removeAllChildren(nodeEl);
            nodeEl.addTextNode(node);
        } catch (SOAPException se) {
            throw new RuntimeWrappedException(se);
        }
    }

}
