package com.ixretia.saaj.soap.activation;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * The XmlDataContentHandler for the activation framework<br>
 * This is a DataContentHandler implementation of the JAF API. It is able to handle the following
 * MIME types: text/xml.
 * 		<P>
 * This DataContentHandler is a simple XmlContent implementation, which
 * passes back a StreamSource with the content read from the DataSource.
 *
 */
public class XmlDataContentHandler implements DataContentHandler
{

	/**
	 * This is an instance field. It is both loaded with Class.forName and compared against the
	 * flavor's representation class name.
	 */
	public final String STR_SRC = "javax.xml.transform.stream.StreamSource";

	/**
	 * transformerFactory<P> This avoids multiple calls to
	 * the JAXP pluggability stack for jaxp source implementations.
	 **/
	static TransformerFactory transformerFactory = null;

	/**
	 * getTransferDataFlavors<P>
	 * This method gets implements the getTransferDataFlavors interface. This
	 * method is used by the CommandMap to place inot the map all of the DataFlavors
	 * that are acceptable for this DataContentHandler. All thats done is to create a new dataflavor to account
	 * for these presets.
	 *
	 * @return DataFlavor[] The acceptable flavors for this DCH
	 * @see CommandMap
	 */

	public DataFlavor[] getTransferDataFlavors()
	{
		DataFlavor flavors[] = new DataFlavor[1];
		try
		{
			flavors[0] = new ActivationDataFlavor(Class.forName(STR_SRC), "text/xml", "XML");
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		return flavors;
	}

	/**
	 * getTransferData<P>
	 * Again the CommandMap will take this DCH and try and find the act potential data the user
	 * would want first as a result of the passed in DataFlavor, which during this call,
	 * is the operator of point of query.
	 * @see CommandMap
	 * @param df The kind of data that the CommandMap is trying to handle
	 * @param ds not necessarily set to one kind, it could be the a wild card.
	 */

	public Object getTransferData(DataFlavor df, DataSource ds) throws IOException
	{
		/**
		 * If a text/xml StreamSource is what the CommandMap is looking for, then we return that,
		 * otherwise null is returned.
		 */

		if(df.getMimeType().startsWith("text/xml") &&
				df.getRepresentationClass().getName().equals(STR_SRC))
		{
			// Reached only when the flavor's MIME type starts with text/xml, so parameters such as
			// charset still match, and its representation class is StreamSource.
			StringBuffer buf = new StringBuffer();
			char[] data = new char[1024];
			InputStreamReader isr = null;
			int bytes_read = 0;

			try
			{
				// No charset is given, so bytes are decoded with the platform default encoding.
				// The whole content is buffered as a String before the stream is closed.
				isr = new InputStreamReader(ds.getInputStream());
				// read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
				// ends only at end of stream.
				while((bytes_read = isr.read(data)) > 0)
				{
					buf.append(data, 0, bytes_read);
				}
			}
			finally
			{
				if(isr != null)
				{
					isr.close();
				}
			}
			// The StreamSource has no system id, so relative references inside the XML cannot be
			// resolved against it.
			return new StreamSource(new StringReader(buf.toString()));
		}
		else
		{
			return null;
		}
	}

	/**
	 * getContent (String)<P>
	 * This method returns the content data of the DataSource as a StreamSource.
	 *
	 * @param ds  from this DataSource the content is obtained from
	 * @return Object the appropriate content of Object type for this DataContentHandler
	 */

	public Object getContent(DataSource ds) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		char[] data = new char[1024];
		InputStreamReader isr = null;
		int bytes_read = 0;

		try
		{
			// This is the same read as getTransferData, without the flavor check.
			isr = new InputStreamReader(ds.getInputStream());
			while((bytes_read = isr.read(data)) > 0)
			{
				buf.append(data, 0, bytes_read);
			}
		}
		finally
		{
			if(isr != null)
			{
				isr.close();
			}
		}
		return new StreamSource(new StringReader(buf.toString()));
	}

	/**
	 * writeTo<P>
	 * This method performs a write of the object passed in. It can write the object as long as its of the
	 * right mime type. If type is not correct, an IOException is trhown since this can't perform an output on that
	 * object.
	 * The object is expected to be a javax.xml.transform.Source.
	 * <P>
	 * @param obj  the object to write
	 * @param mimeType the mime type for which to write multiple parts
	 * @param os - where to write the result of this method to
	 * @exception IOException
	*/

	public void writeTo(Object obj, String mimeType,OutputStream os) throws IOException
	{
		// The comparison is exact and case-sensitive: "text/xml; charset=utf-8" is rejected, and a
		// null mimeType throws NullPointerException.
		if(!mimeType.equals("text/xml"))
		{
			throw new IOException("Invalid content type \"" + mimeType + "\" for XmlDCH");
		}

		try
		{
			Transformer transformer = newTransformer();
			StreamResult result = new StreamResult(os);
			// Identity transform: the Source is copied to os unchanged. A non-Source obj raises
			// ClassCastException, which is rethrown as IOException.
			transformer.transform((Source)obj, result);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new IOException("Unable to run the JAXP transformer on a stream " + ex.getMessage());
		}
	}

	/**
	 *  Return a new JAXP Transformer.  <p>
	 *
	 *  This avoids multiple calls to the JAXP
	 *  pluggability stack for jaxp source implementations.
	 *
	 *@return    Newly created JAXP Transformer, for identity transform for
	 *      source to result.
	 */
	public static Transformer newTransformer()
	{
		Transformer t = null;
		// The factory is created on the first call and reused afterwards.
		if(transformerFactory == null)
		{
			transformerFactory = TransformerFactory.newInstance();
			// block resolution of external DTDs and stylesheets
			try
			{
				// Factories that do not recognise these attributes throw IllegalArgumentException.
				// That exception is ignored and the factory is used without them.
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			}
			catch(IllegalArgumentException iae)
			{}
		}
		try
		{
			// A new Transformer is made per call because Transformer instances are not
			// thread-safe. The no-argument form yields an identity transform.
			t = transformerFactory.newTransformer();
		}
		catch(TransformerConfigurationException tex)
		{
			System.err.println("Unable to create a JAXP transformer");
			tex.printStackTrace();
		}

		return t;
	}

}
