package com.ixretia.saaj.soap.bc;

import com.idoox.xml.EscapingUTF8TokenWriter;
import com.ixretia.saaj.soap.DetailImpl;
import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap.SOAPFaultImpl;
import com.ixretia.saaj.soap.util.ReleaseListener;
import com.ixretia.wasp.soap.util.SAAJUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.xml.ElementFinalizingTokenizerWrapper;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.idoox.xml.XMLWriterReader;
import org.idoox.xmlrpc.Fault;

/**
 * Fault representation backed by a SOAP fault element.
 */
public class FaultImpl extends SOAPElementMessagePart implements Fault {

    /**
     * One shared list, returned as is by every instance.
     */
    private static final List EMPTY_LIST = new ArrayList(0);

    /**
     * our write-only tokenizer for detail element
     */
    protected TokenWriter detailTokenWriter;

    /**
     * true if this fault is output
     */
    boolean output;
    
    /**
     * detail tokenizer
     */
    protected Tokenizer detailTokenizer;

    /**
     * Creates new fault representation
     * @param listener release listener
     * @param fault element to be used as holder
     * @param output is output flag
     */
    public FaultImpl(ReleaseListener listener, SOAPFaultImpl fault, boolean output) {
        super(listener);
        setSOAPElement(fault);
        this.output = output;
    }

    /**
     * Gets fault code
     * @return fault code
     */
    public QName getFaultCode() {
        SOAPFaultImpl faultElement = (SOAPFaultImpl)getSOAPElement();
        return SAAJUtils.stringToQName(faultElement.getFaultCodeElement(), faultElement.getFaultCode());
    }

