/*
 * Reads Ogg-framed media from a DataInput page by page and turns it into stream packets. The
 * constructor first consumes the leading BOS pages. Each packet on those pages holds a compact-int
 * flags value and a UTF format name, which are registered in a StreamManager. readPacket then
 * reassembles data packets across segments and pages in a shared buffer and decodes each one as a
 * plain or multiplexed packet; a packet that completes on an EOS page ends its stream instead.
 * Before each page, readPage asks the loader to await the next expected page number, and seek
 * repositions a random-access input by binary search on granule positions.
 */
package com.fenvetro.media.fileloader;

import com.fenvetro.io.ByteArrayInput;
import com.fenvetro.io.ByteArrayOutput;
import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaReader;
import com.fenvetro.media.MediaStreamPacket;
import com.fenvetro.media.MuxedMediaPacket;
import com.fenvetro.media.http.client.StreamManager;
import com.fenvetro.media.ogg.OggDecoder;
import com.fenvetro.media.ogg.OggException;
import com.fenvetro.media.util.RandomAccessDataInput;
import com.fenvetro.media.util.debug.TrackPositionCompositeDataInput;

import java.io.DataInput;
import java.io.IOException;

public class FileMediaReader implements MediaReader {

    private static final Logging        log = Logging.getLogging(FileMediaReader.class);

    /**
     * decoder holds only the current page. packetBuf collects a packet's bytes across calls and
     * pages until it is complete, and packetIn rereads those bytes for decoding.
     */
    private final OggDecoder            decoder = new OggDecoder();
    private final ByteArrayOutput       packetBuf = new ByteArrayOutput();
    private final ByteArrayInput        packetIn = new ByteArrayInput();
    private final StreamManager         sm = new StreamManager();
    private final FileMediaLoader       loader;
    private final DataInput             is;
    /**
     * Sequence number expected for the next page, one past the last page read; it is passed to the
     * loader before each read.
     */
    private int                         pageNumber = 0;

    static {
        log.configureDebugEnabled(false);
    }

    public FileMediaReader(FileMediaLoader loader, DataInput is) throws IOException {
        log.debug("Creating reader");
        this.loader = loader;
        this.is = is;
        try {
            // loadBOS stops on the first non-BOS page, but that page is already decoded, so
            // readPacket starts on its data rather than reading past it.
            loadBOS();
            pageNumber = decoder.getPageNumber()+1;
        } catch (IOException e) {
            log.debug("Can't create reader", e);
            throw e;
        }
    }

    public DataInput getDataInput() {
        return is;
    }

    /**
     * Works only on a RandomAccessDataInput; any other input gets UnsupportedOperationException.
     * After jumping to the offset chosen by recursiveSeek, the headers of continued and BOS pages
     * are skipped, so decoding restarts on a page whose first packet begins there. If the input
     * ends first, the method returns without changing pageNumber.
     */
    public void seek(long position) throws IOException {
        if (!(is instanceof RandomAccessDataInput))
            throw new UnsupportedOperationException("Can't seek if input stream is not RandomAccessDataInput");
        RandomAccessDataInput rais = (RandomAccessDataInput) is;
        rais.seek(recursiveSeek(rais, position, 0, rais.length()));
        do {
            try {
                // An OggException here, such as a bad version byte after a false magic match, is
                // skipped and the scan resumes for the next magic.
                if (!decoder.readHeader(rais))
                    return;
            } catch (OggException e) {
                // ignore again
            }
        } while (decoder.isContinued() || decoder.isBOS());
        // If the CRC check fails, bodyRead stays false, so readPacket finds no packet data and
        // moves on to the next page.
        try {
            decoder.readBody(rais);
        } catch (OggException e) {
            // ignore
        }
        pageNumber = decoder.getPageNumber() + 1;
        log.debug("Media file position after seek() is " + rais.getFilePointer());
    }

    /**
     * Binary search over byte offsets from..to for a point whose first complete (non-BOS,
     * non-continued) page has granule position equal to position. It narrows until fewer than 27
     * bytes (one page header) remain and then returns the lower bound. If no such page is found
     * before end of input, t stays at Long.MAX_VALUE; that case and a negative granule both send
     * the search to the lower half. Example: for length 1000 and target 500, the next page at 500
     * shows 700, giving 0..500; at 250 it shows 300, giving 250..500, and so on.
     */
    private long recursiveSeek(RandomAccessDataInput rais, long position, long from, long to) throws IOException {
        if (to - from < 27) // page header size
            return from;
        long middle = (from + to)/2;
        rais.seek(middle);
        long t = Long.MAX_VALUE;
        while (true) {
            try {
                if (!decoder.readHeader(rais))
                    break;
                if (decoder.isBOS() || decoder.isContinued())
                    continue;
                t = decoder.getPosition();
                break;
            } catch (OggException e) {
                // ignore
            }
        }
        if (log.debugEnabled())
            log.debug("seek "+position+" in ["+from+".."+to+"]: "+t);
        if (t < 0 || t > position)
            return recursiveSeek(rais, position, from, middle);
        if (t == position)
            return middle;
        return recursiveSeek(rais, position, middle, to);
    }

