package com.ixretia.saaj.soap.activation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 *         This DataContentHandler is the default and is returned when a user asks for a datacontenthandler, but does not specify
 * any mime type, or are unsure of what it is. All it does it return a generic type of InputStream back to the data consumer.
 * May be used to extend funtionality.
 */

public class DefaultContentHandler implements DataContentHandler
{

    /**
     * Returns the data flavors supported by this handler.
     * @return DataFlavor[]  - always empty
     */

    public DataFlavor[] getTransferDataFlavors()
    {
        // No flavors are advertised, which matches getTransferData returning null for every
        // flavor.
        return new DataFlavor[0];
    }

    /**
     * Transfer data is not supported by this handler.
     * @param dataFlavor
     * @param dataSource
     * @return Object - always null
     * @throws UnsupportedFlavorException if operator cannot be supported
     * @throws IOException if IO error
     */

    public Object getTransferData(DataFlavor dataFlavor,DataSource dataSource) throws UnsupportedFlavorException, IOException
    {
        // Returns null instead of throwing UnsupportedFlavorException, so callers must check for
        // null.
        return null;
    }

    /**
     *  Returns the input stream of the data source as the content
     * @param dataSource the raw data
     * @return Object the corresponding value
     * @throws IOException if IO error
     */

    public Object getContent(DataSource dataSource) throws IOException
    {
        // The stream is returned unread, and the caller is responsible for closing it.
        return dataSource.getInputStream();
    }

    /**
     *  Writing content is not supported; this method does nothing.
     * @param object the content
     * @param mimeType
     * @param outputStream
     * @throws IOException if IO error
     */
    public void writeTo(Object object,String mimeType,OutputStream outputStream) throws IOException
    {

    }

}
