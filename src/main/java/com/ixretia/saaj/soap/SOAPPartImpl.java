package com.ixretia.saaj.soap;

import com.idoox.soap.EnvelopeCaching;
import com.idoox.soap.EnvelopeOutCache;
import com.idoox.soap.UnsupportedMediaTypeException;
import com.idoox.soap.VersionMismatchException;
import com.idoox.util.StreamReaderWriterPool;
import com.idoox.util.xml.DOMWriter;
import com.idoox.xml.DocumentBuilderFactory;
import com.idoox.xml.Element2Tokenizer;
import com.idoox.xml.Tokenizer2Writer;
import com.idoox.xml.XmlWriter;
import com.idoox.xml.XmlWriterPool;
import com.ixretia.saaj.soap.common.IParsingNode;
import com.ixretia.saaj.soap.common.SOAP11Constants;
import com.ixretia.saaj.soap.pools.SAAJNodePool;
import com.ixretia.wasp.mtom.MtomXopHelper;
import com.ixretia.wasp.mtom.registry.MtomAttachmentRegistry;
import com.ixretia.wasp.soap.StopableTokenizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.idoox.transport.OutputMessage;
import org.idoox.util.RuntimeWrappedException;
import org.idoox.xml.DeclaredPrefixesStack;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerException;
import org.idoox.xml.TokenizerSource;
import org.ixretia.wasp.soap.MessagePart;
import org.ixretia.wasp.soap.MimeHeadersSource;
import org.ixretia.wasp.soap.SOAPElementContent;
import org.ixretia.wasp.soap.util.LazyFillingTokenizer;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.xml.TokenizerInputSource;
import org.ixretia.xml.TokenizerXMLReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of SOAPPart.
 */
public class SOAPPartImpl extends SOAPPart implements IParsingNode {
   /**
    * MIME headers of this part.
    */
   protected MimeHeadersImpl headers;

   /**
    * Tokenizer of content of SOAPPart. Is used to lazy create Envelope.
    */
   private Tokenizer tokenizer;

    /**
     * SOAPEnvelope represented by this part.
     */
   private SOAPEnvelopeImpl envelope;

   /** Tokenizers handed out by getContent(); they are stopped when the content changes. */
   private List tokenizers = new ArrayList();

   /** Declared prefixes used when parsing the envelope. */
   private DeclaredPrefixesStack dps = new DeclaredPrefixesStack();

   /** Envelope is used (Header or Body) => must be created */
   private boolean envelopeUsed;

   /**
    * Set once parseEnvelope has filled the envelope from the tokenizer. setContent and clear reset
    * it, so the next getEnvelope parses again.
    */
   private boolean envelopeInitialized;

   /**
    * lazy filling tokenizer used for optimization of adding Header and/or Body to outgoing
    * envelope
    */
   private LazyFillingTokenizer lazyFillingTokenizer;

   /**
    * Scratch token reused by parseEnvelope and getBodyTokenizer. Each readToken overwrites it, so
    * nothing may hold on to its contents.
    */
   private Token token = new Token();

    /** makes sense only if EnvelopeCaching is enabled */
    private EnvelopeOutCache envelopeOutCache;

    /**
     * Kept so that an envelope created later by createEnvelope receives the same registry; clear
     * drops it.
     */
    private MtomAttachmentRegistry mtomAttRegistry = null;

   /////////////////////////////
   //// START OF INITIALIZATION METHODS
   /////////////////////////////

   /**
    * Creates an empty SOAPPart object.
    */
   public SOAPPartImpl() {
      //just explicitly create and set mime headers
      headers = new MimeHeadersImpl();
      // With no attachment type the default content type is "text/xml".
      headers.setHeader(MimeHeadersSource.CONTENT_TYPE_HEADER_LC, getSOAPContentType(null));
   }

   /**
    * Headers are copied first, so a mismatch can report the stored header. The check runs only
    * when the part declares a content type, and the source is stored only after the check passes.
    */
   public void init(MessagePart soapPart, String attachmentType, Source src) throws SOAPException, IOException {
      headers.init(soapPart);

      String contentType = soapPart.getContentType();
      if (contentType != null) {
         checkContentType(contentType, attachmentType);
      }

      setContent(src);
   }

   /////////////////////////////
   //// END OF INITIALIZATION METHODS
   /////////////////////////////


   /////////////////////////////
   //// START OF GET/SET CONTENT METHODS
   /////////////////////////////