    /**
     * Sets fault code. Prefix is choosen to bind qname's namespace
     * and if this namespace is missing it's guess one. If given name
     * is not qualified it's used as it is.
     * @param faultCode fault code name to set
     */
    public void setFaultCode(QName faultCode) {
        // Fault code, string and actor can be changed only until getDetailTokenWriter has run.
        if (detailTokenWriter != null) {
            throw new IllegalStateException("setFaultCode must be called before getDetailTokenWriter");
        }
        try {
            SOAPFaultImpl element = (SOAPFaultImpl)getSOAPElement();
            String ns = faultCode.getNamespaceURI();
            String prefix = null;
            // A null namespace is handled the same as no namespace.
            if (ns == null) ns = "";

            if (ns.length() != 0) {
                // Walks from the fault element up through its ancestors, so the nearest existing
                // binding of the namespace wins.
                for (SOAPElementImpl elm = element; elm != null; elm = (SOAPElementImpl)elm.getParentElement()) {
                    Map prefixMap = elm.getPrefixMap();
                    prefix = getPrefixForNamespace(prefixMap, ns, prefix);
                    if (prefix != null) break;
                }

                // When no binding is found, a fresh prefix is declared on the fault element
                // itself, e.g. "f0", giving "f0:Server".
                if (prefix == null) {
                    prefix = getNewPrefix(element);
                    element.addNamespaceDeclaration(prefix, ns);
                    prefix = prefix + ":";
                } else {
                    //is there default namespace defined?
                    if (prefix != null && prefix.length() > 0) {
                        prefix = prefix + ":";
                    } else {
                        prefix = "";
                    }
                }
            } else {
                // For an unqualified code under a non-empty default namespace, an empty default is
                // declared so the unprefixed code carries no namespace.
                String elDefaultNS = element.getNamespaceURI("");                        
                if (elDefaultNS != null && elDefaultNS.length() != 0) {
                    prefix = "";
                    element.addNamespaceDeclaration(prefix, ns);
                } else {
                    prefix = "";
                }
            }
            // Example: QName("urn:x", "Client") with urn:x bound to "e" becomes "e:Client".
            element.setFaultCode(prefix + faultCode.getLocalPart());
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Returns the key of the first entry whose value equals ns, in the map's iteration order. If
     * none matches, it returns the passed-in prefix unchanged.
     */
    private String getPrefixForNamespace(Map prefixMap, String ns, String prefix) {
        Iterator it = prefixMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            if (ns.equals(entry.getValue())) {
                prefix = (String)entry.getKey();
                break;
            }
        }
        return prefix;
    }

    /**
     * Calculates unbound namespace
     * @param element element to be asked for binding
     * @return namespace binding
     */
    private String getNewPrefix(SOAPFault element) {
        // Tries f0, f1, f2, ... and returns the first name for which the element reports no
        // namespace.
        int i = 0;
        while (element.getNamespaceURI("f" + i) != null) {
            i++;
        }
        return "f" + i;
    }

    /**
     * unsupported operation always returns empty list
     * @return empty list
     */
    public List getFaultSubcodes() {
        return EMPTY_LIST;
    }

    /**
     * unsupported operation simply by ignoring input
     * @param subcode ignoring
     */
    public void addFaultSubcode(QName subcode) {
        // unsupported operation
    }

    /**
     * unsupported operation
     */
    public void clearFaultSubcodes() {
        // unsupported operation
    }

    /**
     * Gets fault string
     * @return string used as result of this fault
     */
    public String getFaultString() {
        return ((SOAPFault)getSOAPElement()).getFaultString();
    }

    /**
     * Sets fault string
     * @param faultString to be used as this fault result value
     */
    public void setFaultString(String faultString) {

        if (detailTokenWriter != null) {
            throw new IllegalStateException("setFaultString must be called before getDetailTokenWriter");
        }

        try {
            ((SOAPFault)getSOAPElement()).setFaultString(faultString);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * gets readon
     */
    public String getFaultReason() {
        // Reason is stored as the fault string.
        return getFaultString();
    }

    /**
     * sets reason
     */
    public void setFaultReason(String faultReason) {
        setFaultString(faultReason);
    }

    /**
     * gets actor
     * @return actor
     */
    public String getFaultActor() {
        return ((SOAPFault)getSOAPElement()).getFaultActor();
    }

    /**
     * Sets actor of this fault
     * @param actor actor to set
     */
    public void setFaultActor(String actor) {
        if (detailTokenWriter != null) {
            throw new IllegalStateException("setActor must be called before getDetailTokenWriter");
        }

        try {
            ((SOAPFault)getSOAPElement()).setFaultActor(actor);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * gets role
     */
    public String getFaultRole() {
        // Role is stored as the fault actor.
        return getFaultActor();
    }

    /**
     * sets role
     */
    public void setFaultRole(String role) {
        setFaultActor(role);
    }

    /**
     * gets node
     */
    public String getFaultNode() {
        // The node is never kept: this always returns null, and setFaultNode ignores its argument.
        return null;
    }

    /**
     * sets node
     */
    public void setFaultNode(String node) {
    }

    /**
     * <p>Gets input detail tokenizer.</p>
     * @return null if no detail is given
     */
    public Tokenizer getDetailTokenizer() throws IOException {
        // Only an input fault can be read.
        if (output) {
            throw new IllegalStateException("Write-only fault");
        }
        // The tokenizer is created once and cached. Later calls return it at whatever position
        // reading has reached.
        if (detailTokenizer == null) {
            DetailImpl detail = (DetailImpl)((SOAPFault)getSOAPElement()).getDetail();
            if (detail == null) {
                return null;
            } else {
                detailTokenizer = detail.getTokenizer();
                try {
                    byte n;
                    // Skips tokens until the first one of type 1, 2 or 3. A TokenizerException is
                    // rethrown unchecked.
                    do {
                        n = detailTokenizer.next();
                        //skip what should be skipped!
                    } while (n != 2 && n != 3 && n != 1);
                } catch (TokenizerException e) {
                    throw new RuntimeWrappedException(e);
                }
            }
        }
        return detailTokenizer;
    }

    /**
     * Creates writer which writes directly into underluing DOM
     * @return new XML writer
     */
    public TokenWriter getDetailTokenWriter() throws IOException {
        // Only an output fault can be written.
        if (!output) {
            throw new IllegalStateException("Read-only fault");
        }

        // Created on the first call only. Later calls return the same writer without touching the
        // detail again.
        if (detailTokenWriter == null) {

            XMLWriterReader writer = new XMLWriterReader();

            //it may be assumed, that output is not mixed XMLWriterReader
            //and content setting - use XmlTokenWriterWrapper in this case
            detailTokenWriter = new EscapingUTF8TokenWriter(writer);
            
            SOAPFault soapFault = (SOAPFault)getSOAPElement();

            SOAPElementImpl detailElement = (SOAPElementImpl)soapFault.getDetail();
            if (detailElement != null) {
                // Children are copied before detaching, so the live iteration is not disturbed.
                List tmpList = new ArrayList(20);  //removing original content of descendant
                Iterator it = detailElement.getChildElements();
                while (it.hasNext()) {
                    Node soapNode = (Node) it.next();
                    tmpList.add(soapNode);
                }
                it = tmpList.iterator();
                while (it.hasNext()) {
                    Node soapNode = (Node) it.next();
                    soapNode.detachNode();
                    soapNode.recycleNode();
                }
            } else {
                try {
                    // With no existing detail, an empty one is added to receive the written
                    // content.
                    detailElement = (SOAPElementImpl)soapFault.addDetail();
                } catch (SOAPException e) {
                    throw new RuntimeWrappedException(e);
                }
            }

            // Re-read, because the detail may have just been added.
            SOAPElementImpl detail = (SOAPElementImpl)soapFault.getDetail();

            Tokenizer content = XmlRPCUtils.setupElementStartingTokenWriter(
                    detailTokenWriter, writer, detail);

            // Wrappers nest inside out, so after the content the detail, fault, body and envelope
            // are closed in that order. This assumes the fault sits directly in the body and the
            // body directly in the envelope.
            Tokenizer detailTokenizer = new ElementFinalizingTokenizerWrapper(content, detail);

            Tokenizer faultTokenizer = new ElementFinalizingTokenizerWrapper(detailTokenizer, soapFault);

            SOAPElement body = (SOAPElement)soapFault.getParentElement();

            Tokenizer bodyTokenizer = new ElementFinalizingTokenizerWrapper(faultTokenizer, body);

            Tokenizer envelopeTokenizer = new ElementFinalizingTokenizerWrapper(bodyTokenizer, (SOAPElement)body.getParentElement());

            detailElement.setTokenizer(envelopeTokenizer);

        }

        return detailTokenWriter;
    }

    public void send() throws IOException {
        // Nothing is written when no detail writer was requested.
        if (detailTokenWriter != null) {
            detailTokenWriter.leave();
        }
    }
}
