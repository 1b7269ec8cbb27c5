/*
 * Adapts the SOAP part to SOAP 1.2, where the SOAP action travels as the action parameter of
 * Content-Type. checkContentType validates an incoming type. getSOAPAction and setSOAPAction read
 * and edit the action parameter inside the stored content type. writeContentType chooses the
 * outgoing type, switching to an XOP wrapper when MTOM is active and attachments are
 * multipart/related.
 */
package com.ixretia.saaj.soap12;

import com.idoox.soap.UnsupportedMediaTypeException;
import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap12.common.SOAP12Constants;
import com.ixretia.saaj.soap12.pools.SAAJNodePool;
import com.ixretia.transport.util.ContentTypeParametersTokenizer;
import com.ixretia.wasp.mtom.MtomXopHelper;

import java.io.IOException;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

import org.idoox.transport.OutputMessage;

public class SOAPPartImpl extends com.ixretia.saaj.soap.SOAPPartImpl {
    
    public static final String ACTION_PARAMETER = "action";
    public static final String CONTENT_TYPE = "Content-Type";

    protected Name getEnvelopeName() {
        return SOAP12Constants.ENVELOPE;
    }

    protected SOAPElementImpl newEnvelope() {
        return (SOAPElementImpl) SAAJNodePool.getNode(SAAJNodePool.SOAP_ENVELOPE);
    }

    /**
     * Every branch returns application/soap+xml, so the attachment type does not change the
     * result.
     */
    protected String getSOAPContentType(String attachmentType) {
    	if (attachmentType == null) {
    		// no attachment type
    		return "application/soap+xml";
    	} else if ("application/dime".equals(attachmentType)) {
            // DIME attachment
            return "application/soap+xml";
        } else {
            // other attachment
            return "application/soap+xml";
        }
    }

    /**
     * Uses a prefix match, so parameters such as charset or action after the media type are
     * allowed; a missing content type is rejected.
     */
    public void checkContentType(String attachmentType) throws SOAPException, IOException {
        String contentType = getContentType();
        
        // text/xml is accepted as well
        if (contentType == null || (!contentType.startsWith(getSOAPContentType(attachmentType)) &&
                                    !contentType.startsWith("text/xml"))) {
            throw new UnsupportedMediaTypeException(contentType);
        }
    }

    /**
     * For example, this yields "application/soap+xml; charset=UTF-8".
     */
    protected String getOutputContentType(String attachmentType) {
        return getSOAPContentType (attachmentType) +
            "; charset=UTF-8";
    }

    public Name getBodyName() {
        return SOAP12Constants.BODY;
    }

    /**
     * Returns null when no content type is set. For soap+xml and xop+xml types it returns the
     * action parameter. text/xml raises UnsupportedMediaTypeException, and any other type raises a
     * RuntimeException.
     */
    public String getSOAPAction() throws IOException {
        String contentType = getContentType();
        String soapAction = null;
        if (contentType != null) {
            if(contentType.startsWith("text/xml")) {
                throw new UnsupportedMediaTypeException("text/xml");
            } else if (contentType.startsWith("application/soap+xml")) {
                ContentTypeParametersTokenizer paramTokenizer =
                    new ContentTypeParametersTokenizer(contentType);

                soapAction = paramTokenizer.getValueFor(ACTION_PARAMETER);
            } else if (contentType.startsWith("application/xop+xml")) {
                ContentTypeParametersTokenizer paramTokenizer =
                    new ContentTypeParametersTokenizer(contentType);

                soapAction = paramTokenizer.getValueFor(ACTION_PARAMETER);
            } else {
                throw new RuntimeException("Bad content type " + contentType);
            }
        }
        return soapAction;
    }

    /**
     * A null or empty action leaves the content type untouched.
     */
    public void setSOAPAction(String soapAction, String attachmentType) throws IOException {
        if (soapAction == null || soapAction.equals(""))
            return;

        String contentType = null;
        contentType = getContentType();

        String mediaType = null;
        if (contentType != null) {
            // Presence is tested by substring search; when the text is found, the tokenizer
            // rewrites the parameter value and the method returns without appending.
            if (contentType.indexOf(ACTION_PARAMETER) >= 0) {
                // exists action parameter
                ContentTypeParametersTokenizer paramTokenizer =
                    new ContentTypeParametersTokenizer(contentType);

                setContentType(paramTokenizer.setValueFor(ACTION_PARAMETER, soapAction));
                return;
            } else {
                mediaType = contentType;
            }
        } else {
            // With no stored content type, the action is appended to the default output type.
            mediaType = getOutputContentType(attachmentType);
        }

        // For example, action "urn:op" with no stored type gives: application/soap+xml;
        // charset=UTF-8;action="urn:op".
        String actionParamenter = ACTION_PARAMETER + "=\"" + soapAction + "\"";
        mediaType = appendContentParameter(mediaType, actionParamenter);

        setContentType(mediaType);
    }

    /**
     * Reads the last character, so contentType must be non-empty. If the type already ends in ';',
     * directly or before trailing whitespace, a space and the parameter are added; otherwise ';'
     * and the parameter are added with no space.
     */
    protected String appendContentParameter(String contentType, String parameter) {
        if(contentType.charAt(contentType.length()-1) == ';') {
            contentType = contentType + ' ' + parameter;
        } else {
            String trim = contentType.trim();
            if(trim.charAt(trim.length()-1) == ';') {
                contentType = contentType + ' ' + parameter;
            } else {
                contentType = contentType + ';' + parameter;
            }
        }
        return contentType;
    }

    /**
     * Uses the stored content type, or the default output type when none is stored.
     */
    protected void writeContentType(OutputMessage out, String attachmentType) throws IOException {
        String contentType = getContentType();
        if(contentType == null) {
            contentType = getOutputContentType(attachmentType);
        }
        
        // The multipart/related test ignores case and surrounding whitespace. In the MTOM case the
        // stored content type is not used; the SOAP type is carried in the type parameter instead.
        if (attachmentType != null &&
            attachmentType.toLowerCase().trim().startsWith("multipart/related") &&
            MtomXopHelper.mtomActive()) {
            
            out.setContentType("application/xop+xml; type=\"" +
                               getSOAPContentType(attachmentType) +
                               "\"; charset=UTF-8");
        }
        else {
            out.setContentType(contentType);
        }
    }
}