   /**
    * Returns the <code>SOAPEnvelope</code> object associated with this
    * <code>SOAPPart</code> object. Initially, the <code>SOAPEnvelope</code>
    * object contains only the required child elements, which are empty.
    *
    * @return the <code>SOAPEnvelope</code> object for this <code>SOAPPart</code>
    *         object
    *
    * @exception SOAPException if there is a SOAP error
    */
   public SOAPEnvelope getEnvelope() throws SOAPException {
      // Builds an empty envelope once, then fills it from pending content at most once per
      // setContent. Marking it used switches writeTo, clear and hasFault to the in-memory
      // envelope.
      try {
         if (envelope == null) {
            createEnvelope();
         }

         if (tokenizer != null && !envelopeInitialized) {
            parseEnvelope(true);
         }
         envelopeUsed = true;
         return envelope;
      } catch (ParseException ex) {
         throw new SOAPException("Exception while parsing", ex);
      }
   }

   /**
    * Removes all MIME headers that match the given name.
    *
    * @param header the name of the MIME header(s) to be removed
    */
   public void removeMimeHeader(String header) {
      headers.removeHeader(header);
   }

   /**
    * Removes all MIME headers in this <code>SOAPPart</code>
    * object.
    */
   public void removeAllMimeHeaders() {
      headers.removeAllHeaders();
   }

   /**
    * Returns all the values of the <code>MimeHeader</code>
    * objects in this <code>SOAPPart</code> object that
    * have the name specified.
    *
    * @param name a <code>String</code> with the name of the
    * header(s) wanted
    * @return a <code>String</code> array with all the values for the
    *         specified header
    * @see #setMimeHeader(java.lang.String, java.lang.String) setMimeHeader(java.lang.String, java.lang.String)
    */
   public String[] getMimeHeader(String name) {
      return headers.getHeader(name);
   }

   /**
    * Changes the first header entry that matches the given
    * name to the given value, adding a new header if no
    * existing header matches.  This method also removes all
    * matching headers after the first one.<p>
    *
    * Note that RFC822 headers can contain only
    * US-ASCII characters.
    *
    * @param name a <code>String</code> with the name of the header for
    *    which to search
    * @param value a <code>String</code> with the value that will replace the
    *              current value of the header
    */
   public void setMimeHeader(String name, String value) {
      headers.setHeader(name, value);
   }

   /**
    * Adds a <code>MimeHeader</code> object with the specified
    * name and value to this <code>SOAPPart</code> object's
    * header.
    *
    * Note that RFC822 headers can contain only
    * US-ASCII characters.
    *
    * @param name a <code>String</code> with the name of the header to be added
    * @param value a <code>String</code> with the value of the header to be added
    * @see #getMimeHeader(java.lang.String) getMimeHeader(java.lang.String)
    */
   public void addMimeHeader(String name, String value) {
      headers.addHeader(name, value);
   }

   /**
    * Returns all the headers from a <code>SOAPPart</code> object as an
    * iterator over the <code>MimeHeader</code> objects.
    *
    * @return an <code>Iterator</code> object with all of the <code>MimeHeader</code>
    *         objects in this <code>SOAPPart</code> object
    */
   public Iterator getAllMimeHeaders() {
      return headers.getAllHeaders();
   }

   /**
    * Retrieves all <code>MimeHeader</code> objects that match a name in
    * the given array.
    *
    * @param names a <code>String</code> array with the name(s) of the MIME
    *              headers to be returned
    * @return all of the MIME headers that match one of the names in the
    *         given list
    */
   public Iterator getMatchingMimeHeaders(String[] names) {
      return headers.getMatchingHeaders(names);
   }

   /**
    * Retrieves all headers that do not match a name in
    * the given array.
    *
    * @param names a <code>String</code> array with the name(s) of the headers
    *        that are not wanted
    * @return all of the headers that do not match one of the names in
    *         the given list
    */
   public Iterator getNonMatchingMimeHeaders(String[] names) {
      return headers.getNonMatchingHeaders(names);
   }

