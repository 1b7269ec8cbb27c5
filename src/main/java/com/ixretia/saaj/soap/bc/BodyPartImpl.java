/*
 * Treats a message's body element as a message part, either supplying a tokenizer for reading it
 * or replacing its content with whatever is written through a token writer. getContentTokenWriter
 * builds the writer once, removes the body's existing child elements and installs a tokenizer
 * chain on the element: first the written content, then wrappers that finalize the body and
 * envelope elements. The contentTokenWriter field links that method to finalize, which calls leave
 * on it to finish the written content. The needsBody and isInput flags decide whether writing is
 * allowed, whether getTokenizer returns null, and whether tree building is stopped.
 */
package com.ixretia.saaj.soap.bc;

import com.ixretia.saaj.soap.ParseException;
import com.ixretia.saaj.soap.SOAPBodyImpl;
import com.ixretia.saaj.soap.SOAPElement2Tokenizer;
import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap.SOAPHeaderImpl;
import com.ixretia.saaj.soap.util.ReleaseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.Node;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.xml.ElementFinalizingTokenizerWrapper;
import org.idoox.xml.TokenWriter;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.XMLWriterReader;

/**
 * <p>Chekin/checkout management of XmlRPC body transforms.<p>
 */
public class BodyPartImpl extends AbstractMessagePart {

    /**
     * Body property
     */
    private boolean needsBody;

    /**
     * cache for content
     */
    private XMLWriterReader contentTokenWriter;

    /**
     * is inbody
     */
    private boolean isInput;


    /**
     * Creates new body message part for the given body element.
     */
    public BodyPartImpl(ReleaseListener listener, SOAPBodyImpl element, boolean needsBody, boolean isInput) {
        super(listener, element);
        this.needsBody = needsBody;
        this.isInput = isInput;
        // Stays null until the first getContentTokenWriter call, which finalize relies on to know
        // whether anything was written.
        this.contentTokenWriter = null;
    }

    /**
     * Gets token writer for content generation. The original content
     * of the body element is removed.
     */
    public TokenWriter getContentTokenWriter() throws IOException {

        try {
            // An input part that does not need its body cannot be rewritten; any other flag
            // combination may proceed.
            if (isInput && !needsBody) {
                throw new RuntimeException("Error");
            }

            SOAPElementImpl element = getSOAPElement();
            SOAPEnvelope env = (SOAPEnvelope)element.getParentElement();
            SOAPHeaderImpl hdr = (SOAPHeaderImpl)env.getHeader();
            
            if (hdr != null) {
                // The header is parsed before the body's tokenizer is replaced below; an envelope
                // without a header skips this step.
                hdr.parse(null, null, false, null);
            }

            // Only the first call clears the body and builds the chain; later calls return the
            // same writer without removing anything again.
            if (contentTokenWriter == null) {

                contentTokenWriter = new XMLWriterReader();
                
                Iterator it = element.getChildElements(); //removing original content of element
                // Children are copied to a list first so that detaching happens after the walk
                // over getChildElements, not during it.
                List tmpList = new ArrayList(20);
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
                
                // The same XMLWriterReader serves as writer and tokenizer: a placeholder start
                // element is written and read past, and the wrapper skips it so only the content
                // written later is read.
                Tokenizer content = XmlRPCUtils.setupElementStartingTokenWriter(
                        contentTokenWriter, contentTokenWriter, element);
    
                Tokenizer bodyTokenizer = new ElementFinalizingTokenizerWrapper(content,
                        (SOAPElementImpl)env.getBody());
    
                // Wrapping order sets the order of end tokens: content, then body, then envelope.
                Tokenizer envelopeTokenizer = new ElementFinalizingTokenizerWrapper(bodyTokenizer,
                        (SOAPElementImpl)env);
    
                element.setTokenizer(envelopeTokenizer);
            }

            return contentTokenWriter;

        } catch (SOAPException e) {
            // SOAPException and ParseException become unchecked, so IOException is the only
            // checked exception callers see.
            throw new RuntimeWrappedException(e);
        } catch (ParseException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public Tokenizer getTokenizer() {
        // An output part that needs no body has nothing to read.
        if (!needsBody && !isInput) {
            return null;
        }
        Tokenizer t = super.getTokenizer();

        // Reached only for input parts here; building of the element tree is stopped because the
        // body is not needed.
        if (!needsBody) {
            ((SOAPElement2Tokenizer)t).stopBuild();
        }

        return t;
    }

    /**
     * This method commits changes (writes them to SOAP message).
     * If there is nothing to commit it does nothing.
     */
    public void finalize() throws IOException {
        // Nothing to finish if getContentTokenWriter was never called.
        if (contentTokenWriter != null) {
            contentTokenWriter.leave();
        }
    }
}
