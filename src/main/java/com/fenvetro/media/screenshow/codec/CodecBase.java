/*
 * Holds the buffers and geometry shared by an image codec built on 8x8 cells. A bit mask marks the
 * cells present in a frame, per-cell pixel masks (one byte per row, eight per cell) mark the
 * pixels present, and the r, g and b arrays hold those pixels' samples in order. The encoder and
 * decoder subclasses fill or consume these arrays through shared pointers, which resetPointers
 * rewinds each frame. Buffers and images grow with a 1.2x hysteresis so that small size changes
 * reuse storage.
 */
package com.fenvetro.media.screenshow.codec;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Internal class for image encoding/decoding
 */
abstract class CodecBase {
    protected static final int VERSION = 1;
    protected static final int HEADER = 0x5353460A; // "SSF\n"
    /**
     * Eight pixels per cell row lets each row's pixel mask fit in one byte.
     */
    protected static final int CELL_SIZE = 8;
    private static final double RESIZE_FACTOR = 1.2;

    // returns ceil(pixels / CELL_SIZE)
    static int getCellsNum(int pixels) {
        return (pixels + CELL_SIZE - 1) / CELL_SIZE;
    }

    // returns size in bytes of the cell bit mask: one bit per cell, each row padded to whole bytes
    static int getCellMaskSize(int width, int height) {
        // E.g. 100x20 px gives 13 cells across (2 bytes per row) and 3 cell rows, so 6 bytes.
        return ((getCellsNum(width) + 7) / 8) * getCellsNum(height);
    }

    /**
     * Eight bytes per cell whatever its clipped size, e.g. 100x20 px needs 13*3*8 = 312 bytes.
     */
    static int getPixelMasksSize(int width, int height) {
        return getCellsNum(width) * getCellsNum(height) * CELL_SIZE;
    }

    byte[] cellMask = new byte[0];
    byte[] pixelMasks = new byte[0];
    byte[] r = new byte[0];
    byte[] g = new byte[0];
    byte[] b = new byte[0];
    int pixelMasksPtr;
    int rPtr;
    int gPtr;
    int bPtr;

    void resetPointers() {
        pixelMasksPtr = 0;
        rPtr = 0;
        gPtr = 0;
        bPtr = 0;
    }

    void ensureBufferCapacities(int newWidth, int newHeight) {
        int cellMaskSize = getCellMaskSize(newWidth, newHeight);
        if (cellMask.length < cellMaskSize)
            cellMask = new byte[Math.max(cellMaskSize, (int)(cellMask.length * RESIZE_FACTOR))];
        int pixelMasksSize = getPixelMasksSize(newWidth, newHeight);
        if (pixelMasks.length < pixelMasksSize)
            pixelMasks = new byte[Math.max(pixelMasksSize, (int)(pixelMasks.length * RESIZE_FACTOR))];
        int pixels = newWidth * newHeight;
        if (r.length < pixels)
            r = new byte[Math.max(pixels, (int)(r.length * RESIZE_FACTOR))];
        if (g.length < pixels)
            g = new byte[Math.max(pixels, (int)(g.length * RESIZE_FACTOR))];
        if (b.length < pixels)
            b = new byte[Math.max(pixels, (int)(b.length * RESIZE_FACTOR))];
    }

    /**
     * When a new image is needed, the old content is copied to its origin, so pixels no frame has
     * overwritten persist.
     */
    static BufferedImage resizeIfNeeded(BufferedImage oldImg, int newWidth, int newHeight) {
        BufferedImage newImg = ensureImageSize(oldImg, newWidth, newHeight);
        if (newImg == oldImg)
            return oldImg;

        if (oldImg != null) {
            Graphics g = newImg.getGraphics();
            g.drawImage(oldImg, 0, 0, null);
            g.dispose();
        }
        return newImg;
    }

    /**
     * A null image gets the exact requested size. Otherwise the size is adjusted, so the result
     * may be larger than requested and callers must use getWidth() as the row stride.
     */
    static BufferedImage ensureImageSize(BufferedImage image, int newWidth, int newHeight) {
        if (image == null)
            return new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);

        newWidth = getAdjustedSize(image.getWidth(), newWidth);
        newHeight = getAdjustedSize(image.getHeight(), newHeight);

        if (newWidth == image.getWidth() && newHeight == image.getHeight())
            return image;

        return new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
    }

    private static int getAdjustedSize(int oldSize, int newSize) {
        // With old size 100: a new size in (83.3,100] keeps 100, 110 becomes 120, and 130 or 50
        // are used as given.
        if (newSize > oldSize / RESIZE_FACTOR && newSize <= oldSize) {
            return oldSize;
        } else {
            int increasedSize = (int)(oldSize * RESIZE_FACTOR);
            if (newSize > oldSize && newSize < increasedSize)
                return increasedSize;
            else
                return newSize;
        }
    }
}
