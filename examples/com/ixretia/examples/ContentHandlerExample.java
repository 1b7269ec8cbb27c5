/*
 * Registers DataContentHandlerFactoryImpl as the content handler factory and then converts three
 * kinds of in-memory content through DataHandler. XML bytes are read as an object and written back
 * as text, a generated picture is written as image/gif and read back as an Image, and bytes of an
 * unregistered type are read back as an InputStream. Each read goes through BytesDataSource, and
 * each write goes through DataHandler(object, type).writeTo.
 */
package com.ixretia.examples;

import com.ixretia.saaj.soap.activation.DataContentHandlerFactoryImpl;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/**
 * Installs the content handler factory and turns MIME content into Java objects
 * and back through javax.activation.DataHandler: text/xml, image/gif and an unknown type.
 */
public class ContentHandlerExample {

    /** Content held in memory. */
    static class BytesDataSource implements DataSource {
        private final byte[] data;
        private final String type;

        BytesDataSource(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        /**
         * DataHandler only reads from this source here, so refusing to open a stream for writing
         * is enough.
         */
        public OutputStream getOutputStream() {
            throw new UnsupportedOperationException("read only");
        }

        public String getContentType() {
            return type;
        }

        public String getName() {
            return "memory";
        }
    }

    public static void main(String[] args) throws Exception {
        // The factory must be installed before the first getContent or writeTo, and
        // javax.activation allows setting it only once per JVM.
        DataHandler.setDataContentHandlerFactory(new DataContentHandlerFactoryImpl());

        byte[] xml = "<order><item>tea</item></order>".getBytes("UTF-8");
        Object source = new DataHandler(new BytesDataSource(xml, "text/xml")).getContent();
        System.out.println("text/xml read as " + source.getClass().getName());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataHandler(source, "text/xml").writeTo(out);
        System.out.println("text/xml written back: " + out.toString("UTF-8"));

        // The picture is 4x3 with one red pixel at (1,1), so the width and height printed after
        // reading it back can be compared with 4x3.
        BufferedImage picture = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(1, 1, Color.RED.getRGB());
        out = new ByteArrayOutputStream();
        new DataHandler(picture, "image/gif").writeTo(out);
        byte[] gif = out.toByteArray();
        // The first six bytes are the GIF signature, which is ASCII; the output must have at least
        // six bytes or the String constructor throws.
        System.out.println("image/gif written: " + gif.length + " bytes, header " + new String(gif, 0, 6, "US-ASCII"));
        Image image = (Image) new DataHandler(new BytesDataSource(gif, "image/gif")).getContent();
        System.out.println("image/gif read as " + image.getClass().getName() + " " + image.getWidth(null) + "x" + image.getHeight(null));

        Object raw = new DataHandler(new BytesDataSource(new byte[] {1, 2, 3}, "application/x-unknown")).getContent();
        System.out.println("application/x-unknown read as " + raw.getClass().getName() + " with " + ((InputStream) raw).available() + " bytes");
    }
}
