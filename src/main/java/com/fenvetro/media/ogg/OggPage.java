/*
 * Holds one Ogg page in a byte array big enough for the largest page, with accessors that read and
 * write header fields in place. Multi-byte fields go through a little-endian ByteBuffer view of
 * the same array. The flag setters change single bits of the header-type byte. Range checks reject
 * values outside 0..255 and segment indexes above 254.
 */
package com.fenvetro.media.ogg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class OggPage {

    /*
     0 'O', 'g', 'g', 'S' (magic str)
     4 VERSION
     5 Header type (bit 0 -- continued, bit 1 -- BOS, bit 2 -- EOS)
     6  14 granule position
     14 18 Bitstream serial number
     18 22 Page sequence number
     22 26 Checksum
     26 1 page_segments
     27 +page_segments lacing value...

     Max 0xff segments, max 0xff segment data size
     Thus, max page size is 0x11a + 0xff * 0xff = 65307 bytes
     */

    final byte[]        bytes = new byte[65307];
    /**
     * The magic is written while the buffer still has its default big-endian order, which puts the
     * letters in reading order; only then does the view switch to little-endian for the header
     * fields.
     */
    final ByteBuffer    buf = ByteBuffer
        .wrap(bytes)
        .putInt(0, 0x4f676753) // "OggS"
        .order(ByteOrder.LITTLE_ENDIAN);

    public void setVersion(int version) {
        checkByte(version);
        bytes[4] = (byte) version;
    }

    public boolean isContinued() {
        return (bytes[5] & 0x1) != 0;
    }

    public void setContinued(boolean continued) {
        if (continued)
            bytes[5] |= 0x1;
        else
            bytes[5] &= ~0x1;
    }

    public boolean isBOS() {
        return (bytes[5] & 0x2) != 0;
    }

    public void setBOS(boolean bos) {
        if (bos)
            bytes[5] |= 0x2;
        else
            bytes[5] &= ~0x2;
    }

    public boolean isEOS() {
        return (bytes[5] & 0x4) != 0;
    }

    public void setEOS(boolean eos) {
        if (eos)
            bytes[5] |= 0x4;
        else
            bytes[5] &= ~0x4;
    }

    public long getGranulePosition() {
        return buf.getLong(0x6);
    }

    public void setGranulePostion(long position) {
        buf.putLong(0x6, position);
    }

    public int getBitstreamSerialNumber() {
        return buf.getInt(0xe);
    }

    public void setBitstreamSerialNumber(int streamId) {
        buf.putInt(0xe, streamId);
    }

    public int getPageSequenceNumber() {
        return buf.getInt(0x12);
    }

    public void setPageSequenceNumber(int pageSequenceNumber) {
        buf.putInt(0x12, pageSequenceNumber);
    }

    public int getCRCChecksum() {
        return buf.getInt(0x16);
    }

    public void setCRCChecksum(int crc) {
        buf.putInt(0x16, crc);
    }

    /**
     * Masked because Java bytes are signed; without the mask a count of 255 would read as -1.
     */
    public int getPageSegments() {
        return 0xff & bytes[0x1a];
    }

    public void setPageSegments(int segmentsNum) {
        checkByte(segmentsNum);
        bytes[0x1a] = (byte) segmentsNum;
    }

    public int getSegmentSize(int i) {
        checkSegmentIndex(i);
        return 0xff & bytes[0x1b + i];
    }

    public void setSegmentSize(int i, int size) {
        checkByte(size);
        checkSegmentIndex(i);
        bytes[0x1b + i] = (byte) size;
    }

    private static void checkByte(int i) {
        if (i < 0 || i > 255)
            throw new IllegalArgumentException("Byte value expected");
    }

    /**
     * Valid lacing indexes are 0..254, matching the 255-entry table; index 255 throws, so lacing
     * values can never spill past byte 281 into the encoder's data region.
     */
    private static void checkSegmentIndex(int i) {
        if (i < 0 || i >= 255)
            throw new IllegalArgumentException("Invalid segment id " + i);
    }
}
