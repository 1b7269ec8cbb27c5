/*
 * A text node whose content lives in an MTOM attachment named by href. On first read, the
 * attachment is fetched as base64 from the registry held by the root SOAPEnvelopeImpl. Detaching
 * the node marks that attachment as removed, and getXopInclude builds the matching xop:Include
 * element for output.
 */
package com.ixretia.saaj.soap;

import com.ixretia.wasp.mtom.registry.MtomAttachmentRegistry;
import com.ixretia.wasp.mtom.registry.MtomAttachmentRegistryException;

import javax.xml.rpc.JAXRPCException;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

public class XopTextImpl extends TextImpl {
    private String href;

    public XopTextImpl(String href) {
        this.href = href;
    }

    /**
     * @see com.ixretia.saaj.soap.TextImpl#getValue()
     */
    public String getValue() {
        // The value is cached after the first successful read, so later calls skip the registry.
        if (text == null) {
            MtomAttachmentRegistry mtom = getMtomAttachmentRegistry();
            // This happens when the node's topmost ancestor is not a SOAPEnvelopeImpl.
            if (mtom == null) throw new IllegalStateException("MtomAttachmentRegistry not available");
            try {
                text = mtom.getAsBase64(href);
            } catch (MtomAttachmentRegistryException e) {
                throw new JAXRPCException("Failed to read an MTOM attachment", e);
            }
        }
        return text;
    }


    /* (non-Javadoc)
     * @see com.ixretia.saaj.soap.TextImpl#detachNode()
     */
    public void detachNode() {
        MtomAttachmentRegistry mtomAttRegistry = getMtomAttachmentRegistry();
        // A node outside an envelope has no registry, so nothing is marked and the node is still
        // detached.
        if (mtomAttRegistry != null) {
            mtomAttRegistry.markAsRemoved(href);
        }
        super.detachNode();
    }

    private MtomAttachmentRegistry getMtomAttachmentRegistry() {
        Node current = this;
        Node parent = this.parent;
        // Climbs to the topmost ancestor; with no parent, the node itself is checked.
        while (parent != null) {
            current = parent;
            parent = current.getParentElement();
        }

        if (current instanceof SOAPEnvelopeImpl) {
            return ((SOAPEnvelopeImpl)current).mtomAttRegistry;
        } else {
            return null;
        }
    }
    
    SOAPElement getXopInclude() throws SOAPException {
        SOAPElementImpl xi = new SOAPElementImpl();
        // The element shares this node's parent reference without being added as a child of it.
        xi.parent = parent;
        
        NameImpl xopIncludeName = new NameImpl("Include", "xop", "http://www.w3.org/2004/08/xop/include");
        xi.setName(xopIncludeName);
        xi.addNamespaceDeclaration("xop", "http://www.w3.org/2004/08/xop/include");
        
        // href is an unqualified attribute, with an empty prefix and namespace.
        NameImpl hrefName = new NameImpl("href", "", "");
        xi.addAttribute(hrefName, href);
        return xi;
    }

}
