/*
 * Runs frames through one ScreenShowEncoder and ScreenShowDecoder pair and compares the decoded
 * pixels with the same drawing made on a plain image. A frame is drawn on the Graphics returned by
 * getGraphics(size), turned into bytes by encodeFrame, and read with processImageData and then
 * applyImageData. The pair keeps state between frames, so the tests check that later frames send
 * fewer bytes, that a size change, zoom and reset still decode exactly, and that a damaged header
 * or truncated data raise IllegalArgumentException.
 */
package com.fenvetro.media.screenshow.codec;

import org.junit.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ScreenShowCodecTest {

    /**
     * One pair per test instance. send() relies on the decoder still holding the previous frame,
     * so changed cells apply on top of it.
     */
    private final ScreenShowEncoder encoder = new ScreenShowEncoder();
    private final ScreenShowDecoder decoder = new ScreenShowDecoder();

    @Test
    public void decodedFramesEqualWhatWasDrawn() throws Exception {
        // 70 = 8*8+6 and 45 = 5*8+5, so partial cells sit along the right and bottom edges.
        Dimension size = new Dimension(70, 45); // not a whole number of 8-pixel cells
        byte[] full = null;
        for (int frame = 0; frame < 6; frame++) {
            // The red square moves 7 pixels per frame, from x 0 to 35, so each later frame changes
            // only a few cells.
            int at = frame * 7;
            byte[] data = send(size, g -> {
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, 0, 70, 45);
                g.setColor(new Color(200, 30, 60));
                g.fillRect(at, 10, 12, 12);
                g.drawString("ab", 40, 40);
            });
            // The first frame is kept as the size reference; every later frame must be smaller.
            if (frame == 0)
                full = data;
            else
                assertTrue("only the changed cells travel", data.length < full.length);
        }
        // after a size change
        send(new Dimension(40, 60), g -> {
            g.setColor(Color.ORANGE);
            g.fillRect(0, 0, 40, 60);
            g.setColor(Color.BLUE);
            g.fillOval(5, 5, 30, 50);
        });
    }

    @Test
    public void zoomHalvesTheImage() throws Exception {
        encoder.setZoom(0.5);
        // Drawn at 64x48; with zoom 0.5 the decoded picture is 32x24, so the check samples its
        // centre at (16,12).
        Graphics g = encoder.getGraphics(new Dimension(64, 48));
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 64, 48);
        decoder.processImageData(encoder.encodeFrame());
        decoder.applyImageData();
        assertEquals(32, decoder.getWidth());
        assertEquals(24, decoder.getHeight());
        assertEquals(Color.GREEN.getRGB(), decoder.getImage().getRGB(16, 12));
    }

    @Test
    public void afterResetAFrameCarriesTheWholePicture() throws Exception {
        Consumer<Graphics> picture = g -> {
            g.setColor(Color.MAGENTA);
            g.fillRect(0, 0, 64, 64);
        };
        send(new Dimension(64, 64), picture);
        // After reset, a decoder that never saw an earlier frame must rebuild the whole picture
        // from the next frame alone; the far corner (63,63) is checked.
        encoder.reset();
        ScreenShowDecoder fresh = new ScreenShowDecoder();
        Graphics g = encoder.getGraphics(new Dimension(64, 64));
        picture.accept(g);
        fresh.processImageData(encoder.encodeFrame());
        fresh.applyImageData();
        assertEquals(Color.MAGENTA.getRGB(), fresh.getImage().getRGB(63, 63));
    }

    @Test
    public void corruptedDataIsRejected() throws Exception {
        byte[] data = send(new Dimension(32, 32), g -> g.fillRect(0, 0, 32, 32));
        byte[] badHeader = data.clone();
        // Zeroing the first byte spoils the header, and dropping the last 8 bytes leaves the body
        // short.
        badHeader[0] = 0;
        byte[] truncated = Arrays.copyOf(data, data.length - 8);
        for (byte[] broken : new byte[][] {badHeader, truncated}) {
            try {
                // A fresh decoder each time, so that state left by the good frame cannot affect
                // the outcome.
                new ScreenShowDecoder().processImageData(broken);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** Draws a frame, sends it through the codec and checks the decoded picture; returns the frame's bytes. */
    private byte[] send(Dimension size, Consumer<Graphics> drawing) throws Exception {
        Graphics g = encoder.getGraphics(size);
        drawing.accept(g);
        // The same drawing calls on a plain ARGB image give the expected pixels.
        BufferedImage drawn = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        drawing.accept(drawn.getGraphics());
        byte[] data = encoder.encodeFrame();
        decoder.processImageData(data);
        // Decoding takes two calls, processImageData then applyImageData, before the size and
        // pixels are read.
        decoder.applyImageData();
        assertEquals(size.width, decoder.getWidth());
        assertEquals(size.height, decoder.getHeight());
        // Every pixel must match exactly, so no loss is tolerated; the message names the failing
        // x,y.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                assertEquals(x + "," + y, drawn.getRGB(x, y), decoder.getImage().getRGB(x, y));
        return data;
    }
}