   /**
    * Sets the storage for the envelope XML document for
    * this <code>SOAPPart</code> object with the given
    * <code>Source</code> object.
    *
    * <p>For example, the following code fragment, in which <code>sp</code>
    * is a <code>SOAPPart</code> object and <code>source</code> is a
    * <code>StreamSource</code> object, sets <code>source</code> to be
    * the content of the SOAP part.
    * <pre>
    *
    *        sp.setContent(source);
    *
    * </pre>
    *
    * The <code>Source</code> object must be an XML document that is
    * namespace qualified.
    *
    * <p>Here is an example of a <code>Source</code> object:
    * <pre>
    *    [&lt;Envelope xmlns="http://schemas.xmlsoap.org/soap/envelope/"&gt;
    *              &lt;Body&gt;
    *                     &lt;CheckStatus xmlns="https://Acme.org/Acme/StatusService/"/&gt;
    *                &lt;/Body&gt;
    *           &lt;/Envelope&gt;]
    * </pre>
    *
    * @param source the <code>javax.xml.transform.Source</code>
    *               object being set as the content of this
    *               <code>SOAPPart</code> object
    * @throws SOAPException if a problem occurs during the transformation or
    *                       if a problem occurs accessing the external source
    *                       content
    **/
   public void setContent(final Source source) throws SOAPException {
      // A null source only stops the handed-out tokenizers; the envelope and the pending tokenizer
      // stay as they were.
      if (source == null) {
         //clear all tokenizers
         final Iterator i = this.tokenizers.iterator();
         while (i.hasNext()) {
            ((SOAPElement2Tokenizer)i.next()).stopBuild();
         }
         this.tokenizers.clear();

         return;
      }

      // An envelope already handed out is dropped, so callers holding it keep the old content. An
      // untouched one is reused and refilled, since parseEnvelope clears its children first.
      if (this.envelope != null && this.envelopeUsed) {
         envelope = null;
         envelopeUsed = false;
      }
      // Forces the next getEnvelope to read from the new tokenizer.
      envelopeInitialized = false;

      //clear all used tokenizers - we are overwriting content
      final Iterator i = this.tokenizers.iterator();
      // Tokenizers from getContent read the old envelope, so they are stopped before the content
      // is replaced.
      while (i.hasNext()) {
         ((SOAPElement2Tokenizer)i.next()).stopBuild();
      }
      this.tokenizers.clear();

      Tokenizer tokenizer = null;
      if (source instanceof TokenizerSource) {
         tokenizer = ((TokenizerSource) source).getTokenizer();
      } else if (source instanceof DOMSource) {
         Node node = ((DOMSource) source).getNode();
         tokenizer = node2Tokenizer(node);
      } else {
         // Any other Source is run through an identity transform into a new DOM document and
         // tokenized from there.
         DOMResult result = null;
         try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = documentBuilder.newDocument();

            result = new DOMResult(document);

            transformer.transform(source, result);
         } catch (TransformerException e) {
            throw new SOAPException("Unable to convert source to DOM!", e);
         } catch (ParserConfigurationException e) {
            throw new SOAPException("Unable to init DOM XML parser!", e);
         }

         tokenizer = node2Tokenizer(result.getNode());
      }

