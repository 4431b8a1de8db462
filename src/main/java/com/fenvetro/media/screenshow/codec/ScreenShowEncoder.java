/*
 * Encodes captured frames as changes against the previously encoded frame. Each 8x8 cell is either
 * sent whole, when a rotating key schedule selects it, or reduced to the pixels that differ from
 * oldImage, and is left out if none differ. Callers draw into the Graphics from getGraphics and
 * then call encodeFrame. That method optionally scales the capture, writes the header, builds
 * masks and samples, deflates them and swaps newImage with oldImage. With zoom 1 the capture goes
 * straight into newImage. Otherwise it goes into originalImage and is scaled into newImage.
 */
package com.fenvetro.media.screenshow.codec;

import com.fenvetro.qd.util.ByteArrayDataOutput;
import com.fenvetro.qd.util.CompactInt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * Encode image data for transmission.
 */
public class ScreenShowEncoder extends CodecBase {

    public static final int KEY_INTERVAL = 128; // each cell is sent whole once every 128 frames
    /**
     * Row offset of the key schedule, about 79.11 (128 times 0.618), so key cells in neighbouring
     * rows fall in different columns.
     */
    private static final double KEY_SHIFT = KEY_INTERVAL * (Math.sqrt(5) - 1) / 2;

    private final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
    private final ByteArrayDataOutput bado = new ByteArrayDataOutput();

    private BufferedImage originalImage;
    /**
     * newImage receives the frame being encoded and oldImage holds the last encoded frame. The two
     * are swapped after every encode.
     */
    private BufferedImage newImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private BufferedImage oldImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private Dimension originalSize = new Dimension(0, 0);
    private Dimension size = new Dimension(0, 0);
    private Dimension prevSize = new Dimension(0, 0);
    private int compressedIndex;
    /**
     * Holds the header and the deflated payload. deflate doubles it when full.
     */
    private byte[] compressedBuffer = new byte[65536];
    /**
     * Advances once per encodeFrame and shifts which cells are keys.
     */
    private int frameCounter;
    private double zoom = 1.0;

    //not thread safe
    public Graphics getGraphics(Dimension captureSize) {
        Graphics g;
        if (zoom == 1.0) {
            // With zoom 1 the capture is drawn straight into the image that gets encoded.
            newImage = ensureImageSize(newImage, captureSize.width, captureSize.height);
            g = newImage.getGraphics();
        } else {
            originalImage = ensureImageSize(originalImage, captureSize.width, captureSize.height);
            g = originalImage.getGraphics();
        }
        // The clip keeps drawing inside the capture area, because a reused image may be larger.
        g.setClip(0, 0, captureSize.width, captureSize.height);

        originalSize = captureSize;
        // The scaled size truncates, e.g. 1000x700 at zoom 0.5 gives 500x350.
        size = new Dimension((int)(captureSize.width * zoom), (int)(captureSize.height * zoom));

        // When the encoded size changes, area of oldImage newly inside the frame is zeroed, so
        // leftovers from an earlier larger frame are not treated as unchanged.
        if (!size.equals(prevSize))
            cleanupOldImage();

        return g;
    }

    //not thread safe
    public byte[] encodeFrame() throws IOException {
        // Order matters: rewind the pointers, scale into newImage, encode against oldImage, then
        // swap.
        resetPointers();
        prepareImage();
        writeAndCompress();

        // swap images
        BufferedImage tmp = newImage;
        // The just-encoded frame becomes the reference for the next diff, and the old reference
        // buffer is reused as the next target.
        newImage = oldImage;
        oldImage = tmp;

        prevSize = size;
        frameCounter++;

        // Copies out exactly the bytes written, because compressedBuffer is reused.
        byte[] result = new byte[compressedIndex];
        System.arraycopy(compressedBuffer, 0, result, 0, compressedIndex);
        return result;
    }

    //not thread safe
    public void reset() {
        // Zeroes the reference over the last encoded size, so the next frame sends every pixel
        // whose value is not 0.
        DataBuffer oldBuf = oldImage.getRaster().getDataBuffer();
        for (int y = 0; y < prevSize.height; y++) {
            int elemOffset = y * oldImage.getWidth();
            for (int x = 0; x < prevSize.width; x++)
                oldBuf.setElem(x + elemOffset, 0);
        }
    }

