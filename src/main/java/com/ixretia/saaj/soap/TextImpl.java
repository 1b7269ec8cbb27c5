package com.ixretia.saaj.soap;

import javax.xml.soap.Text;

/**
 * The implementation of Text.
 */
public class TextImpl extends NodeImpl implements Text {

    /**
     * Value of the text node.
     */
    String text;

    /**
     * Text nodes are never comments here.
     */
    public boolean isComment() {
       // Always false for text nodes here.
       return false;
    }

    public String getValue() {
        return text;
    }

   /**
    * Does nothing when the node has no parent.
    */
   public void detachNode() {
      if(parent != null){
         ((SOAPElementImpl)parent).removeChild(this);
      }
   }
}
