/*
 * Specialises the generic message for SOAP 1.2. The header attribute getters return QNames in the
 * SOAP 1.2 envelope namespace, and the newFault hook supplies a Fault12Impl. As a result, faults
 * built through the base message get SOAP 1.2 code mapping and the Code, Subcode and Node layout.
 */
package com.ixretia.saaj.soap12.bc;

import com.idoox.Namespaces;
import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;
import com.ixretia.saaj.soap.SOAPFaultImpl;
import com.ixretia.saaj.soap.SOAPPartImpl;
import com.ixretia.saaj.soap.bc.FaultImpl;
import com.ixretia.saaj.soap.bc.MessageImpl;
import com.ixretia.saaj.soap.util.ReleaseListener;

import javax.xml.namespace.QName;

import org.idoox.transport.Connection;
import org.ixretia.wasp.soap.WaspMessageFactory;

/**
 * A SOAP 1.2 message specialized {@link MessageImpl}.
 *
 */
public class Message12Impl extends MessageImpl {

    /**
     * The encodingStyle, mustUnderstand and role attribute names are all qualified by the SOAP 1.2
     * envelope namespace, and the three getters below return them.
     */
    public static final QName ENCODING_STYLE_ATTR_QNAME =
            new QName(Namespaces.SOAP12_ENV_NS, "encodingStyle");

    public static final QName MUST_UNDERSTAND_ATTR_QNAME =
            new QName(Namespaces.SOAP12_ENV_NS, "mustUnderstand");

    public static final QName ROLE_ATTR_QNAME =
            new QName(Namespaces.SOAP12_ENV_NS, "role");
    /**
     * Soap action.
     */
    public static final String ACTION_PARAMETER = "action";

    /**
     * @see MessageImpl#newFault(ReleaseListener,SOAPFaultImpl,boolean)
     */
    protected FaultImpl newFault(ReleaseListener releaseListener, SOAPFaultImpl saajFault, boolean supportOldPassingSemantic) {
        // This override is the factory hook through which the base message gets its fault wrapper,
        // so every fault produced for this message is a Fault12Impl.
        return new Fault12Impl(releaseListener, saajFault, supportOldPassingSemantic);
    }

    /**
     * Constructs a message with the given message factory and connection.
     * @param messageFactory message factory
     * @param connection connection
     */
    public Message12Impl(WaspMessageFactory messageFactory, Connection connection) {
        super(messageFactory, connection);
    }

    /**
     * Builds the message on top of an already-initialised SOAP message, passing both arguments
     * straight to the superclass.
     */
    public Message12Impl(WaspMessageFactory messageFactory, InitializableWaspSoapMessageImpl message) {
        super(messageFactory, message);
    }

    /**
     * Constructs message from provided part.
     * @param part part
     */
    public Message12Impl(SOAPPartImpl part) {
        super(part);
    }

    public QName getAttrQNameEncodingStyle() {
        return ENCODING_STYLE_ATTR_QNAME;
    }

    public QName getAttrQNameMustUnderstand() {
        return MUST_UNDERSTAND_ATTR_QNAME;
    }

    public QName getAttrQNameRole() {
        return ROLE_ATTR_QNAME;
    }
}