    //not thread safe
    private void cleanupOldImage() {
        DataBuffer oldBuf = oldImage.getRaster().getDataBuffer();
        // Zeroes three disjoint regions: the right strip, the bottom strip and the bottom-right
        // corner, each clamped to oldImage's real size. E.g. a change from 100x100 to 120x110
        // zeroes x 100..119 for y<100, y 100..109 for x<100, and the 20x10 corner.
        if (size.width > prevSize.width) {
            int h = Math.min(size.height, prevSize.height);
            int w = Math.min(size.width, oldImage.getWidth());
            for (int y = 0; y < h; y++) {
                int elemOffset = y * oldImage.getWidth();
                for (int x = prevSize.width; x < w; x++)
                    oldBuf.setElem(x + elemOffset, 0);
            }
        }
        if (size.height > prevSize.height) {
            int h = Math.min(size.height, oldImage.getHeight());
            int w = Math.min(size.width, prevSize.width);
            for (int y = prevSize.height; y < h; y++) {
                int elemOffset = y * oldImage.getWidth();
                for (int x = 0; x < w; x++)
                    oldBuf.setElem(x + elemOffset, 0);
            }
        }
        if (size.height > prevSize.height && size.width > prevSize.width) {
            int h = Math.min(size.height, oldImage.getHeight());
            int w = Math.min(size.width, oldImage.getWidth());
            for (int y = prevSize.height; y < h; y++) {
                int elemOffset = y * oldImage.getWidth();
                for (int x = prevSize.width; x < w; x++)
                    oldBuf.setElem(x + elemOffset, 0);
            }
        }
    }

    //not thread safe
    private void prepareImage() {
        // With zoom 1, newImage already holds the capture.
        if (zoom == 1.0)
            return;

        newImage = ensureImageSize(newImage, size.width, size.height);

        // Only the captured region is scaled, because originalImage may be larger than
        // originalSize.
        Image image = originalImage.
                getSubimage(0, 0, originalSize.width, originalSize.height).
                getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH);

