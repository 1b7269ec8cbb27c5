package com.ixretia.saaj.soap.util;

import javax.xml.soap.Node;

/**
 * Implementations receive each node through released(Node) when that node is released.
 */
public interface ReleaseListener {

    /**
     * Called when a node is released.
     * @param node Node that was released.
     */
    public void released(Node node);
}