    private void loadBOS() throws IOException {
        // Each complete packet on a BOS page is a stream header, parsed as flags then format and
        // registered under that page's serial number; packetBuf is emptied before the next header.
        while (readPage() && decoder.isBOS()) {
            while (decoder.isPacketDataAvailable()) {
                decoder.writePacketDataTo(packetBuf);
                if (!decoder.isPacketComplete())
                    continue;
                packetIn.setInput(packetBuf.getBuffer(), 0, packetBuf.getPosition());
                int flags = packetIn.readCompactInt();
                String format = packetIn.readUTFString();
                sm.beginSream(decoder.getStreamId(), flags, format);
                packetBuf.clear();
            }
        }
    }

    /**
     * Returns the next decoded data packet, or null once readPage fails. An incomplete packet
     * leaves its bytes in packetBuf, and the loop fetches more segments, from the next page if
     * needed. The finally block clears packetBuf after every complete packet, including the EOS
     * and unknown-stream cases that continue. BOS pages met here are skipped whole.
     */
    public MediaStreamPacket readPacket() throws IOException {
        while (true) {
            if (!decoder.isPacketDataAvailable() || decoder.isBOS()) {
                // we must read a new page
                if (!readPage()) {
                    if (sm.isInitialized())
                        log.warn("Not all streams were ended.");
                    return null;
                }
                continue;
            }
            decoder.writePacketDataTo(packetBuf);
            if (!decoder.isPacketComplete())
                continue;

            try {
                // Any complete packet on an EOS page ends its stream and is not returned, and
                // later packets with that id count as unknown.
                if (decoder.isEOS()) {
                    sm.endStream(decoder.getStreamId());
                    continue;
                }
                // Set at the first data packet, so the end-of-input branch can warn when some
                // stream never reached EOS.
                sm.initialized();
                int streamId = decoder.getStreamId();
                if (sm.getFormat(streamId) == null) {
                    log.warn("ignoring packet (unknown stream # " + decoder.getStreamId() + ")");
                    continue;
                }
                packetIn.setInput(packetBuf.getBuffer(), 0, packetBuf.getPosition());
                // read packet data
                MediaPacket packet = sm.isMultiplexed(streamId) ?
                    MuxedMediaPacket.read(packetIn) :
                    MediaPacket.read(packetIn);
                return new MediaStreamPacket(streamId, packet);
            } finally {
                packetBuf.clear();
            }
        }
    }

    /**
     * Returns false when the loader reports closed or when no page magic is found before end of
     * input; a version or CRC failure propagates as an OggException. An interrupt while awaiting
     * is dropped and reading goes on.
     */
    private boolean readPage() throws IOException {
        // Await loading of requested page.
        // Don't really care about errors.
        try {
            loader.awaitLoading(pageNumber);
        } catch (InterruptedException e) {
            // continue
        }

        if (loader.isClosed()) {
            return false;
        }

        // Debug-only page size: the pointer is taken before and after the read, and the size
        // prints as "?" for inputs of neither tracked type.
        long filePosBeforeRead = 0;
        if (log.debugEnabled()) {
            if (is instanceof RandomAccessDataInput)
                filePosBeforeRead = ((RandomAccessDataInput)is).getFilePointer();
            if (is instanceof TrackPositionCompositeDataInput)
                filePosBeforeRead = ((TrackPositionCompositeDataInput)is).getStreamPointer();
        }

        if (!decoder.readPage(is)) {
            log.warn("Can't read page!");
            return false;
        }

        if (log.debugEnabled()) {
            String size = "?";
            if (is instanceof RandomAccessDataInput)
                size = "" + (((RandomAccessDataInput)is).getFilePointer() - filePosBeforeRead);
            if (is instanceof TrackPositionCompositeDataInput)
                size = "" + (((TrackPositionCompositeDataInput)is).getStreamPointer() - filePosBeforeRead);

            log.debug(String.format("Read page id=%d, size=%s",
                decoder.getPageNumber(), size));
        }
        // The next page to await follows this page's own sequence number rather than a local
        // counter, so numbering gaps in the file carry through.
        pageNumber = decoder.getPageNumber()+1;
        return true;
    }

    @Override
    public void close() {
        log.debug("Closing reader");
        loader.notifyReaderClosed(this);
    }

    public String getFormat(int streamId) {
        return sm.getFormat(streamId);
    }
}
