/*
 * Checks that, once the factory is installed on javax.activation.DataHandler, text/xml bytes are
 * read as a StreamSource and written back, and image/gif goes both ways between bytes and a
 * BufferedImage. Other types fall back to the raw InputStream, with no flavors and an empty write.
 * A failed read of XML passes its IOException on, and objects or flavors that do not fit are
 * refused. The factory is installed once before any test builds a DataHandler. The in-memory Bytes
 * source feeds the reading side, and write drives the writing side through the same handlers.
 */
package com.ixretia.saaj.soap.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content handlers through javax.activation.DataHandler, with the factory installed as a caller does.
 */
public class DataContentHandlerFactoryImplTest {

    /**
     * In-memory DataSource of fixed bytes and a fixed MIME type. Each getInputStream opens a new
     * stream over the same array, so the content can be read more than once. The write side is
     * unsupported because only reading goes through it.
     */
    static class Bytes implements DataSource {
        private final byte[] data;
        private final String type;

        Bytes(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        public OutputStream getOutputStream() {
            throw new UnsupportedOperationException();
        }

        public String getContentType() {
            return type;
        }

        public String getName() {
            return "bytes";
        }
    }

    @BeforeClass
    public static void install() {
        // JavaBeans Activation lets the factory be set once per JVM and throws an Error on a
        // second call, so it is installed once for the whole class rather than before each test.
        DataHandler.setDataContentHandlerFactory(new DataContentHandlerFactoryImpl());
    }

    private static byte[] write(Object content, String type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DataHandler picks the content handler from the factory by the given MIME type and writes
        // the object through it. For an unregistered type nothing is written, as the unknown-type
        // case checks.
        new DataHandler(content, type).writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void xmlIsReadAsStreamSourceAndWrittenBack() throws Exception {
        DataHandler handler = new DataHandler(new Bytes("<a><b>1</b></a>".getBytes("UTF-8"), "text/xml"));
        StreamSource source = (StreamSource) handler.getContent();
        String written = new String(write(source, "text/xml"), "UTF-8");
        // endsWith rather than equals leaves room for an XML declaration the transformer may write
        // before the element.
        assertTrue(written, written.endsWith("<a><b>1</b></a>"));
        assertEquals(StreamSource.class, handler.getTransferDataFlavors()[0].getRepresentationClass());
    }

    @Test
    public void gifIsReadAsImageAndWrittenBack() throws Exception {
        BufferedImage picture = new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB);
        // Only pixel (3,0) is white; the rest stays black because a new TYPE_INT_RGB image starts
        // at zero. getRGB also reports an alpha byte, hence the 0xffffff masks below.
        picture.setRGB(3, 0, 0xffffff);
        byte[] gif = write(picture, "image/gif");
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));

        DataHandler handler = new DataHandler(new Bytes(gif, "image/gif"));
        BufferedImage read = (BufferedImage) handler.getContent();
        assertEquals(5, read.getWidth());
        assertEquals(2, read.getHeight());
        assertEquals(0xffffff, read.getRGB(3, 0) & 0xffffff);
        assertEquals(0, read.getRGB(0, 0) & 0xffffff);
        DataFlavor flavor = handler.getTransferDataFlavors()[0];
        assertEquals("image/gif", flavor.getMimeType());
        assertEquals(5, ((BufferedImage) handler.getTransferData(flavor)).getWidth());
    }

    @Test
    public void unknownTypeIsReadAsStream() throws Exception {
        DataHandler handler = new DataHandler(new Bytes(new byte[] {7, 8}, "application/x-unknown"));
        InputStream in = (InputStream) handler.getContent();
        assertEquals(7, in.read());
        // The fallback offers no transfer flavors, and writing any object as that type yields zero
        // bytes.
        assertEquals(0, handler.getTransferDataFlavors().length);
        assertEquals(0, write("ignored", "application/x-unknown").length);
    }

    @Test
    public void xmlThatCannotBeReadWholeIsAnError() throws Exception {
        // The source gives "<a>" and then throws on the next read, so the stream breaks partway.
        // Both getContent and getTransferData must pass the IOException on rather than return the
        // fragment.
        DataHandler handler = new DataHandler(new Bytes("<a>".getBytes("UTF-8"), "text/xml") {
            public InputStream getInputStream() {
                return new SequenceInputStream(super.getInputStream(), new InputStream() {
                    public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                });
            }
        });
        try {
            handler.getContent();
            fail("a part of the XML read as all of it");
        } catch (IOException e) {
            assertEquals("connection reset", e.getMessage());
        }
        try {
            handler.getTransferData(handler.getTransferDataFlavors()[0]);
            fail("a part of the XML given as all of it");
        } catch (IOException e) {
            assertEquals("connection reset", e.getMessage());
        }
    }

    @Test
    public void wrongObjectOrFlavorIsRefused() throws Exception {
        try {
            write("not an image", "image/gif");
            fail("string written as GIF");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("java.awt.Image"));
        }
        try {
            write("not a source", "text/xml");
            fail("string written as XML");
        } catch (IOException e) {
            // the transformer refuses it
        }
        // Asking for a flavor the handler does not offer gives null, even over empty data, for
        // both the GIF and the XML handler.
        DataHandler gif = new DataHandler(new Bytes(new byte[0], "image/gif"));
        assertNull(gif.getTransferData(new DataFlavor(String.class, "text/plain")));
        DataHandler xml = new DataHandler(new Bytes(new byte[0], "text/xml"));
        assertNull(xml.getTransferData(new DataFlavor(String.class, "text/plain")));
    }
}
