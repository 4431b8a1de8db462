/*
 * Reads one encoded frame and paints its present pixels into a persistent ARGB image.
 * processImageData checks the uncompressed header (header word, version, size, cell and sample
 * counts) and inflates one zlib stream into the cell mask, the pixel masks and the r, g and b
 * arrays. applyImageData must follow each processing step: it copies the processed size, resizes
 * the image and writes each marked pixel. Pixels absent from a frame keep their earlier value.
 */
package com.fenvetro.media.screenshow.codec;

import com.fenvetro.io.ByteArrayInput;
import com.fenvetro.logging.Logging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes ScreenShow image data.
 */
public class ScreenShowDecoder extends CodecBase {

    private static Logging log = Logging.getLogging(ScreenShowDecoder.class);

    private final Inflater inflater = new Inflater();
    private final ByteArrayInput bai = new ByteArrayInput();

    /**
     * Kept across frames so cells a frame omits keep their previous pixels.
     */
    private BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private int processedWidth;
    private int processedHeight;
    protected int appliedWidth;
    protected int appliedHeight;

    static {
        log.configureDebugEnabled(false);
    }

    /**
     * Prepares the image for applying. Call it in some separate thread in order to makes applying in UI thread as
     * fast as possible.
     *
     * @param imageData data to process
     * @throws DataFormatException on decompression error
     * @throws IOException on IO error
     */
    public void processImageData(byte[] imageData) throws DataFormatException, IOException {
        bai.setBuffer(imageData);

        int header = bai.readInt();
        // Frames whose header word or version differ from the encoder's constants are rejected
        // before any buffer is touched.
        if (header != HEADER)
            throw new IllegalArgumentException("Invalid header: " + header);
        int version = bai.readCompactInt();
        if (version != VERSION)
            throw new IllegalArgumentException("Invalid version: " + version);
        int width = bai.readCompactInt();
        int height = bai.readCompactInt();
        // The bounds keep (pixels + CELL_SIZE - 1) in getCellsNum and width*height within int
        // range.
        if (width < 0 || height < 0 || width > Integer.MAX_VALUE - CELL_SIZE || height > Integer.MAX_VALUE - CELL_SIZE ||
            (long) width * height > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid image size: " + width + "x" + height);
        processedWidth = width;
        processedHeight = height;

        if (log.debugEnabled())
            log.debug(String.format("processImageData() processedWidth=%d, processedHeight=%d", processedWidth, processedHeight));

        int cells = bai.readCompactInt();
        int pixels = bai.readCompactInt();

        int widthCells = getCellsNum(processedWidth);
        int heightCells = getCellsNum(processedHeight);
        int bytesPerRow = (widthCells + 7) / 8;
        int cellMaskSize = bytesPerRow * heightCells;

        // The counts are capped by the cell grid and the pixel area, so the buffers sized by
        // ensureBufferCapacities are always large enough.
        if (cells < 0 || cells > (long) widthCells * heightCells)
            throw new IllegalArgumentException("Invalid cell count: " + cells);
        if (pixels < 0 || pixels > processedWidth * processedHeight)
            throw new IllegalArgumentException("Invalid pixel count: " + pixels);

        // The compressed stream starts right after the variable-length header, at the reader's
        // current position.
        inflater.reset();
        inflater.setInput(imageData, bai.getPosition(), imageData.length - bai.getPosition());

        ensureBufferCapacities(processedWidth, processedHeight);

        uncompress(cellMask, cellMaskSize);
        // Each present cell contributes 8*8/8 = 8 pixel-mask bytes.
        uncompress(pixelMasks, cells * CELL_SIZE * CELL_SIZE / 8);
        uncompress(r, pixels); // read red channel
        uncompress(g, pixels); // read green channel
        uncompress(b, pixels); // read blue channel
    }

    /**
     * Applies image data previously processed with {@link #processImageData(byte[])}. This method is very fast (everything
     * is done using arrays). Don't forget to redraw the component in UI thread after data applying.
     */
    public void applyImageData() {
        // Rewinding lets mergeCell read masks and samples from the start, in the order the encoder
        // wrote them.
        resetPointers();

        appliedWidth = processedWidth;
        appliedHeight = processedHeight;
        // The resize may leave the image larger than appliedWidth x appliedHeight. Only that
        // top-left area is written.
        image = resizeIfNeeded(image, appliedWidth, appliedHeight);
        int widthCells = getCellsNum(appliedWidth);
        int heightCells = getCellsNum(appliedHeight);
        int bytesPerRow = (widthCells + 7) / 8;

        DataBuffer buf = image.getRaster().getDataBuffer();
        // Row-major cell order must match the encoder's loop, because samples are consumed
        // sequentially.
        for (int cellY = 0; cellY < heightCells; cellY++)
            for (int cellX = 0; cellX < widthCells; cellX++)
                if (isBitSet(bytesPerRow * cellY, cellX))
                    mergeCell(cellX, cellY, buf);
    }

    /**
     * Returns current screen-show image data that is replaced every frame in {@link #applyImageData()}.
     * @return current screen-show image data
     */
    public BufferedImage getImage() {
        return image;
    }

    public int getWidth() {
        return appliedWidth;
    }

    public int getHeight() {
        return appliedHeight;
    }

    private void uncompress(byte[] buf, int len) throws DataFormatException {
        // Inflates until len bytes are filled. Running out of input first means truncated data,
        // and len 0 does nothing.
        for (int off = 0; off < len; off += inflater.inflate(buf, off, len - off)) {
            if (inflater.needsInput())
                throw new IllegalArgumentException("Corrupted image data");
        }
    }

    private void mergeCell(int cellX, int cellY, DataBuffer buf) {
        int oldPtr = pixelMasksPtr;
        int xMin = cellX * CELL_SIZE;
        // Edge cells are clipped, e.g. width 20 and cellX 2 give x from 16 to 19.
        int xMax = Math.min(xMin + CELL_SIZE, appliedWidth);
        int yMin = cellY * CELL_SIZE;
        int yMax = Math.min(yMin + CELL_SIZE, appliedHeight);
        for (int y = yMin; y < yMax; y++) {
            // The stride is the image's real width, which can exceed appliedWidth.
            int elemOffset = y * image.getWidth();
            int pixelMask = pixelMasks[pixelMasksPtr++];
            for (int x = xMin; x < xMax; x++)
                if ((pixelMask & (1 << (x - xMin))) != 0)
                    buf.setElem(x + elemOffset, readSample());
        }
        // Always advances eight mask bytes, even when an edge cell has fewer rows, matching the
        // encoder's padding.
        pixelMasksPtr = oldPtr + CELL_SIZE;
    }

    private int readSample() {
        // Alpha is forced opaque, and each channel byte is masked to 0..255.
        return 0xff000000 | (r[rPtr++] & 0xff) << 16 | (g[gPtr++] & 0xff) << 8 | (b[bPtr++] & 0xff);
    }

    private boolean isBitSet(int pos, int bitOffset) {
        // cellX >> 3 picks the byte within the row and cellX & 7 picks the bit, least significant
        // bit first, e.g. cellX 10 gives byte 1, bit 2.
        return (cellMask[pos + (bitOffset >> 3)] & (1 << (bitOffset & 7))) != 0;
    }
}
