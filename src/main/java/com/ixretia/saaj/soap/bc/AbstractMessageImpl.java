/*
 * Adapts a SAAJ SOAP part to the XML-RPC style Message interface, so callers can read, add and
 * remove headers, the body and the fault through MessagePart wrappers instead of SAAJ nodes. Every
 * operation goes to the envelope of the SOAPPartImpl given to setPart, so a part must be set
 * before any other call. Wrappers are cached: header parts in a weak map keyed by header element,
 * and one body part and one fault part matched by element identity. released() drops a cached
 * wrapper when its node is released. The token buffer and prefix stack are scratch state reused by
 * each tokenizer-based add, and subclasses supply the init and send steps.
 */
package com.ixretia.saaj.soap.bc;

import com.ixretia.saaj.soap.NameImpl;
import com.ixretia.saaj.soap.ParseException;
import com.ixretia.saaj.soap.SOAPBodyImpl;
import com.ixretia.saaj.soap.SOAPEnvelopeImpl;
import com.ixretia.saaj.soap.SOAPFaultImpl;
import com.ixretia.saaj.soap.SOAPHeaderElementImpl;
import com.ixretia.saaj.soap.SOAPHeaderImpl;
import com.ixretia.saaj.soap.SOAPPartImpl;
import com.ixretia.saaj.soap.util.ReleaseListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.xml.DeclaredPrefixesStack;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.idoox.xmlrpc.Fault;
import org.idoox.xmlrpc.Message;
import org.idoox.xmlrpc.MessagePart;
import org.idoox.xmlrpc.MessageProcessingException;
import org.idoox.xmlrpc.MultipleHeadersException;

public abstract class AbstractMessageImpl implements Message, ReleaseListener
{
    private SOAPPartImpl part;
    /**
     * Header wrappers keyed by their header element. Because the map is weak, an entry goes away
     * once nothing else holds the element, and removeHeader or released() drops it sooner.
     */
    private Map headersMap = new WeakHashMap(13);
    /**
     * The single cached body wrapper; getBodyPart reuses it only while it still wraps the
     * envelope's current body element.
     */
    private AbstractMessagePart bodyPart;
    /**
     * The cached fault wrapper, reused by getFaultPart under the same identity rule as bodyPart.
     */
    private FaultImpl faultPart;

    private Token token = new Token(); //this is thread unsafe, but we must use them in this
                               //objected as save memory buffer only.

    private boolean needsBody = false;
    /**
     * needsBody and isInput are passed to each new BodyPartImpl, so changing them affects only
     * body wrappers built afterwards, not one already cached.
     */
    private boolean isInput = false;

    /**
     * Collects the prefixes declared on the start element being added; its used counter is reset
     * to zero before each tokenizer-based add so declarations from an earlier call are not carried
     * over.
     */
    private DeclaredPrefixesStack dpStack = new DeclaredPrefixesStack();

    public AbstractMessageImpl() {}

    public AbstractMessageImpl(SOAPPartImpl part)
    {
        this();
        setPart(part);
    }

    public abstract void initInput() throws IOException, MessageProcessingException;

    public abstract void initFault() throws IOException;

    public abstract void initFault(boolean ownedByWriter) throws IOException;

    public abstract void initOutput() throws IOException;

    public abstract void initOutput(boolean ownedByWriter) throws IOException;

    public abstract void send() throws IOException;

