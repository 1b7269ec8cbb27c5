package com.ixretia.saaj.soap.bc;

import com.ixretia.saaj.soap.SOAPHeaderElementImpl;
import com.ixretia.saaj.soap.util.ReleaseListener;

import javax.xml.soap.SOAPHeaderElement;

import org.idoox.xmlrpc.Constants;

/**
 * <p>Message part backed by a SOAP header element.<p>
 */
public class HeaderPartImpl extends AbstractMessagePart {

    /**
     * Creates new header message part for the given header element.
     */
    public HeaderPartImpl(ReleaseListener listener, SOAPHeaderElementImpl element) {
        super(listener, element);
    }

    /**
     * Fills properties map, adding mustUnderstand and actor
     * of the header element.
     */
    protected void fillProperties() {
        super.fillProperties();

        SOAPHeaderElement header = (SOAPHeaderElement) getSOAPElement();
        boolean mU = header.getMustUnderstand();
        // mustUnderstand is always recorded, as "1" or "0".
        if (mU) {
            props.put(Constants.MUST_UNDERSTAND_PROPERTY, "1");
        } else {
            props.put(Constants.MUST_UNDERSTAND_PROPERTY, "0");
        }

        String actor = header.getActor();
        // With no actor, the actor property is left out rather than stored as null.
        if (actor != null) {
            props.put(Constants.ACTOR_PROPERTY, actor);
        }
    }


}
