package com.ixretia.saaj.soap.bc;

import com.ixretia.saaj.soap.SOAPElementImpl;
import com.ixretia.saaj.soap.util.ReleaseListener;

import java.lang.ref.WeakReference;

import javax.xml.soap.Node;

/**
 * Message part holding a weakly referenced SOAP element.
 */
public class SOAPElementMessagePart implements ReleaseListener {

    /**
     * stored element
     */
    private WeakReference element;

    /**
     * listener notified when the element is released
     */
    private ReleaseListener listener;


    public SOAPElementMessagePart(ReleaseListener listener) {
        this.listener = listener;
    }

    /**
     * Return stored SOAP element instance.
     *
     * @return stored element
     */
    public SOAPElementImpl getSOAPElement() {
        // Returns null once the element has been garbage collected. setSOAPElement must have run
        // first, or the reference is null.
        return (SOAPElementImpl)element.get();
    }

    /**
     * Sets element to this box.
     *
     * @param element the element to be set
     */
    public void setSOAPElement(SOAPElementImpl element) {
        this.element = new WeakReference(element);
        // Registers this part as the element's listener, so the element's release reaches
        // released().
        element.setListener(this);
    }

    /**
     * Passes the release notification of the stored element on to the listener.
     */
    public void released(Node node) {
        // A notification for any node other than the stored element is rejected.
        if (getSOAPElement() != node) {
            throw new RuntimeException("Error!");
        }
        listener.released(node);
    }
}