      try {
         // Only stores the tokenizer; nothing is read until getEnvelope. Exceptions are wrapped in
         // SOAPException.
         parse(tokenizer, null, true, null);
      } catch (Exception e) {
         throw new SOAPException(e);
      }
   }

   private Node exclusiveDomContent = null;

   /**
    * The node is kept so that writeTo with an OutputMessage serializes this DOM as it is instead
    * of the envelope, until clear drops it.
    */
   public void setExclusiveDOMContent(DOMSource source) throws SOAPException {
      exclusiveDomContent = source.getNode();
      setContent(source);
   }

   /**
    * A null node yields a null tokenizer. For a Document only its root element is tokenized, so
    * nodes outside the root are not carried over. Any other node type is rejected.
    */
   private Tokenizer node2Tokenizer(final Node node) throws SOAPException {
      if (node == null) {
         return null;
      }
      final Element2Tokenizer tokenizer;
      switch (node.getNodeType()) {
         case Node.ELEMENT_NODE: {
            tokenizer = new Element2Tokenizer((Element) node);
            break;
         }
         case Node.DOCUMENT_NODE: {
            Document document = (Document) node;
            tokenizer = new Element2Tokenizer(document.getDocumentElement());
            break;
         }
         default: {
            throw new SOAPException("Unable to set DOMSource as content of SOAPPart " +
                  "- source.getNode() is not an instance of org.w3c.dom.Element nor org.w3c.dom.Document");
         }
      }
      return tokenizer;
   }

   /**
    * Returns the content of this <code>SOAPPart</code> object as a
    * <code>javax.xml.transform.Source</code> object. It is used to get
    * the content for a transformation. The returned source is a
    * <code>TokenizerSource</code> over the envelope.
    *
    * @return a <code>javax.xml.transform.Source</code> object with the
    *         content of this <code>SOAPPart</code> object
    * @exception SOAPException if there is a problem getting the content
    * @see #setContent(Source) setContent(Source)
    */
   public Source getContent() throws SOAPException {
      // getEnvelope marks the envelope used. Each tokenizer is registered so that a later
      // setContent can stop it; the list shrinks only in setContent or when clear runs on a used
      // envelope.
      final TokenizerSource source = new TokenizerSource();
      final SOAPEnvelope envelope = this.getEnvelope();
      final Tokenizer tokenizer = ((SOAPEnvelopeImpl) envelope).getTokenizer();

      this.tokenizers.add(tokenizer);

      source.setTokenizer(tokenizer);
      return source;
   }

   /////////////////////////////
   //// END OF GET/SET CONTENT METHODS
   /////////////////////////////


   /////////////////////////////
   //// START OF IParsingNode interaface implementation
   /////////////////////////////

   /**
    * Set tokenizers which we want to read
    *
    * @param lazy Dummy parameter.
    * @param dps Dummy parameter.
    */
   public void parse(final Tokenizer tokenizer,
         final Token thisElement,
         final boolean lazy,
         final DeclaredPrefixesStack dps) throws ParseException {
      // Only records the tokenizer. The element token, the laziness flag and the prefix stack are
      // ignored, and parsing is deferred to parseEnvelope.
      this.tokenizer = tokenizer;
   }

   private void parseEnvelope(boolean lazy) throws ParseException {
      // Skips to the first start element and treats it as the envelope. Any failure is wrapped and
      // leaves envelopeInitialized false, so the next getEnvelope tries again.
      byte state = tokenizer.currentState();

      try {
         // 2 = start element, 1 = end of input
         while (state != 2 && state != 1) {
            state = tokenizer.next();
         }
         if (state == 1) {
            throw new ParseException("Can't find start token");
         }

         //copy the start token - there is the name of envelope
         tokenizer.readToken(token);
         // Resets the prefix stack so that declarations from an earlier parse are not kept.
         dps.used = 0;

         tokenizer.pushNewlyDeclaredPrefixes(dps);

         // envelope.parse expects the tokenizer on the first child, with the envelope's own token
         // passed separately.
         state = tokenizer.next(); //move to the first child

         // Drops the empty Header and Body added by createEnvelope, or the children of an earlier
         // parse, so they are not duplicated.
         envelope.subelements.clear();
         envelope.parse(tokenizer, token, lazy, dps);
         //become initialized
         this.envelopeInitialized = true;
      } catch (Exception ex) {
         throw new ParseException("Exception while parsing", ex);
      }
   }

   /**
    * Creates the envelope element for the given name. Any other name than the envelope
    * name of this SOAP version is reported as a version mismatch.
    *
    * @param name name of the element to create
    * @return the new envelope element
    */
   public SOAPElement getSOAPElement(final Name name) {
      // Only this version's envelope name is accepted. Any other name, including another SOAP
      // version's envelope, raises VersionMismatchException.
      SOAPElementImpl node = null;

      if (name.equals(getEnvelopeName())) {
         node = newEnvelope();
         // The name is cloned so that setEnvelopePrefix can change the prefix in place without
         // touching the caller's Name.
         node.name = (Name) ((NameImpl) name).clone();

         return node;
      } else {
         throw new VersionMismatchException();//fall mixed soap 1.1 and soap 1.2 into this exception
      }
   }

   /**
    * Should dispose all resources used by element such tokenizers,
    * lazy subelements etc. both read and writen.
    */
   public void clear() {
      // An unused envelope is kept and reset to an empty Header and Body for reuse; a used one
      // goes back to the node pool. In both cases the MIME headers return to the default content
      // type.
      if (!envelopeUsed) {
         headers.removeAllHeaders();
         headers.setHeader(MimeHeadersSource.CONTENT_TYPE_HEADER_LC, getSOAPContentType(null));

         if (envelope != null) {
            envelope.namespaces.clear();
            NameImpl envName = (NameImpl) envelope.name;
            NameImpl origName = (NameImpl) getEnvelopeName();
            // Restores the original name if setEnvelopePrefix changed it, then declares only the
            // envelope's own namespace again.
            if (!origName.exactlySame(envName)) {
               envelope.name = (Name) origName.clone();
            }
            envelope.namespaces.put(envelope.name.getPrefix(), envelope.name.getURI());
            envelope.readSubelements = 0;

            //recreate empty header and body if there is nothing
            if (envelope.subelements.size() == 0) {
               try {
                  envelope.subelements.add(envelope.getHeader());
                  envelope.subelements.add(envelope.getBody());
               } catch (SOAPException e) {
                  throw new RuntimeWrappedException(e);
               }
            }

         }
         //make GC pleasure
         tokenizer = null;
         if (envelope != null && envelope.body != null) {
            envelope.body.attributes.clear();
         }
      } else {
         headers.removeAllHeaders();
         headers.setHeader(MimeHeadersSource.CONTENT_TYPE_HEADER_LC, getSOAPContentType(null));
         
         tokenizer = null;
         tokenizers.clear();

         // The node is returned to the pool, so this part must drop its reference; the next
         // getEnvelope creates a new one.
         envelope.recycleNode();
         envelope = null;
         envelopeUsed = false;
      }

      envelopeInitialized = false;
      lazyFillingTokenizer = null;
      envelopeOutCache = null;
      exclusiveDomContent = null;
      mtomAttRegistry = null;
   }

   /**
    * Writes the content type, then the MIME headers, then the envelope by one of four paths. The
    * paths are the exclusive DOM, a plain copy, a copy fed by the lazy filling tokenizer, or
    * hand-written Envelope and Body tags around the lazily filled body.
    */
   public void writeTo(OutputMessage out, String attachmentType) throws SOAPException, IOException, TokenizerException {
      //prepare content type which corresponds to attachment type
      writeContentType(out, attachmentType);
      headers.writeTo(out, false);

      XmlWriter writer = XmlWriterPool.getXmlWriter();
      Writer w = StreamReaderWriterPool.getOutputStreamUTFWriter(out);

      boolean leaveEnvelope = true;
      if (exclusiveDomContent != null) {
         //write using exclusive dom serialization
         Document doc = (exclusiveDomContent.getNodeType() == Node.DOCUMENT_NODE)
               ? (Document)exclusiveDomContent
               : exclusiveDomContent.getOwnerDocument();
         // This path writes straight to the stream in UTF-8 and bypasses the pooled writer.
         DOMWriter.serialize(doc, out, "UTF-8", false);
      } //no lazy filling tokenizer - copy the whole envelope
      else if (lazyFillingTokenizer == null) {
         writer.setOutput(w);

         TokenizerSource source = (TokenizerSource) getContent();
         SOAPElement2Tokenizer tokenizer = (SOAPElement2Tokenizer) source.getTokenizer();
         // The tokenizer is stopped before it is copied, as in writeTo(OutputStream).
         tokenizer.stopBuild();
         Tokenizer2Writer.copy(tokenizer, writer);
      } //envelope was used - copy it with the lazy filling tokenizer bound to the writer
      else if (envelopeUsed) {
         writer.setOutput(w);
         // The lazy filling tokenizer is bound to the writer before the copy starts.
         lazyFillingTokenizer.setWriter(writer);

         TokenizerSource source = (TokenizerSource) getContent();
         SOAPElement2Tokenizer tokenizer = (SOAPElement2Tokenizer) source.getTokenizer();
         tokenizer.stopBuild();
         Tokenizer2Writer.copy(tokenizer, writer);
      } //write envelope and body directly, the body content is written by the lazy filling tokenizer
      else {
         // getEnvelope marks the envelope used; the flag is cleared again at the end of this
         // branch.
         SOAPEnvelopeImpl env = (SOAPEnvelopeImpl) getEnvelope();

         //if is envelope caching enadled
         if (EnvelopeCaching.isEnabled() && envelopeOutCache != null) {
            //be sure to set X-WASP-Message-ID even if there is no body
            out.setStringHeader("X-WASP-Message-ID", envelopeOutCache.envelopeHeaderID);
            // The cached start tag already declares its prefixes. The writer never enters
            // Envelope, so leaveEnvelope is false and the closing tag is written by hand.
            writer.setOutput(w, false, false);//without incrementing accesscount of prefixes
            //write prefix declaration and envelope start elems all together
            w.write(envelopeOutCache.envelopeStartTag);
            //if new namespace prefixes were generated during writing envelope - remeber them in 
            //XmlWriter
            if (envelopeOutCache.prefixes != null) {
               for (int i = 0; i < envelopeOutCache.prefixes.length; i++) {
                  // Registers the cached prefixes so that body content reuses them instead of
                  // declaring them again.
                  writer.addKnownPrefixForNamespace(
                        envelopeOutCache.prefixes[i],
                        envelopeOutCache.namespaces[i]);
               }
            }
            leaveEnvelope = false;
         } //if no caching - write envelope the usual way
         else {
            writer.setOutput(w);
            Name envName = getEnvelopeName();
            writer.enter(envName.getURI(), envName.getLocalName());
            //copy namespaces declarations
            Iterator i = env.getPrefixMapForRead().entrySet().iterator();
            while (i.hasNext()) {
               Map.Entry xmlns = (Map.Entry) i.next();
               writer.setPrefixForNamespace((String) xmlns.getKey(), (String) xmlns.getValue());
            }
            //get attrs
            Iterator i1 = env.getAllAttributes();
            while (i1.hasNext()) {
               Name n = (Name) i1.next();
               writer.writeAttribute(n.getURI(), n.getLocalName(), env.getAttributeValue(n));
            }
         }

         //copy body
         Name bodyName = env.getBodyName();
         writer.enter(bodyName.getURI(), bodyName.getLocalName());
         SOAPBodyImpl body = (SOAPBodyImpl) env.getBody();
         //copy namespaces declarations
         Iterator i = body.getPrefixMapForRead().entrySet().iterator();
         while (i.hasNext()) {
            Map.Entry xmlns = (Map.Entry) i.next();
            writer.setPrefixForNamespace((String) xmlns.getKey(), (String) xmlns.getValue());
         }
         //get attrs
         Iterator i1 = body.getAllAttributes();
         while (i1.hasNext()) {
            Name n = (Name) i1.next();
            writer.writeAttribute(n.getURI(), n.getLocalName(), body.getAttributeValue(n));
         }

         //bind body to the output stream
         body.tokenizer = null;//detach body from old input token stream
         lazyFillingTokenizer.writeTo(writer);

         writer.leave();//body

         if (leaveEnvelope) {
            writer.leave();//envelope
         } else {
            //write Envelope close element
            String prefix = env.getElementName().getPrefix();

            // Builds the closing tag by hand. Prefix "soapenv" gives "</soapenv:Envelope>"; a null
            // or empty prefix gives "</Envelope>".
            if (prefix == null) {
               prefix = "";
            } else if (prefix.length() > 0) {
               prefix = prefix + ":";
            }
            w.write("</" + prefix + "Envelope>");
         }
         //all is copied, mark envelope as not used
         envelopeUsed = false;
         envelope.usedBody = false;
         envelope.usedHeader = false;
      }

      // Flushed before the writers go back to their pools, which may hand them out again.
      w.flush();
      XmlWriterPool.releaseXmlWriter(writer);
      StreamReaderWriterPool.releaseOutputStreamUTFWriter(w);
   }

   /**
    * Writes only the envelope, with no MIME headers, no content type and no exclusive DOM content.
    */
   public void writeTo(OutputStream out) throws SOAPException, IOException, TokenizerException {
      XmlWriter writer = XmlWriterPool.getXmlWriter();
      Writer w = StreamReaderWriterPool.getOutputStreamUTFWriter(out);

      writer.setOutput(w);

      TokenizerSource source = (TokenizerSource) getContent();
      SOAPElement2Tokenizer tokenizer = (SOAPElement2Tokenizer) source.getTokenizer();
      tokenizer.stopBuild();
      Tokenizer2Writer.copy(tokenizer, writer);

      w.flush();
      XmlWriterPool.releaseXmlWriter(writer);
      StreamReaderWriterPool.releaseOutputStreamUTFWriter(w);
   }

   
   /**
    * Content type of the outgoing SOAP part; for multipart/related with active MTOM
    * the XOP content type is used.
    */
   protected String getOutputContentType(String attachmentType) {
      //for dime make simple content type
       if ("application/dime".equals(attachmentType)) {
           // DIME gets no charset parameter.
           return getSOAPContentType(attachmentType);
       }
       
       // Case-insensitive prefix check after trimming. With MTOM active this gives
       // 'application/xop+xml; type="text/xml"; charset=UTF-8'; otherwise the result is "text/xml;
       // charset=UTF-8".
       if (attachmentType != null && attachmentType.toLowerCase().trim().startsWith("multipart/related")) {
           //check if MTOM / XOP is enabled
           if (MtomXopHelper.mtomActive()) {
               //if yes return something like this:
               //application/xop+xml; type="text/xml"; charset=UTF-8
               return "application/xop+xml; type=\"" + getSOAPContentType(attachmentType) + "\"; charset=UTF-8";
           }
       }

       //else non mtom case
       return getSOAPContentType(attachmentType) + "; charset=UTF-8";
   }

   /**
    * Utility method to get content type.
    *
    * @return the content type
    * @throws IOException if there is a problem reading the content type.
    */
   public String getContentType() throws IOException {
       return headers.getMimeHeader(MimeHeadersSource.CONTENT_TYPE_HEADER_LC);
   }

   /**
    * Utility method to set content type.
    *
    * @param contentType new content type
    */
   public void setContentType(String contentType) {
      setMimeHeader(MimeHeadersSource.CONTENT_TYPE_HEADER_LC, contentType);
   }

   /**
    * Overridable. getSOAPElement accepts only this name, and clear restores it.
    */
   protected Name getEnvelopeName() {
      return SOAP11Constants.ENVELOPE;
   }

   /**
    * Takes a pooled node, which clear hands back through recycleNode once the envelope has been
    * used.
    */
   protected SOAPElementImpl newEnvelope() {
      // 2 = envelope node type
      return (SOAPElementImpl)SAAJNodePool.getNode(SAAJNodePool.SOAP_ENVELOPE);
   }

   /**
    * Null and any MIME type give "text/xml". For DIME the type is the envelope namespace URI
    * itself.
    */
   protected String getSOAPContentType(String attachmentType) {
       if (attachmentType == null) {
           return "text/xml";
       }
       //if this was DIME then return soap 1.1 content type
       if ("application/dime".equals(attachmentType)) {
           return "http://schemas.xmlsoap.org/soap/envelope/";
       }

       //if this was mime message(standard MIME type), return 'text/xml' !
       return "text/xml";
   }

   /**
    * The MTOM call context is cleared first so that a flag from an earlier message does not carry
    * over. For example, "text/xml; charset=utf-8" passes by prefix and "application/soap+xml"
    * fails. An XOP type passes only if its text contains the expected type somewhere. A null
    * content type always fails.
    */
   public void checkContentType(String contentType, String attachmentType) throws SOAPException, IOException {
      String expectedContentType = getSOAPContentType(attachmentType);

      //clear 
      MtomXopHelper.clearCallContext(true);

      //verify right SOAP version for attached MIME types
      if (contentType != null) {
         //if content type starts with application/xop+xml
         // then there is caryied field called: 'type'=...
         if (contentType.startsWith("application/xop+xml") && //is MTOM / XOP / XOP-SOAP
               contentType.indexOf(expectedContentType) != -1) { //verify SOAP version

            //remember that MTOM is used
            Current.getCallContext().getContextData().put("MtomXopHelper.doing.mtom", Boolean.TRUE);

            return;
         } else if (contentType.startsWith(expectedContentType)) {
            return;
         }
      }

      // The exception reports the stored Content-Type header, not the argument.
      throw new UnsupportedMediaTypeException(this.getContentType());
   }

   /**
    * Serializes the envelope to a string, or returns a description of the error.
    */
   public String toString() {
      // Has side effects: getContent marks the envelope used and registers another tokenizer.
      try {
         StringWriter writer = new StringWriter();
         XmlWriter outw = new XmlWriter(writer, false);
         Tokenizer t = ((TokenizerSource)getContent()).getTokenizer();
         Tokenizer2Writer.copy(t, outw);
         outw.flush();
         return writer.toString();
      } catch (Exception e) {
         return "Unable to get string representation of this SOAPPart:" + e;
      }
   }

   /**
    * Marks the envelope as not used before message processing.
    */
   public void startProcessing() throws SOAPException {
      //mark as not used
      envelopeUsed = false;
   }

   /**
    * A non-null value sends writeTo down one of the lazy paths; clear drops it.
    */
   public void setLazyFillingTokenizer(LazyFillingTokenizer tokenizer) {
      this.lazyFillingTokenizer = tokenizer;
   }

   public Name getBodyName() {
      return SOAP11Constants.BODY;
   }

   /**
    * This should return instance of StopableTokenizer
    */
   public Tokenizer getBodyTokenizer() throws TokenizerException, IOException, SOAPException {
      // With no pending input, or when the body was already used in memory, the in-memory body
      // content is returned instead of the raw input.
      if (this.tokenizer == null || (envelopeUsed && envelope.isUsedBody())) {//is in SOAPElementImpl real body
         StopableTokenizer t = (StopableTokenizer) ((SOAPElementContent) envelope.getBody()).getContent();
         t.stopBuild();
         return t;
      }

      // Advances the shared input tokenizer. Content before Body is consumed, and the returned
      // tokenizer sits on the Body start tag.
      byte state = this.tokenizer.currentState();
      Name bodyName = getBodyName();

      //move to to the first <Body> tag - this skips arbitrary 
      //elements in the envelopes (like <Header>)
      // 1 = end of input, 2 = start element
      while (state != 1) {
         if (state == 2) {
            this.tokenizer.readToken(token);
            //break loop if <Body> elem is reached
            if (token.getLocalName().equals(bodyName.getLocalName()) && token.getNamespace().equals(bodyName.getURI())) {
               break;
            }
         }
         state = this.tokenizer.next();
      }

      if (state == 1) {
         throw new RuntimeException("Message doesn't contain body.");
      }

      return this.tokenizer;
   }

   public void setEnvelopeOutCache(EnvelopeOutCache envelopeOutCache) {
      this.envelopeOutCache = envelopeOutCache;
   }

   public boolean hasFault() throws SOAPException {
      // An untouched envelope is reported as fault-free without reading pending content.
      if (!envelopeUsed) return false;
      return (envelope.hasFault());
   }

   /**
    * Builds an empty envelope that declares its own namespace and holds an empty Header and Body.
    */
   private void createEnvelope() throws SOAPException {
      this.envelope = (SOAPEnvelopeImpl) getSOAPElement(getEnvelopeName());
      NameImpl name = (NameImpl) envelope.getElementName();
      envelope.addNamespaceDeclaration(name.prefix, name.uri);
      envelope.addHeader();
      envelope.addBody();
      envelope.setEmpty();

      // A registry set before the envelope existed is applied here.
      if (mtomAttRegistry != null) {
          envelope.setMtomRegistry(mtomAttRegistry);
      }
   }

   public MimeHeadersImpl getMimeHeadersImpl() {
      return this.headers;
   }

   /**
    * Sets the content type of the outgoing message.
    */
   protected void writeContentType(OutputMessage out, String attachmentType) throws IOException {
      String contentType = null;

      contentType = getOutputContentType(attachmentType);
      //write out proper content type of the message
      out.setContentType(contentType);        
   }

   public void setEnvelopePrefix(String prefix) throws SOAPException {
      // The same prefix is a no-op. Otherwise the name is changed in place, and its namespace
      // declaration moves to the new prefix key.
      if (getEnvelope().getElementName().getPrefix().equals(prefix)) return;
      SOAPEnvelopeImpl env = (SOAPEnvelopeImpl) getEnvelope();
      NameImpl name = (NameImpl) env.getElementName();
      env.namespaces.remove(name.prefix);
      name.prefix = prefix;
      env.namespaces.put(name.prefix, name.uri);
   }

   /** Load all deffered objects to instances. */
   public void load() throws SOAPException {
      // Walking the children forces lazily read elements to be loaded.
      Iterator childElements = getEnvelope().getChildElements();
      while (childElements.hasNext()) {
         childElements.next();
      }
   }

   /**
    * Returns code of the fault in this message.
    *
    * @return <code>QName</code> representing fault's fault code
    * @throws SOAPException if reading the information fails
    * @throws IllegalStateException if there is no fault in this message
    */
   public QName getFaultCode() throws SOAPException {
      SOAPFaultImpl fault = (SOAPFaultImpl) getEnvelope().getBody().getFault();
      if (fault == null) {
         throw new IllegalStateException(
               "Cannot get fault code of SOAP message that does not contain fault! SOAPMessage:" + this.toString());
      }

      return fault.getFaultCodeQName();
   }

   public SAXSource getStreamContent() throws SOAPException {
      // The returned SAX source reads a private clone, independent of later reads on this part.
      Tokenizer tokenizerClone = cloneTokenizer();

      return new SAXSource(new TokenizerXMLReader(),
            new TokenizerInputSource(tokenizerClone));
   }

   /**
    * clones current tokenizer and returns it back
    */
   private Tokenizer cloneTokenizer() throws SOAPException {
      // The envelope tokenizer can be read only once, so it is buffered in memory and cloned, and
      // the buffer is reinstalled as this part's content. setContent then drops the used envelope
      // and stops earlier tokenizers.
      try {
         SOAPEnvelope envelope = this.getEnvelope();
         Tokenizer tokenizer = ((SOAPEnvelopeImpl) envelope).getTokenizer();

         CachingTokenizer cacheTokenizer = new CachingTokenizer(tokenizer); // replace undeterministic tokenizer with deterministic
         cacheTokenizer.fillCache(); // and read it into memory

         // The clone is taken after fillCache, so it holds every token.
         final CachingTokenizer cacheTokenizerClone = (CachingTokenizer) cacheTokenizer.clone(); // and create clone

         TokenizerSource tokSource = new TokenizerSource();
         tokSource.setTokenizer(cacheTokenizer);
         this.setContent(tokSource); // and then after add fresh buffer back to SOAPPart

         return cacheTokenizerClone;
      } catch (TokenizerException e) {
         throw new SOAPException("Error while creating XML Message:", e);
      } catch (IOException e) {
         throw new SOAPException("Error while creating XML Message:", e);
      }
   }

   /**
    * Stored for envelopes created later, and applied to the current one if it exists.
    */
   void setMtomRegistry(MtomAttachmentRegistry mtomAttRegistry) {
       this.mtomAttRegistry = mtomAttRegistry;

       if (this.envelope != null) {
           this.envelope.setMtomRegistry(mtomAttRegistry);
       }
   }
}
