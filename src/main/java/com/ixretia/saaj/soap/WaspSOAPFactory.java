/*
 * Declares an abstract SOAPFactory whose subclasses must also accept back elements, names and
 * details once callers no longer need them.
 */
package com.ixretia.saaj.soap;

import javax.xml.soap.Detail;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;

/**
 * SOAPFactory extendet to be able release used objects.
 */
public abstract class WaspSOAPFactory extends SOAPFactory {

   public abstract void releaseElement(final SOAPElement element);

   public abstract void releaseName(final Name name);

   public abstract void releaseDetail(final Detail detail);
}
