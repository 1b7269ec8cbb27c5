/*
 * Adapts an InitializableWaspSoapMessageImpl to the XmlRPC message API, using a connection as the
 * source for input and the sink for output. Each init method saves the current envelope prefix and
 * releases the current SOAP message. It then builds a new message from the factory (read from the
 * connection for input, empty for output and fault), applies the old prefix and attaches the new
 * message with setMessage. setMessage links the SOAP message back to this object and sets the SOAP
 * part. send finalizes the body part and writes the message to the connection only for output. An
 * object built from a connection has no SOAP message until an init method runs.
 */
package com.ixretia.saaj.soap.bc;

import com.ixretia.saaj.soap.InitializableWaspSoapMessageImpl;
import com.ixretia.saaj.soap.SOAPPartImpl;
import com.ixretia.wasp.mtom.MtomXopHelper;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import org.idoox.transport.Connection;
import org.idoox.transport.InputMessage;
import org.idoox.util.RuntimeWrappedException;
import org.idoox.xmlrpc.MessagePart;
import org.idoox.xmlrpc.MessageProcessingException;
import org.ixretia.wasp.soap.WaspMessageFactory;
import org.ixretia.wasp.soap.WaspSOAPMessage;

/**
 * XmlRPC message implementation backed by a WASP SOAP message.
 */
public class MessageImpl extends AbstractMessageImpl {

    public static final QName ENCODING_STYLE_ATTR_QNAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "encodingStyle");
    public static final QName MUST_UNDERSTAND_ATTR_QNAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand");
    public static final QName ACTOR_ATTR_QNAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "actor");

    /**
     * contains real soap message
     */
    private InitializableWaspSoapMessageImpl message;

    /**
     * used connection for message source/sink
     */
    private Connection connection;
    /**
     * created used for creating underlying soap messages
     */
    private WaspMessageFactory messageFactory;


    /**
     * The message stays null here; initInput or initOutput must run before the body or send is
     * used.
     */
    public MessageImpl(WaspMessageFactory messageFactory, Connection connection) {
        init(messageFactory);
        this.connection = connection;
    }

    public MessageImpl(WaspMessageFactory messageFactory, InitializableWaspSoapMessageImpl message) {
        init(messageFactory);
        setMessage(message);
    }

    private void init(WaspMessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    protected InitializableWaspSoapMessageImpl getMessage() {
        return this.message;
    }

    protected void setMessage(InitializableWaspSoapMessageImpl message) {
        this.message = message;
        // A null message clears the field but leaves the SOAP part unchanged.
        if (message == null) return;

        // This back link is what MessageConvertorImpl.getMessage returns for the SOAP message.
        message.setXmlRpcMessage(this);
        setPart((SOAPPartImpl) message.getSOAPPart());
    }

    /**
     * Message is intended as input; a new message is read
     * from the connection, keeping the previous envelope prefix.
     */
    public void initInput() throws IOException, MessageProcessingException {
        setInput(true);
        try {
            InitializableWaspSoapMessageImpl message = getMessage();

            String prefix = null;

            if (message != null) {
                // Example: if the old envelope is written as env:Envelope, the new message is
                // given prefix "env" so the prefix stays the same across messages.
                prefix = message.getSOAPPart().getEnvelope().getElementName().getPrefix();
                message.release();
            }

            // The connection comes from the connection constructor; the new message is parsed from
            // this input message.
            InputMessage inputMessage = connection.getInputMessage();

            InitializableWaspSoapMessageImpl newMessage =
                    (InitializableWaspSoapMessageImpl) messageFactory.createMessage((MimeHeaders) null, inputMessage);

            if (prefix != null) {
                newMessage.setEnvelopePrefix(prefix);
            }

            setMessage(newMessage);
        } catch (SOAPException e) {
            // Input errors surface as the checked MessageProcessingException, while initOutput
            // wraps the same failure in an unchecked exception.
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Message is intended as output.
     */
    public void initOutput() throws IOException {
        initOutput(false);
    }


    /**
     * Message is intended as output; a new message is created,
     * keeping the previous envelope prefix.
     */
    public void initOutput(boolean needsBody) throws IOException {
        // Flags are set before the new message exists, so they apply even if creation fails.
        setNeedsBody(needsBody);
        setInput(false);
        try {
            InitializableWaspSoapMessageImpl message = getMessage();

            String prefix = null;

            if (message != null) {
                prefix = message.getSOAPPart().getEnvelope().getElementName().getPrefix();
                message.release();
            }

            InitializableWaspSoapMessageImpl newMessage =
                    (InitializableWaspSoapMessageImpl) messageFactory.createMessage();

            if (prefix != null) {
                newMessage.setEnvelopePrefix(prefix);
            }

            setMessage(newMessage);
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }


    public void initFault() throws IOException {
        initFault(false);
    }


    /**
     * Message is intended as fault output.
     */
    public void initFault(boolean needsBody) throws IOException {
        // A fault message is built exactly like an output message; only the attachment type may
        // differ.
        initOutput(needsBody);

        //if mtom for fault is reguired
        Boolean doingMtom = (Boolean) MtomXopHelper.getObjectFromCallContext("MtomXopHelper" + ".doing" + ".mtom");
        // A missing or false call-context flag leaves the attachment type unchanged; only true
        // switches to multipart/related.
        if (doingMtom != null && doingMtom.booleanValue()) {
            getMessage().setAttachmentType("multipart/related");
        }
    }

    /**
     * Finalizes the body part; on output also writes the message
     * to the connection.
     */
    public void send() throws IOException {
        // The body part is finalized for both input and output; input stops here because nothing
        // is sent back.
        finalizeBodyPart();
        if (isInput()) return;
        //serialization to the connection
        try {
            getMessage().writeTo(connection.getOutputMessage());
        } catch (SOAPException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Does nothing.
     */
    public void releaseMessagePart(MessagePart part) {
    }

    /**
     * Gets the underlying WASP SOAP message.
     */
    public WaspSOAPMessage getSOAPMessage() {
        // Returns null until a message has been set.
        return getMessage();
    }

    /**
     * Only the SOAP part is set; factory, connection and message stay null, so getSOAPMessage
     * returns null.
     */
    public MessageImpl(SOAPPartImpl part) {
        setPart(part);
    }
}
