/*
 * Wraps one SOAP element as a MessagePart and exposes its properties, tokenizer, qualified name
 * and text content. Each view is computed from the element on first call and kept in a field.
 * Nothing here clears those fields, so later changes to the element are not reflected.
 */
package com.ixretia.saaj.soap.bc;

import com.ixretia.saaj.soap.NameImpl;
import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap.util.ReleaseListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.Text;

import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xmlrpc.Constants;
import org.idoox.xmlrpc.MessagePart;
import org.idoox.xmlrpc.MessageProcessingException;

public class AbstractMessagePart extends SOAPElementMessagePart implements MessagePart
{
    protected Map props;
    protected Tokenizer tokenizer;
    protected QName qname;
    protected String stringContent;

    public AbstractMessagePart(ReleaseListener listener, SOAPElementImpl element)
    {
        super(listener);
        setSOAPElement(element);
        tokenizer = null;
        props = null;
        stringContent = null;
        qname = null;
    }

    public String getPartProperty(QName property)
    {
        return (String)getPartProperties().get(property);
    }

    public Map getPartProperties()
    {
        // Built on first call: the namespace, local name and encoding style go under Constants
        // keys, then each attribute goes under a QName made from its URI and local name.
        if (props == null) {
            props = new HashMap(13);
            fillProperties();
        }
        return props;
    }

    protected void fillProperties()
    {
        SOAPElement element = getSOAPElement();
        Name elementName = element.getElementName();
        String uri = elementName.getURI();
        props.put(Constants.NAMESPACE_PROPERTY, uri);
        String name = elementName.getLocalName();
        props.put(Constants.NAME_PROPERTY, name);
        String enc = element.getEncodingStyle();
        props.put(Constants.ENCODING_STYLE_PROPERTY, enc);
        Iterator it = element.getAllAttributes();
        while(it.hasNext()) {
            // Attribute names are cast to NameImpl, and each value is keyed by a QName that
            // carries no prefix.
            NameImpl attName = (NameImpl) it.next();
            String value = element.getAttributeValue(attName);
            props.put(new QName(attName.getURI(), attName.getLocalName()), value);
        }
    }

    public Tokenizer getTokenizer()
    {
        // Cached after the first call, so later calls return the same Tokenizer object.
        if (tokenizer == null )
            tokenizer = ((SOAPElementImpl) getSOAPElement()).getTokenizer();
        return tokenizer;
    }

    public TokenWriter getContentTokenWriter() throws IOException
    {
        throw new RuntimeException("Unsupported exception");
    }

    public QName getQName()
    {
        if (qname == null) {
            Name elementName = ((SOAPElementImpl) getSOAPElement()).getElementName();
            qname = new QName(elementName.getURI(), elementName.getLocalName());
        }
        return qname;
    }

    public String getStringContent() throws MessageProcessingException
    {
        // Returns null when the element has no children, and throws MessageProcessingException if
        // any child is an element. Otherwise it joins the text values, so children "ab" and "cd"
        // give "abcd"; every other child is cast to Text.
        if (stringContent == null) {
            Iterator it = getSOAPElement().getChildElements();
            StringBuffer result = new StringBuffer();
            if (!it.hasNext()) return null;
            while(it.hasNext()) {
                Object o = it.next();
                if (o instanceof SOAPElement)
                    throw new MessageProcessingException(
                            "Header does not have only CONTENT");
                else
                    result.append(((Text)o).getValue());
            }
            stringContent = result.toString();
        }
        return stringContent;
    }
}