        newImage.getGraphics().drawImage(image, 0, 0, null);
    }

    //not thread safe
    private void writeAndCompress() throws IOException {
        // Raw bytes
        ensureBufferCapacities(size.width, size.height);

        // datagram
        bado.setBuffer(compressedBuffer);
        // The header is written uncompressed, in the order the decoder reads it.
        bado.writeInt(HEADER);
        CompactInt.writeInt(bado, VERSION);         // version
        CompactInt.writeInt(bado, size.width);      // image width
        CompactInt.writeInt(bado, size.height);     // image height

        int widthCells = getCellsNum(size.width);
        int heightCells = getCellsNum(size.height);
        int bytesPerRow = (widthCells + 7) / 8;
        int cellMaskSize = bytesPerRow * heightCells;
        // Only the prefix in use is cleared, because the reused buffer can be longer.
        Arrays.fill(cellMask, 0, cellMaskSize, (byte) 0);

        // 1. differential image encoding
        int filledCells = 0;
        // Row-major order must match the decoder's applyImageData loop.
        for (int cellY = 0; cellY < heightCells; cellY++)
            for (int cellX = 0; cellX < widthCells; cellX++)
                if (isKeyCell(cellX, cellY, frameCounter)) {
                    writeBit(bytesPerRow * cellY, cellX);
                    filledCells++;
                    writeSolidCell(cellX, cellY);
                } else if (writeDiffCell(cellX, cellY)) {
                    writeBit(bytesPerRow * cellY, cellX);
                    filledCells++;
                }

        // rPtr also equals gPtr and bPtr, because writeSample advances all three together.
        CompactInt.writeInt(bado, filledCells);
        CompactInt.writeInt(bado, rPtr);

        // 2. compressing it all to the datagram, then copy it to the resulting byte array
        deflater.reset();
        // Deflated output is appended right after the header bytes.
        compressedIndex = bado.getPosition();

        // The five arrays are fed in sequence into one deflate stream. pixelMasksPtr equals
        // filledCells*8 here, matching the decoder's expected length.
        compress(cellMask, cellMaskSize);
        compress(pixelMasks, pixelMasksPtr);
        compress(r, rPtr);
        compress(g, gPtr);
        compress(b, bPtr);

        // finish plus draining until finished flushes the final block and stream trailer.
        deflater.finish();

        while (!deflater.finished())
            deflate();
    }

    private void compress(byte[] buf, int len) {
        deflater.setInput(buf, 0, len);
        // Drains output until the deflater has consumed all input given by setInput.
        while (!deflater.needsInput())
            deflate();
    }

    private void deflate() {
        // Doubles the buffer when it is full, e.g. 65536 to 131072, keeping the bytes already
        // written.
        if (compressedIndex >= compressedBuffer.length) {
            byte[] tmp = new byte[2 * compressedIndex];
            System.arraycopy(compressedBuffer, 0, tmp, 0, compressedIndex);
            compressedBuffer = tmp;
        }
        compressedIndex += deflater.deflate(compressedBuffer, compressedIndex, compressedBuffer.length - compressedIndex);
    }

    private void writeSolidCell(int cellX, int cellY) {
        int oldPtr = pixelMasksPtr;
        int xMin = cellX * CELL_SIZE;
        int xMax = Math.min(xMin + CELL_SIZE, size.width);
        int yMin = cellY * CELL_SIZE;
        int yMax = Math.min(yMin + CELL_SIZE, size.height);
        DataBuffer newBuf = newImage.getRaster().getDataBuffer();
        for (int y = yMin; y < yMax; y++) {
            // A key cell sends every pixel inside its clipped bounds, unchanged or not.
            byte pixelMask = 0;
            int elemOffset = y * newImage.getWidth();
            for (int x = xMin; x < xMax; x++) {
                int sample = newBuf.getElem(x + elemOffset);
                pixelMask |= (byte) (1 << (x - xMin));
                writeSample(sample);
            }
            pixelMasks[pixelMasksPtr++] = pixelMask;
        }
        // Pads short edge cells to eight mask bytes so the decoder's fixed advance stays aligned.
        while (pixelMasksPtr < oldPtr + CELL_SIZE)
            pixelMasks[pixelMasksPtr++] = 0;
    }

    private boolean writeDiffCell(int cellX, int cellY) {
        int diffs = 0;
        int oldPtr = pixelMasksPtr;
        int xMin = cellX * CELL_SIZE;
        int xMax = Math.min(xMin + CELL_SIZE, size.width);
        int yMin = cellY * CELL_SIZE;
        int yMax = Math.min(yMin + CELL_SIZE, size.height);
        DataBuffer newBuf = newImage.getRaster().getDataBuffer();
        DataBuffer oldBuf = oldImage.getRaster().getDataBuffer();
        for (int y = yMin; y < yMax; y++) {
            byte pixelMask = 0;
            int newElemOffset = y * newImage.getWidth();
            int oldElemOffset = y * oldImage.getWidth();
            for (int x = xMin; x < xMax; x++) {
                int sample = newBuf.getElem(x + newElemOffset);
                // Pixels outside the reference image compare against 0.
                int oldSample = (x < oldImage.getWidth() && y < oldImage.getHeight())
                        ? oldBuf.getElem(x + oldElemOffset) : 0;
                if (sample != oldSample) {
                    pixelMask |= (byte) (1 << (x - xMin));
                    writeSample(sample);
                    diffs++;
                }
            }
            // The mask is written before it is known whether any pixel differs. It is rolled back
            // below if none does.
            pixelMasks[pixelMasksPtr++] = pixelMask;
        }
        if (diffs > 0) {
            while (pixelMasksPtr < oldPtr + CELL_SIZE)
                pixelMasks[pixelMasksPtr++] = 0;
            return true;
        } else {
            pixelMasksPtr = oldPtr; // unchanged cell: drop its pixel masks
            return false;
        }
    }

    private void writeSample(int sample) {
        // Only the low 24 bits are kept, because the decoder rebuilds alpha as opaque.
        r[rPtr++] = (byte)(sample >>> 16);
        g[gPtr++] = (byte)(sample >>> 8);
        b[bPtr++] = (byte)sample;
    }

    private void writeBit(int pos, int bitOffset) {
        // Least-significant-bit-first order within each byte, matching the decoder's isBitSet.
        cellMask[pos + (bitOffset >> 3)] |= 1 << (bitOffset & 7);
    }

    private static boolean isKeyCell(int x, int y, int n) {
        // The int cast truncates toward zero, e.g. y=1, x=79, n=0 gives (int)0.11 = 0, so that
        // cell is a key cell.
        return ((int)(y * KEY_SHIFT - x + n)) % KEY_INTERVAL == 0;
    }

    public void setZoom(double zoom) {
        // Only recomputes size from the last capture size. Clearing oldImage for the size change
        // happens in the next getGraphics call.
        if (this.zoom == zoom)
            return;

        this.zoom = zoom;
        size = new Dimension((int)(originalSize.width * zoom), (int)(originalSize.height * zoom));
    }

    public double getZoom() {
        return zoom;
    }
}