    /**
     * Counts only SOAPHeaderElement children, so other child nodes do not shift positions. This
     * matches the counting in getHeaderElement(int), so indexes 0 to count-1 are valid for the
     * positional methods. Returns 0 when the envelope has no header, without creating one.
     */
    public int getHeaderCount()
    {
        try {
        int result = 0;
        SOAPEnvelope envelope = part.getEnvelope();
        SOAPHeader header = (SOAPHeader)envelope.getHeader();
        if (header == null) return 0;

        Iterator it = header.getChildElements();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof SOAPHeaderElement) result++;
        }
        return result;
        } catch (SOAPException e) {
           throw new RuntimeWrappedException(e);
        }
    }

    public Tokenizer getHeader(int pos)
    {
        return getHeaderAsPart(pos).getTokenizer();
    }

    /**
     * Returns null when no header has that name, and throws MultipleHeadersException when more
     * than one does.
     */
    public Tokenizer getHeader(QName headerName)
        throws MultipleHeadersException
    {
        MessagePart headerAsPart = getHeaderAsPart(headerName);
        if (headerAsPart == null) return null;
        return headerAsPart.getTokenizer();
    }

    /**
     * Repeated calls for the same element return the same wrapper, because getHeaderPart caches it
     * in headersMap.
     */
    public MessagePart getHeaderAsPart(int pos)
    {
        try {
        SOAPHeaderElementImpl header = getHeaderElement(pos);
        return getHeaderPart(header);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public MessagePart getHeaderAsPart(QName headerName)
            throws MultipleHeadersException {

        try {
        SOAPHeaderElementImpl header = getHeaderElement(headerName);

        if (header == null) return null;

        return getHeaderPart(header);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Consumes the header: its text is read first, then the header at the same position is
     * removed, so the next header moves down to this index. With headers A and B, a call with 0
     * returns A's text and a second call with 0 returns B's. A header with child elements makes
     * getStringContent throw MessageProcessingException.
     */
    public String getHeaderAsString(int pos) throws MessageProcessingException
    {
        try {
        SOAPHeaderElementImpl header = getHeaderElement(pos);
        HeaderPartImpl part = getHeaderPart(header);
        String result = part.getStringContent();
        removeHeader(pos);
        return result;
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Reads and then removes the header, as the positional form does; a missing header yields null
     * and nothing is removed.
     */
    public String getHeaderAsString(QName headerName)
            throws MessageProcessingException, MultipleHeadersException {

        try {
        SOAPHeaderElementImpl header = getHeaderElement(headerName);

        if (header == null) return null;

        HeaderPartImpl part = getHeaderPart(header);
        String result = part.getStringContent();
        removeHeader(headerName);
        return result;
        } catch (SOAPException e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Appends the header parsed from the tokenizer after the existing headers, adding a header
     * element first if the envelope has none. SOAPException and ParseException are both reported
     * as MessageProcessingException.
     */
    public void addHeader(Tokenizer content)
            throws TokenizerException, IOException, MessageProcessingException
    {
        try {
            // The element's start token is read into the shared buffer and its newly declared
            // prefixes into dpStack before next() advances the tokenizer. addChildElement then
            // builds the header from that token, those prefixes and the remaining tokens.
            content.readToken(token);
            SOAPHeaderImpl header = getSOAPHeader();
            dpStack.used = 0;
            content.pushNewlyDeclaredPrefixes(dpStack);
            content.next();
            header.addChildElement(content, token, dpStack, false);
        } catch (SOAPException e) {
            throw new MessageProcessingException(e);
        } catch (ParseException e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Works like addHeader(Tokenizer), but inserts the new header at pos among the header's
     * children.
     */
    public void addHeader(Tokenizer content, int pos)
            throws TokenizerException, IOException, MessageProcessingException {

        try {
            content.readToken(token);
            SOAPHeaderImpl header = getSOAPHeader();
            dpStack.used = 0;
            content.pushNewlyDeclaredPrefixes(dpStack);
            content.next();
            header.addChildElement(pos, content, token, dpStack, false);
        } catch (SOAPException e) {
            throw new MessageProcessingException(e);
        } catch (ParseException e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Builds the start token from headerName and properties, passing the SOAP 1.1 next-actor URI
     * to createToken, and then adds the content with no prefix stack.
     */
    public void addHeader(QName headerName, Map properties, Tokenizer content)
            throws IOException {
        try {
            XmlRPCUtils.createToken(headerName, properties, token,
                    "http://schemas.xmlsoap.org/soap/actor/next");

            SOAPHeaderImpl header = getSOAPHeader();
            header.addChildElement(content, token, null, false);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        } catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Positional form of addHeader(QName, Map, Tokenizer); both checked exceptions come back
     * wrapped in RuntimeWrappedException.
     */
    public void addHeader(QName headerName, Map properties, Tokenizer content, int pos) throws IOException
    {
        try {
            XmlRPCUtils.createToken(headerName, properties, token,
                    "http://schemas.xmlsoap.org/soap/actor/next");

            SOAPHeaderImpl header = getSOAPHeader();

            header.addChildElement(pos, content, token, null, false);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        } catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Creates the header element with no prefix, adds the string as one text node, and then sets
     * attributes from properties through addAttributes.
     */
    public void addHeader(QName headerName, Map properties, String content)
            throws IOException {
        try {
            SOAPHeaderImpl header = getSOAPHeader();
            SOAPEnvelope env = part.getEnvelope();
            Name name = env.createName(headerName.getLocalPart(), null,
                    headerName.getNamespaceURI());
            SOAPElement child = header.addChildElement(name);
            child.addTextNode(content);
            addAttributes(child, properties);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void addHeader(QName headerName, Map properties,
            String content, int pos) throws IOException
    {
        try {
            SOAPHeaderImpl header = getSOAPHeader();
            SOAPEnvelope env = part.getEnvelope();
            Name name = env.createName(headerName.getLocalPart(), null,
                    headerName.getNamespaceURI());
            // Inserts at pos among the header's children; the rest matches addHeader(QName, Map,
            // String).
            SOAPElement child = header.addChildElement(pos, name);
            child.addTextNode(content);
            addAttributes(child, properties);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * The cached wrapper is dropped before the element is detached, so headersMap keeps no entry
     * for a header that has left the message. An out-of-range pos throws
     * IndexOutOfBoundsException.
     */
    public void removeHeader(int pos)
    {
        try {
            SOAPHeaderElementImpl header = getHeaderElement(pos);
            removeHeaderPart(header);
            header.detachNode();
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * A missing header is ignored; duplicates throw MultipleHeadersException before anything is
     * removed.
     */
    public void removeHeader(QName headerName) throws MultipleHeadersException
    {
        try {
            SOAPElement header = getHeaderElement(headerName);

            if (header == null) return;

            removeHeaderPart((SOAPHeaderElementImpl) header);
            header.detachNode();
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    // BODY
    public MessagePart getBody()
            throws MessageProcessingException {

        try {
        // A body wrapper is built with the current needsBody and isInput flags only when none is
        // cached for this body element.
        SOAPBodyImpl body = (SOAPBodyImpl) part.getEnvelope().getBody();
        return getBodyPart(body, needsBody, isInput);
        } catch(SOAPException e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Replaces the body: the old one is detached and recycled, then a new empty body is added.
     * Because the new element differs from the cached one, getBodyPart builds a fresh wrapper.
     */
    public MessagePart createBody() throws IOException {
        try {
            SOAPEnvelope envelope = part.getEnvelope();
            SOAPBodyImpl body = (SOAPBodyImpl) envelope.getBody();
            body.detachNode();
            body.recycleNode();
            body = (SOAPBodyImpl) envelope.addBody();
            return getBodyPart(body, needsBody, isInput);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public MessagePart createBody(Tokenizer bodyTokenizer)
        throws TokenizerException, IOException, MessageProcessingException
    {
        try {
            // Parses a body element from the tokenizer and adds it to the envelope, capturing the
            // token and prefixes the same way addHeader(Tokenizer) does; the added child is cast
            // to SOAPBodyImpl.
            SOAPEnvelopeImpl envelope = (SOAPEnvelopeImpl) part.getEnvelope();
            bodyTokenizer.readToken(token);
            dpStack.used = 0;
            bodyTokenizer.pushNewlyDeclaredPrefixes(dpStack);
            bodyTokenizer.next();

            SOAPBodyImpl body = (SOAPBodyImpl) envelope.addChildElement(bodyTokenizer, token, dpStack, false);

            return getBodyPart(body, needsBody, isInput);
        } catch (SOAPException e) {
            throw new MessageProcessingException(e);
        } catch(ParseException e) {
            throw new MessageProcessingException(e);
        }
    }

    // FAULT
    public Fault getFault()
            throws MessageProcessingException {

        try {
            SOAPFaultImpl fault =
                    (SOAPFaultImpl) part.getEnvelope().getBody().getFault();
            // Returns null when the body has no fault, since getFaultPart passes a null fault
            // through.
            return getFaultPart(fault, false);
        } catch (SOAPException e) {
            throw new MessageProcessingException(e);
        }
    }

    public boolean isFault() throws MessageProcessingException
    {
        try {
            return part.getEnvelope().getBody().hasFault();
        } catch (SOAPException e) {
            throw new MessageProcessingException(e);

        }
    }


    public Fault createFault() throws IOException
    {
        try {
            SOAPBody body = part.getEnvelope().getBody();
            // The new fault is wrapped with true as the flag, while getFault uses false.
            SOAPFaultImpl fault = (SOAPFaultImpl) body.addFault();
            return getFaultPart(fault, true);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    // ENV ATTRIB
    // location: 0 = envelope, 1 = header, 2 = body
    public String getElementAttribute(QName attributeName, int location)
    {
        // At location 1, a missing header gives null and is not created; any location other than
        // 0, 1 or 2 gives null.
        try {
        SOAPEnvelope envelope = part.getEnvelope();
        NameImpl name = (NameImpl) envelope.createName(attributeName.getLocalPart(),
                    null, attributeName.getNamespaceURI());
        String result;
        switch (location)
        {
            case 0 :
                result = envelope.getAttributeValue(name);
                break;
            case 2 :
                result = envelope.getBody().getAttributeValue(name);
                break;
            case 1 :
                SOAPHeader header = envelope.getHeader();
                if (header == null) return null;
                result = header.getAttributeValue(name);
                break;
            default :
                result = null;
        }
        // The name built for the lookup is released once the value has been read.
        name.release();
        return result;
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void setElementAttribute(QName attributeName, String attributeValue, int location)
    {
        // Unlike the getter, location 1 creates the header through getSOAPHeader when it is
        // absent; locations other than 0, 1 or 2 change nothing.
        try {
        SOAPEnvelope envelope = part.getEnvelope();
        NameImpl name = (NameImpl) envelope.createName(attributeName.getLocalPart(),
                    null, attributeName.getNamespaceURI());
        switch(location)
        {
            case 0 :
                envelope.addAttribute(name, attributeValue);
                break;
            case 1 : {
                SOAPHeader header = getSOAPHeader();
                header.addAttribute(name, attributeValue);
                break;
            }
            case 2 :
                envelope.getBody().addAttribute(name, attributeValue);
        }
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public String getNamespace(String prefix, int location) {

        try {
        // Uses the same location codes as getElementAttribute; a missing header at location 1, or
        // an unknown location, yields null.
        SOAPEnvelope envelope = part.getEnvelope();
        switch (location)
        {
            case 0:
                return envelope.getNamespaceURI(prefix);
            case 1: {
                SOAPHeader header = envelope.getHeader();
                if (header == null) return null;
                return header.getNamespaceURI(prefix);
            }
            case 2:
                return envelope.getBody().getNamespaceURI(prefix);
            default:
                return null;
        }
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void setNamespace(String prefix, String namespace, int location) {

        try {
        // Location 1 adds a header when there is none; locations other than 0, 1 or 2 are ignored.
        SOAPEnvelope envelope = part.getEnvelope();
        switch(location)
        {
            case 0 :
                envelope.addNamespaceDeclaration(prefix, namespace);
                break;
            case 1:
                {
                    SOAPHeader header = getSOAPHeader();
                    header.addNamespaceDeclaration(prefix, namespace);
                    break;
                }
            case 2 :
                envelope.getBody().addNamespaceDeclaration(prefix, namespace);
        }
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void releaseMessagePart(MessagePart part) {
    }

    /**
     * These three getters return MessageImpl constants for the encodingStyle, mustUnderstand and
     * actor attribute names.
     */
    public QName getAttrQNameEncodingStyle() {
        return MessageImpl.ENCODING_STYLE_ATTR_QNAME;
    }

    public QName getAttrQNameMustUnderstand() {
        return MessageImpl.MUST_UNDERSTAND_ATTR_QNAME;
    }

    public QName getAttrQNameRole() {
        return MessageImpl.ACTOR_ATTR_QNAME;
    }

    // HEADERS
    private SOAPHeaderElementImpl getHeaderElement(int pos) throws SOAPException
    {
        // Walks the header children, counting only SOAPHeaderElement nodes, and stops as soon as
        // the count passes pos, so node is then the wanted element. For pos 1 with children
        // element, text, element, the count goes 1, 1, 2 and the walk stops at the third child. If
        // the loop ends with i at most pos, IndexOutOfBoundsException reports i. A missing header
        // is reported as a SOAPException that wraps IndexOutOfBoundsException.
        SOAPHeader head = part.getEnvelope().getHeader();
        if (head == null)
            throw new SOAPException(new IndexOutOfBoundsException());
        Iterator it = head.getChildElements();
        int i = 0;
        Object node = null;
        while (it.hasNext()) {
            node = it.next();
            if (node instanceof SOAPHeaderElement) i++;
            if (i > pos) break;
        }

        if ((node != null) && (i > pos)) {
            return (SOAPHeaderElementImpl)node;
        } else {
            throw new IndexOutOfBoundsException(
                    "Message has only " + i + " headers. Get header at possition " +
                    pos  +  " failed");
        }
    }

    private SOAPHeaderElementImpl getHeaderElement(QName headerName)
            throws SOAPException, MultipleHeadersException {
        SOAPEnvelope envelope = part.getEnvelope();
        // Matches children by local name and namespace. No match gives null, and a second match
        // throws MultipleHeadersException so one of several is never picked silently.
        NameImpl name = (NameImpl) envelope.createName(headerName.getLocalPart(),
                null, headerName.getNamespaceURI());
        SOAPHeader soapheader = envelope.getHeader();
        if (soapheader == null) return null;
        Iterator it = soapheader.getChildElements(name);
        if (!it.hasNext()) return null;
        SOAPHeaderElementImpl header = (SOAPHeaderElementImpl) it.next();
        if (it.hasNext()) {
            throw new MultipleHeadersException(
                    "Multiple headers with name:" + headerName);
        }

        name.release();
        return header;
    }

    private HeaderPartImpl getHeaderPart(SOAPHeaderElementImpl header) {
        // Creates a HeaderPartImpl on first request and stores it, so later lookups of the same
        // element return the same wrapper with its cached content.
        HeaderPartImpl result = (HeaderPartImpl) headersMap.get(header);
        if (result == null) {
            result = new HeaderPartImpl(this, header);
            headersMap.put(header, result);
        }
        return result;
    }

    private HeaderPartImpl removeHeaderPart(SOAPHeaderElementImpl header)
    {
        return (HeaderPartImpl) headersMap.remove(header);
    }

    //BODY
    private MessagePart getBodyPart(SOAPBodyImpl body, boolean needsBody,  boolean isInput) {
        // Reuse depends on the identity of the wrapped element; flags given in later calls are
        // ignored while the cached wrapper still matches.
        if (bodyPart != null && body == bodyPart.getSOAPElement()) return bodyPart;
        bodyPart = new BodyPartImpl(this, body, needsBody, isInput);
        return bodyPart;
    }

    //Fault
    private Fault getFaultPart(SOAPFaultImpl fault, boolean isInput)
    {
        // A null fault gives null; otherwise the cached wrapper is reused if it wraps this same
        // fault element.
        if (fault == null) return null;
        if (faultPart != null && fault == faultPart.getSOAPElement())
            return faultPart;
        faultPart = newFault(this, fault, isInput);
        return faultPart;
    }

    //UTILS
    private void addAttributes(SOAPElement child, Map properties) throws SOAPException
    {
        // Null properties add nothing. Only entries with QName keys are converted by
        // XmlRPCUtils.propertyNameToQName, which is read back as namespace in slot 0 and local
        // name in slot 1.
        if (properties == null) return;
        Iterator it = properties.entrySet().iterator();
        SOAPEnvelope env = part.getEnvelope();
        String[] qname = new String[2];
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Object key = entry.getKey();
                Name attr = null;
                String value = (String) entry.getValue();
                // Reset on each pass so that an entry whose key is not a QName, or which yields no
                // local name, adds no attribute instead of reusing the previous entry's name.
                qname[1] = null;
                if (key instanceof QName) {
                    QName qName = (QName) key;
                    XmlRPCUtils.propertyNameToQName(qName, value, qname,
                            "http://schemas.xmlsoap.org/soap/actor/next"
                            );
                }
                if (qname[1] != null) {
                    attr = env.createName(qname[1], null, qname[0]);
                    child.addAttribute(attr, value);
                }
            }
    }

    /**
     * Returns the existing header or adds one. Only the writing methods call it, so reading
     * methods never create a header.
     */
    private SOAPHeaderImpl getSOAPHeader() throws SOAPException{
        SOAPEnvelope envelope = part.getEnvelope();
        SOAPHeaderImpl header = (SOAPHeaderImpl) envelope.getHeader();
        if (header == null) {
            header = (SOAPHeaderImpl) envelope.addHeader();
        }
        return header;
    }

    /**
     * Factory hook for fault wrappers; a subclass can override it to return its own FaultImpl
     * subtype.
     */
    protected FaultImpl newFault(ReleaseListener listener, SOAPFaultImpl fault, boolean output) {
        return new FaultImpl(listener, fault, output);
    }

    //getter and setter

    public SOAPPartImpl getPart()
    {
        return part;
    }

    protected void setPart(SOAPPartImpl part)
    {
        // Every message method reads part.getEnvelope(), so this must be set before any of them is
        // called.
        this.part = part;
    }


    protected boolean isNeedsBody()
    {
        return needsBody;
    }

    public void setNeedsBody(boolean needsBody)
    {
        this.needsBody = needsBody;
    }

    protected boolean isInput()
    {
        return isInput;
    }

    public void setInput(boolean input)
    {
        this.isInput = input;
    }

    protected void finalizeBodyPart() throws IOException
    {
        // Calls finalize on the cached body wrapper if one has been created, and does nothing
        // otherwise.
        if (bodyPart != null)
            ((BodyPartImpl)bodyPart).finalize();
    }

    /**
     * Callback from ReleaseListener: drops the cached wrapper for the kind of node released, so a
     * later call builds a new wrapper instead of returning one for a released node. A null node is
     * ignored.
     */
    public void released(Node node) {
        if (node == null) return;
        if (node instanceof SOAPHeaderElement)
            headersMap.remove(node);
        else if (node instanceof SOAPBody)
            bodyPart = null;
        else if (node instanceof SOAPFault)
            faultPart = null;
    }
}
