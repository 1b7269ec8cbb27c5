package com.ixretia.saaj.soap.activation;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.imageio.ImageIO;

/**
 * The GifDataContentHandler for the activation framework<br>
 * This is a DataContentHandler implementation of the JAF API. It is able to handle the following
 * MIME types: image/gif.
 * 		<P>
 * The content read from the DataSource is passed back as a java.awt.Image; an Image
 * is written back as GIF.
 *
 */
public class GifDataContentHandler implements DataContentHandler
{

	/**
	 * The exact representation class name getTransferData accepts. Subclasses of Image do not
	 * match.
	 */
	public final String IMAGE = "java.awt.Image";

	/**
	 * getTransferDataFlavors<P>
	 * The only flavor of this DataContentHandler: image/gif as a java.awt.Image.
	 *
	 * @return DataFlavor[] The acceptable flavors for this DCH
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] {new ActivationDataFlavor(Image.class, "image/gif", "GIF Image")};
	}

	/**
	 * getTransferData<P>
	 * Returns the Image read from the DataSource if an image/gif Image is what is asked for,
	 * otherwise null is returned.
	 * @param df The kind of data that the CommandMap is trying to handle
	 * @param ds the raw data
	 */
	public Object getTransferData(DataFlavor df, DataSource ds) throws IOException
	{
		// A prefix test, so a MIME type with parameters after "image/gif" still matches.
		if(df.getMimeType().startsWith("image/gif") &&
				df.getRepresentationClass().getName().equals(IMAGE))
		{
			return getContent(ds);
		}
		else
		{
			return null;
		}
	}

	/**
	 * getContent<P>
	 * This method returns the content data of the DataSource as an Image.
	 *
	 * @param ds  from this DataSource the content is obtained from
	 * @return Object the Image, or null if the data is no image that can be read
	 * @exception IOException if the data can't be read
	 */
	public Object getContent(DataSource ds) throws IOException
	{
		InputStream in = ds.getInputStream();
		try
		{
			// ImageIO.read returns null when no installed reader recognises the data. The finally
			// closes the stream on success and on failure.
			return ImageIO.read(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * writeTo<P>
	 * This method writes the Image passed in as GIF. If the mime type is not image/gif or the
	 * object is not an Image, an IOException is thrown.
	 *
	 * @param obj  the Image to write
	 * @param mimeType the mime type to write
	 * @param os - where to write the result of this method to
	 * @exception IOException
	 */
	public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException
	{
		// An exact, case-sensitive match, unlike the prefix test in getTransferData. A null
		// mimeType throws NullPointerException.
		if(!mimeType.equals("image/gif"))
		{
			throw new IOException("Invalid content type \"" + mimeType + "\" for GifDCH");
		}
		if(!(obj instanceof Image))
		{
			throw new IOException("Object of " + (obj == null ? null : obj.getClass()) + " is no java.awt.Image");
		}

		RenderedImage image;
		if(obj instanceof RenderedImage)
		{
			image = (RenderedImage) obj;
		}
		else
		{
			Image src = (Image) obj;
			// ImageIO writes only RenderedImage, so other images are drawn onto an RGB buffer
			// first, dropping any transparency. If the size is not known yet, getWidth returns -1
			// and the BufferedImage constructor throws IllegalArgumentException.
			BufferedImage buffered = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics g = buffered.getGraphics();
			g.drawImage(src, 0, 0, null);
			g.dispose();
			image = buffered;
		}
		// ImageIO.write returns false when no writer handles GIF for this image.
		if(!ImageIO.write(image, "gif", os))
		{
			throw new IOException("No GIF writer for the image");
		}
	}

}
