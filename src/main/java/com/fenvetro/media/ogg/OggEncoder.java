/*
 * Builds outgoing Ogg pages in a reusable OggPage. Packets below 65025 bytes are copied into the
 * page's data area with lacing values appended, and several may share a page. Larger packets are
 * only referenced and are cut into 65025-byte chunks, one per writePageTo call, with the continued
 * flag on every chunk after the first. Stream id, page number, granule position and the BOS/EOS
 * flags are set by the caller and persist across pages until changed.
 */
package com.fenvetro.media.ogg;

import com.fenvetro.media.ogg.util.CRC32;

import java.io.DataOutput;
import java.io.IOException;

public class OggEncoder {

    /**
     * 0x11a is 27 header bytes plus 255 lacing slots. Data therefore starts past the largest
     * possible lacing table, so lacing values can be appended without moving data.
     */
    private static final int    DATA_OFFSET = 0x11a;

    private final OggPage       page = new OggPage();

    private int                 pageDataPtr = DATA_OFFSET;
    private byte[]              packet;
    private int                 packetCur;
    private int                 packetOff;
    private int                 packetLen;

    public void reset() {
        packet = null;
        packetLen = 0;
        packetOff = 0;
        packetCur = 0;
        pageDataPtr = DATA_OFFSET;
        page.setPageSegments(0);
    }

    public boolean isEmpty() {
        return packet == null && page.getPageSegments() == 0;
    }

    /**
     * Checks if packet of a specified size could be added into current page.
     * @param len packet length
     * @return true iff packet of specified size could be added
     */
    public boolean isAvailable(int len) {
        // A packet of len bytes needs len/255+1 lacing values, and it fits while that number is at
        // most the free slots. Example: with 250 slots used, 5 remain, so len up to 1274 fits
        // (1274/255+1 = 5). Always false while a large packet is pending.
        return packet == null && len < (255 - page.getPageSegments()) * 255;
    }

    public void processPacket(byte[] data, int off, int len) throws OggException {
        if (packet != null)
            throw new OggException("Previous packet wasn't processed!");

        // Below 65025 bytes a packet always fits an empty page. At or above that size the packet
        // is kept by reference, not copied, so the caller's array must stay unchanged until its
        // last page is written.
        if (len < 65025)
            processSmallPacket(data, off, len);
        else
            processMultipagePacket(data, off, len);
    }

    /**
     * Processes and adds packet of a specified size in current page.
     * @param data packet data
     * @param off packet data offset
     * @param len packet data length
     * @throws OggException in case of error condition when
     *                      specified packet is too big for the current page,
     *                      check the return value of {@code isAvailable()} before processing
     */
    private void processSmallPacket(byte[] data, int off, int len) throws OggException {
        if (!isAvailable(len))
            throw new OggException(String.format("Not enough space for the packet (len=%d, pageSegments=%d)!", len,
                page.getPageSegments()));

        System.arraycopy(data, off, page.bytes, pageDataPtr, len);
        pageDataPtr += len;

        mapSegments(len);
    }

    private void processMultipagePacket(byte[] data, int off, int len) {
        packet = data;
        packetCur = off;
        packetOff = off;
        packetLen = len;
    }

    public boolean isPageAvailable() {
        return page.getPageSegments() > 0 || packet != null;
    }

    public void setPageNumber(int pageNumber) {
        page.setPageSequenceNumber(pageNumber);
    }

    public void setPosition(long position) {
        page.setGranulePostion(position);
    }

    public int getStreamId() {
        return page.getBitstreamSerialNumber();
    }

    public void setStreamId(int streamId) {
        page.setBitstreamSerialNumber(streamId);
    }

    public void setBOS(boolean bos) {
        page.setBOS(bos);
    }

    public void setEOS(boolean eos) {
        page.setEOS(eos);
    }

    /**
     * Buffered small packets are flushed first; only when none remain does a call write the next
     * chunk of a pending large packet. Throws OggException if there is neither. Afterwards the
     * lacing table and data pointer are reset for the next page.
     */
    public void writePageTo(DataOutput out) throws IOException {
        if (page.getPageSegments() > 0) {
            page.setContinued(false);

            // The CRC is computed over the header and then continued over the data, because the
            // two regions are not adjacent in the buffer; the checksum field is zero while the
            // header is summed.
            page.setCRCChecksum(0);
            int headerLen = 27 + page.getPageSegments();
            int dataLen = pageDataPtr - DATA_OFFSET;
            int crc = CRC32.compute(page.bytes, 0, headerLen); // header crc
            crc = CRC32.compute(crc, page.bytes, DATA_OFFSET, dataLen); // data crc
            page.setCRCChecksum(crc);

            out.write(page.bytes, 0, headerLen);
            out.write(page.bytes, DATA_OFFSET, dataLen);
        } else if (packet != null) {
            page.setContinued(packetCur > packetOff);

            int remaining = packetOff + packetLen - packetCur;
            int size = Math.min(65025, remaining);
            mapSegments(size);

            page.setCRCChecksum(0);
            int headerLen = 27 + page.getPageSegments();
            int crc = CRC32.compute(page.bytes, 0, headerLen); // header crc
            crc = CRC32.compute(crc, packet, packetCur, size); // data crc
            page.setCRCChecksum(crc);

            out.write(page.bytes, 0, headerLen);
            out.write(packet, packetCur, size);
            packetCur += size;

            // A chunk shorter than 65025 ends the packet. Example: a 65025-byte packet fills the
            // first page with 255 lacing values of 255. A second call then writes a continued page
            // with one zero lacing value and no data, which ends the packet.
            if (size < 65025) // finished packet processing
                packet = null;
        } else {
            throw new OggException("Page not ready!");
        }

        page.setPageSegments(0);
        pageDataPtr = DATA_OFFSET;
    }

    /**
     * Appends lacing values for len bytes: full 255s and then a remainder, which is 0 when len is
     * a multiple of 255. So len 255 gives 255, 0 and len 300 gives 255, 45. A full 65025-byte
     * chunk on an empty page instead takes exactly 255 values of 255 with no terminator, marking a
     * packet that continues.
     */
    private void mapSegments(int len) {
        int segment = page.getPageSegments();
        if (len == 65025 && segment == 0) {
            for (int i = 0; i < 255; i++)
                page.setSegmentSize(i, 255);
            page.setPageSegments(255);
        } else {
            while (len >= 0) {
                page.setSegmentSize(segment++, Math.min(len, 255));
                len -= 255;
            }
            page.setPageSegments(segment);
        }
    }
}
