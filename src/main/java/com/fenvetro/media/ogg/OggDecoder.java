/*
 * Parses Ogg pages from a DataInput into one reusable OggPage and hands out their packets.
 * readHeader scans to the next "OggS" and loads the fixed 27-byte header. readBody then loads the
 * lacing table and data and checks the CRC, after which packet data is available.
 * writePacketDataTo walks the lacing values from a cursor, copying one packet or packet fragment
 * per call, and isPacketComplete tells whether that fragment ended the packet. Each new header
 * invalidates the previous body.
 */
package com.fenvetro.media.ogg;

import com.fenvetro.media.ogg.util.CRC32;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public class OggDecoder {

    private final OggPage           page = new OggPage();
    private boolean                 bodyRead;
    private int                     segment;
    private int                     dataPtr;
    private boolean                 packetComplete;

    public boolean isContinued() {
        return page.isContinued();
    }

    public boolean isBOS() {
        return page.isBOS();
    }

    public boolean isEOS() {
        return page.isEOS();
    }

    public long getPosition() {
        return page.getGranulePosition();
    }

    public int getStreamId() {
        return page.getBitstreamSerialNumber();
    }

    public int getPageNumber() {
        return page.getPageSequenceNumber();
    }

    /**
     * The magic itself is not copied: OggPage already holds "OggS" in its first four bytes, so the
     * buffer matches the page as stored for the CRC. Returns false at end of input when no magic
     * is found.
     */
    public boolean readHeader(DataInput in) throws IOException {
        if (!seekForMagic(in))
            return false;

        readVersion(in);

        in.readFully(page.bytes, 5, 22);
        bodyRead = false;
        return true;
    }

    public void readBody(DataInput in) throws IOException {
        int segmentsNum = page.getPageSegments();
        // Lacing values go right after the 27-byte header, and the data follows them.
        in.readFully(page.bytes, 27, segmentsNum);
        int dataOffset = 27 + segmentsNum;

        // compute full segment data size
        int dataSize = 0;
        for (int i = 0; i < segmentsNum; i++) {
            dataSize += page.getSegmentSize(i);
        }

        // read data
        in.readFully(page.bytes, dataOffset, dataSize);

        // check CRC Checksum
        int crc = page.getCRCChecksum();
        // The checksum field is zeroed while the CRC is computed, as the Ogg CRC is defined over
        // the page with that field zero. It is restored afterwards so writePage emits the original
        // bytes.
        page.setCRCChecksum(0);
        if (crc != CRC32.compute(page.bytes, 0, dataOffset + dataSize)) {
            throw new OggException("CRC failed!");
        }
        page.setCRCChecksum(crc);

        bodyRead = true;
        segment = 0;
        dataPtr = dataOffset;
    }

    public boolean readPage(DataInput in) throws IOException {
        if (!readHeader(in))
            return false;
        readBody(in);
        return true;
    }

    public void writePage(DataOutput out) throws IOException {
        if (!bodyRead)
            throw new IllegalStateException();

        int segments = page.getPageSegments();
        int dataSize = 0;
        for (int i = 0; i < segments; i++)
            dataSize += page.getSegmentSize(i);

        out.write(page.bytes, 0, 27 + segments + dataSize);
    }

    // =========== packet data ===========

    public boolean isPacketDataAvailable() {
        // True while unread lacing values remain on a page whose body was loaded.
        return bodyRead && segment < page.getPageSegments();
    }

    /**
     * Consumes lacing values from the cursor until one below 255 ends the packet. If the page runs
     * out first, packetComplete stays false because the packet continues on the next page.
     * Example: lacing 255, 255, 10 gives 520 bytes and completes, and a single 0 gives an empty
     * complete packet. Returns the byte count written.
     */
    public int writePacketDataTo(OutputStream os) throws IOException {
        if (!bodyRead)
            throw new IllegalStateException("Page body wasn't read!");

        int packetSize = 0;
        packetComplete = false;
        int segmentsNum = page.getPageSegments();
        // find packet segments
        while (segment < segmentsNum) {
            int segmentSize = page.getSegmentSize(segment++);
            packetSize += segmentSize;
            if (segmentSize < 255) { // this segment ends packet
                packetComplete = true;
                break;
            }
        }
        // copy data from page to OutputStream
        os.write(page.bytes, dataPtr, packetSize);
        dataPtr += packetSize;
        return packetSize;
    }

    public boolean isPacketComplete() {
        if (!bodyRead)
            throw new IllegalStateException("Page body wasn't read!");

        return packetComplete;
    }

    // =========== internals ===========

    private void readVersion(DataInput in) throws IOException {
        byte version = in.readByte();
        if ((byte)0 != version)
            throw new OggException("Unsupported format version: " + version);
        page.setVersion(version);
    }

    private static final byte MAGIC0 = 'O';
    private static final byte MAGIC1 = 'g';
    private static final byte MAGIC2 = 'g';
    private static final byte MAGIC3 = 'S';

    /**
     * On a mismatch, the byte just read is kept in b and retested as a possible 'O', so a run like
     * "OOggS" is still found. End of input at any point yields false.
     */
    private static boolean seekForMagic(DataInput in) throws IOException {
        try {
            byte b = in.readByte();
            while (true) {
                if (b == MAGIC0) {
                    if ((b = in.readByte()) == MAGIC1) {
                        if ((b = in.readByte()) == MAGIC2) {
                            if ((b = in.readByte()) == MAGIC3) {
                                return true;
                            }
                        }
                    }
                } else b = in.readByte();
            }
        } catch (EOFException e) {
            return false;
        }
    }
}
