package com.ixretia.saaj.soap.bc;

import com.ixretia.saaj.soap.SOAPElementImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.xml.Attribute;
import org.idoox.xml.Token;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.idoox.xmlrpc.Constants;
import org.ixretia.wasp.soap.FirstElementSkippingTokenizer;

/**
 * Helpers for XmlRPC messages over SOAP.
 */
public final class XmlRPCUtils {
    /**
     * This method starts tokenzier - does not simply use skip method
     * that is not implemented in some implementations
     */
    public static final Tokenizer setupElementStartingTokenWriter(TokenWriter writer, Tokenizer tokenizer, SOAPElementImpl element) throws IOException {
        try {
            //starts element inside outputTokenWriter
            writer.enter(element.getElementName().getURI(), "PAD");
            Iterator it = element.getNamespacePrefixes();
            while (it.hasNext()) {
                String prefix = (String) it.next();
                writer.setPrefixForNamespace(prefix, element.getNamespaceURI(prefix));
            }

            // A single next() call starts the tokenizer, as the method comment states, instead of
            // relying on skip.
            tokenizer.next();
            return new FirstElementSkippingTokenizer(tokenizer);
        } catch (TokenizerException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Converts name of wasp xmlrpc property to qname applicable to soap
     * header generation.
     *
     * @param property the name of the property
     * @param value    the value of the property
     * @param qname    receives namespace and local name of the attribute
     */
    public static final void propertyNameToQName(QName property, String value, String[] qname, String actorNextURI) {
        String propertyNS = property.getNamespaceURI();
        String propertyName = property.getLocalPart();

        // Properties outside the protocol namespace become attributes with their own namespace and
        // name.
        if (!"urn:xmlrpc-protocol-properties".equals(propertyNS)) {
            qname[0] = propertyNS;
            qname[1] = propertyName;
            return;
        }

        // mustUnderstand is written only for "1"; "0" adds no attribute. A null value throws here.
        if (Constants.MUST_UNDERSTAND_PROPERTY.equals(propertyName)) {
            if (value.equals("1")) {
                qname[0] = "http://schemas.xmlsoap.org/soap/envelope/";
                qname[1] = "mustUnderstand";
            }
        } else if (Constants.ACTOR_PROPERTY.equals(propertyName)) {
            // Actor is omitted when null or equal to actorNextURI.
            if (value != null && !value.equals(actorNextURI)) {
                qname[0] = "http://schemas.xmlsoap.org/soap/envelope/";
                qname[1] = "actor";
            }
        } else if (Constants.ENCODING_STYLE_PROPERTY.equals(propertyName)) {
            // Unknown protocol properties leave qname untouched, so they produce no attribute.
            if (value != null) {
                qname[0] = "http://schemas.xmlsoap.org/soap/envelope/";
                qname[1] = "encodingStyle";
            }
        }
    }

    /**
     * Creates tokenizer token for supplied property set and name.
     *
     * @param headerName header element name
     * @param properties properties to be converted to header attributes
     * @param token      the target token to be filled with header
     */
    public static final void createToken(QName headerName, Map properties, Token token, String actorNextURI) {

        token.localName = headerName.getLocalPart();
        token.uri = headerName.getNamespaceURI();

        //setting properties of the header element as attributes
        ArrayList attributes = new ArrayList(properties.size());
        Iterator it = properties.entrySet().iterator();

        String[] qname = new String[2];

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();
            String value = (String) entry.getValue();
            // Reset per entry, so an entry that maps to nothing does not reuse the previous
            // entry's name.
            qname[1] = null;

            // Keys that are not QNames never become attributes.
            if (key instanceof QName) {
                QName qName = (QName) key;
                propertyNameToQName(qName, value, qname, actorNextURI);
            }

            if (qname[1] != null) {
                Attribute attr = new Attribute();

                attr.uri = qname[0];
                attr.localName = qname[1];
                attr.value = value;

                attributes.add(attr);
            }
        }

        // Example: {mustUnderstand="1", actor=actorNextURI} gives a single envelope-namespace
        // mustUnderstand="1" attribute, and attEnd is 1.
        token.attArr = (Attribute[]) attributes.toArray(new Attribute[0]);
        token.attEnd = token.attArr.length;
        token.prefix = null;
        token.type = 2;
    }
}
