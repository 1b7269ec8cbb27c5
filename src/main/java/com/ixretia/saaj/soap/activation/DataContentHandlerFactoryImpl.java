package com.ixretia.saaj.soap.activation;

import java.util.Hashtable;

import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;

/**
 * The DataContentHandlerFactory<BR>
 * This class creates DataContentHandler objects based upon MIME Type. Handler classes for the
 * registered MIME types are retrieved from a map; if no handler is registered for a MIME type,
 * the DefaultContentHandler is used. A newInstance of the handler class is then returned.
 *
 */
 public class DataContentHandlerFactoryImpl implements DataContentHandlerFactory
{
    /**
     * Keys are exact MIME strings. "text/xml; charset=utf-8" or a different case does not match
     * and gets the default handler. A null type makes Hashtable.get throw NullPointerException.
     */
    static Hashtable handlerMap = new Hashtable();
    static
    {
    	handlerMap.put("text/xml", XmlDataContentHandler.class);
    	handlerMap.put("image/gif", GifDataContentHandler.class);
    }
   /**
    * createDataContentHandler<BR>
    * This method creates a new DataContentHandler given the mime type in question.
    * The handler class is looked up in the map loaded above; if nothing is found there,
    * the DefaultContentHandler is used.
    *
    * @param mimeType the MIME type to create a handler for
    * @return a new instance of the matching DataContentHandler
    */
    public DataContentHandler createDataContentHandler(String mimeType)
    {
        /**
         * If a definition for this class exists, then we grab this class's type.
         */

        Class clz = (Class) handlerMap.get(mimeType);
        if(clz == null)
        {
            clz = DefaultContentHandler.class;
        }

        try
        {
            // Each call creates a new instance, so handler classes need an accessible no-arg
            // constructor. Any failure here becomes IllegalArgumentException.
            return (DataContentHandler) clz.newInstance();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new IllegalArgumentException("Unable to create DataContentHandler for " + mimeType);
        }
    }

}
