package com.ixretia.saaj.soap.common;

import com.ixretia.saaj.soap.ParseException;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;

import org.idoox.xml.DeclaredPrefixesStack;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;

/**
 * Nodes implementing this interface are able to parse info from xml.
 * Cooperates with Tokenizer from wasp.xml package.
 */
public interface IParsingNode{

    /**
     * Node start and end parsing are signalized by two calls
     * of this method. First call occurs at the start of the node parsed
     * and second at its end. Start or end of parsing is detected
     * from start parameter. Tokenizer points at the content of the
     * node currently processed in the time of this call.
     * @param tokenizer Tokenizer used to parse the xml stream.
     * @param ownerToken Token of start tag of the element.
     * This must be passed to element parsed as Tokenizer
     * used by this element can have the tag being already
     * skipped.
     * @param start True if the node parsing starts.
     * @param pastDeclaredPrefixes Storage for prefixes
     * declared in the parents of the currently parsed tag.
     * @throws ParseException If something wrong with the xml is found.
     * Creator should attach root cause exception
     */
    public void parse(Tokenizer tokenizer, Token ownerToken,
                      boolean start, DeclaredPrefixesStack pastDeclaredPrefixes)
            throws ParseException;

    /**
     * Creates SOAPElement instance representing this node.
     * Must work even if next child element not set.
     * @param preferredName Preferred name that represents
     * the started token Dont use name from the token. Name
     * passed must have correct prefixes, ownerToken only
     * helps setting proper inner name stuff.
     * @return SOAPElement representing this node.
     */
    public SOAPElement getSOAPElement(Name preferredName);
}
