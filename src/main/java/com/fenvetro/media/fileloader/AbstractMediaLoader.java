/*
 * Turns media packets, or already-encoded Ogg pages, into Ogg pages and passes them to the
 * subclass's header and data outputs while readers consume them concurrently. Writing follows a
 * fixed order: writeBeginningOfStream, then writePacket or writeDataPacket for each packet, then
 * writeEndOfStream. The raw path uses notifyRawBeginningOfStream, writeRawPage and
 * notifyRawEndOfStream instead. Work passed to runLoadingTask runs on one background thread.
 * Progress (loaded position, last page number, completed, closed) is shared under lock, and
 * awaitLoading blocks readers on it until the page they need exists. A count of the loader plus
 * each open reader decides when cleanUp runs and the executor shuts down, and listener events are
 * posted to the Swing event thread.
 */
package com.fenvetro.media.fileloader;

import com.fenvetro.io.ByteArrayOutput;
import com.fenvetro.logging.Logging;
import com.fenvetro.media.BufferRolloverListener;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaReader;
import com.fenvetro.media.data.DataPacket;
import com.fenvetro.media.ogg.OggDecoder;
import com.fenvetro.media.ogg.OggEncoder;
import com.fenvetro.media.playback.model.MediaPacketType;
import com.fenvetro.media.util.OggUtil;
import com.fenvetro.tos.util.NamedThreadFactory;

import java.io.DataInput;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public abstract class AbstractMediaLoader implements FileMediaLoader {
    protected static final Logging log = Logging.getLogging(AbstractMediaLoader.class);

    static {
        // Debug output for this class is switched off here, so the debugEnabled() guards below
        // skip building their debug strings.
        log.configureDebugEnabled(false);
    }

    private static final ThreadFactory threadFactory = new NamedThreadFactory("media-loader-");

    protected final long initialPosition;
    protected final long preloadDuration;
    private final long pageIntervalThreshold;
    /**
     * Runs loading tasks, the delayed page flush and the final cleanUp in submission order on one
     * thread; it is shut down once the last resource user is dropped.
     */
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(threadFactory); // NON-NLS

    /**
     * Collects packets into the current page; writePacket, writeBOS and writeEOS feed it and
     * flushPages drains it into outStreamBuf.
     */
    private final OggEncoder enc = new OggEncoder();
    /**
     * Scratch space for serializing one packet before it is handed to the encoder; cleared on each
     * use.
     */
    private final ByteArrayOutput buf = new ByteArrayOutput();
    /**
     * Holds the encoded bytes of one flush or one raw page before they are passed to the output.
     */
    private final ByteArrayOutput outStreamBuf = new ByteArrayOutput();

    /**
     * Largest packet end time seen so far; used as the data position of flushed pages and as the
     * candidate loaded position.
     */
    private long lastPacketPosition;

    /**
     * Pending delayed flush of a partly filled page; null when none is scheduled.
     */
    private ScheduledFuture<?> flushPageTask = null;

    private boolean loadingStarted = false;

    private final Object lock = new Object();

    // guarded by "lock"
    private long loadedPosition = Long.MIN_VALUE;
    /**
     * Starting at -1 makes flushPages number the first page 0, while loadedPosition above starts
     * at Long.MIN_VALUE so any real position replaces it.
     */
    private int loadedPageNumber = -1;
    private boolean completed;
    private boolean closed;
    /**
     * Reference count: 1 for the loader itself plus one per open reader; reaching 0 triggers
     * cleanUp and executor shutdown.
     */
    private int resourceUsers;

    /**
     * Volatile so listeners set from any thread are seen by the loading thread without taking
     * lock.
     */
    private volatile BufferRolloverListener rolloverListener;
    private volatile MediaLoaderListener loaderListener;

    /**
     * Creates a new file loader. Keeps track of created readers and disposes open resources when the last reader is
     * closed.
     *
     * @param initialPosition position in milliseconds, to preload data from
     * @param preloadDuration number of milliseconds to load data from beginning of the recording
     * @param pageIntervalThreshold used to limit length of the "current" page
     */
    protected AbstractMediaLoader(long initialPosition, long preloadDuration, long pageIntervalThreshold) {
        this.initialPosition = initialPosition;
        this.preloadDuration = preloadDuration;
        this.pageIntervalThreshold = pageIntervalThreshold;
        // The count starts at 1 for the loader's own use, which close() releases.
        synchronized (lock) {
            this.resourceUsers = 1;
        }
    }

    @Override
    public boolean isClosed() {
        synchronized (this.lock) {
            return closed;
        }
    }

    /**
     * Once the loader is closed or the executor is shut down, the task is dropped without running.
     * The first accepted task fires loadingStarted exactly once, and the wrapper logs any
     * Throwable instead of letting it escape into the executor.
     */
    protected void runLoadingTask(final Runnable task) {
        if (isClosed() || exec.isShutdown())
            return;

        if (!loadingStarted) {
            loadingStarted = true;
            notifyLoadingStarted();
        }
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    log.error("Loading task has thrown an exception", t);
                }
            }
        });
    }

    /**
     * Opens the output, then writes one header page per MediaPacketType to begin each stream; this
     * has to precede any packet write. I/O failures are logged, not thrown.
     */
    protected void writeBeginningOfStream() {
        try {
            this.openOutputStream();
            for (MediaPacketType type : MediaPacketType.values()) {

                this.writeBOS(type.getId(), type.getFlags(), type.getCode());
            }
        } catch (IOException e) {
            log.error("Unexpected exception", e);
        }
    }

    /**
     * Flushes the pending page first so its data precedes the end markers, writes one EOS page per
     * MediaPacketType, then marks loading complete.
     */
    protected void writeEndOfStream() {
        try {
            this.flushPages(false);
            for (MediaPacketType type : MediaPacketType.values()) {
                this.writeEOS(type.getId());
            }
            finishLoading();
        } catch (IOException e) {
            log.error("Unexpected exception", e);
        }
    }

    protected abstract void openOutputStream() throws IOException;

    protected abstract void writeToOutput(long dataPosition, byte[] buf, int start, int length) throws IOException;

    protected abstract void writeHeaderToOutput(byte[] buf, int start, int length) throws IOException;

    protected abstract void cleanUp() throws IOException;

    protected abstract DataInputAndPosition getDataInput() throws IOException;

    protected abstract void closeDataInput(DataInput dataInput) throws IOException;

    protected void writePacket(MediaPacket packet, MediaPacketType type) throws IOException {
        // A page holds packets of a single stream, so pending packets are flushed when the new
        // packet has another stream id or would not fit on the current page.
        if (!enc.isEmpty() && (enc.getStreamId() != type.getId() || !OggUtil.packetFits(enc, packet))) {
            flushPackets(); // flush remaining packets because new doesn't fit
        }

        // The first packet of a new page starts the timer that flushes that page after
        // pageIntervalThreshold ms, even if it never fills.
        if (flushPageTask == null) {
            scheduleFlushPageTask();
        }

        // Max rather than assignment, so an out-of-order packet never moves the flushed position
        // backwards.
        lastPacketPosition = Math.max(lastPacketPosition, packet.getEndTime());
        buf.clear();
        packet.write(buf);
        enc.processPacket(buf.getBuffer(), 0, buf.getPosition());
        enc.setStreamId(type.getId());
        enc.setPosition(packet.getEndTime());
        enc.setBOS(false);
        enc.setEOS(false);
        // Listeners get the packet's start time, while the encoder position uses its end time.
        notifyDataLoaded(type, packet.getTime());
    }

    /**
     * Wraps the serialized data packet in a MediaPacket at the given position and sends it through
     * the normal packet path on the DATA stream.
     */
    protected void writeDataPacket(DataPacket dataPacket, long position) throws IOException {
        MediaPacket mediaPacket = new MediaPacket(position, 0, dataPacket.toByteArray());
        this.writePacket(mediaPacket, MediaPacketType.DATA);
    }

    protected void writeRawPage(OggDecoder decoder) throws IOException {
        flushPackets(); // flush current page before writing raw page (it is essential, otherwise pages with the same number will appear)
        outStreamBuf.clear();
        decoder.writePage(outStreamBuf);
        if (log.debugEnabled()) {
            log.debug(String.format("Writing page id=%d, size=%d", decoder.getPageNumber(), outStreamBuf.getPosition())); // NON-NLS
        }
        // Header (BOS) pages go to the header output; all other pages go to the data output,
        // tagged with the page's own position.
        if (decoder.isBOS()) {
            writeHeaderToOutput(outStreamBuf.getBuffer(), 0, outStreamBuf.getPosition());
        } else {
            writeToOutput(decoder.getPosition(), outStreamBuf.getBuffer(), 0, outStreamBuf.getPosition());
        }
        synchronized (lock) {
            // Only data pages advance loadedPosition, and only forward, whereas the page number is
            // copied from the decoder as is; notifyAll wakes readers blocked in awaitLoading.
            if (!decoder.isBOS() && !decoder.isEOS()) {
                long position = decoder.getPosition();
                if (loadedPosition <= position) {
                    loadedPosition = position;
                } else {
                    log.warn("bad position ordering in stream (" + loadedPosition + " > " + position + ")"); // NON-NLS
                }
            }
            loadedPageNumber = decoder.getPageNumber();
            lock.notifyAll();
            if (log.debugEnabled()) {
                log.debug("loaded position: " + loadedPosition); // NON-NLS
            }
        }

        // Stream ids without a matching MediaPacketType produce no dataLoaded event.
        if (!decoder.isBOS() && !decoder.isEOS()) {
            MediaPacketType.byId(decoder.getStreamId()).ifPresent(t -> notifyDataLoaded(t, decoder.getPosition()));
        }
    }

    /**
     * Raw counterpart of writeBeginningOfStream: no header pages are generated here because they
     * arrive as raw pages.
     */
    protected void notifyRawBeginningOfStream() throws IOException {
        openOutputStream();
    }

    /**
     * Unlike writeEndOfStream, nothing is flushed and no EOS pages are written; loading is only
     * marked complete.
     */
    protected void notifyRawEndOfStream() throws IOException {
        finishLoading();
    }

    /**
     * Notify the listeners that the playback of the previous buffer has completed and audio buffer is rolling over to
     * the next one.
     *
     * @param newBufferStartPosition beginning of the new buffer
     * @param playbackStartPosition position where playback starts – either preload crossover point or beginning of the recording
     */
    protected void notifyBufferRollingOver(long newBufferStartPosition, long playbackStartPosition) {
        // Called directly on the writing thread, not on the Swing thread; the listener is read
        // once so a concurrent change cannot slip in between the null check and the call.
        if (log.debugEnabled()) {
            log.debug(String.format("Buffer is rolling over: newBufferStartPosition=%d, playbackStartPosition=%d", // NON-NLS
                newBufferStartPosition, playbackStartPosition));
        }
        BufferRolloverListener listener = rolloverListener;
        if (listener != null) {
            listener.bufferRollingOver(newBufferStartPosition, playbackStartPosition);
        }
    }

    @Override
    public MediaReader createReader(final long position) throws IOException {
        if (log.debugEnabled()) {
            log.debug("createReader(" + position + ")"); // NON-NLS
        }
        // The user count is raised before the input is acquired; each failure stage below undoes
        // it and closes whatever was already opened, so the count stays balanced.
        synchronized (lock) {
            if (isClosed()) {
                throw new IllegalStateException("Loader has been closed, can't create MediaReader");
            }
            resourceUsers++;
        }
        DataInputAndPosition dataInputAndPos;
        try {
            dataInputAndPos = getDataInput();
        } catch (IOException | RuntimeException e) {
            dropResourceUser();
            throw e;
        }
        boolean readerCreated = false;
        FileMediaReader reader;
        try {
            reader = new FileMediaReader(this, dataInputAndPos.getDataInput());
            readerCreated = true;
        } finally {
            if (!readerCreated) {
                closeDataInput(dataInputAndPos.getDataInput());
                dropResourceUser();
            }
        }
        boolean succeeded = false;
        try {
            // The reader is positioned preloadDuration before the requested position: position
            // 10000 with preloadDuration 2000 targets 8000, and no seek happens if the input
            // already starts at 8000. If seeking is unsupported, the error is logged and the
            // reader is returned unpositioned.
            if (position - preloadDuration != dataInputAndPos.getPosition()) {
                if (log.debugEnabled()) {
                    log.debug(String.format("Seeking:  position=%d, preloadDuration=%d, streamPos=%d", //NON-NLS
                        position, preloadDuration, dataInputAndPos.getPosition()));
                }
                try {
                    reader.seek(position - preloadDuration);
                } catch (UnsupportedOperationException e) {
                    log.error("Seek is not supported!", e);
                }
            }
            succeeded = true;
        } finally {
            if (!succeeded) {
                reader.close();
                dropResourceUser();
            }
        }
        return reader;
    }

    @Override
    public long getInitialPosition() {
        return initialPosition;
    }

    /**
     * Returns number of milliseconds of available data for this loader. Equals to initial
     * position until first pages are loaded from the stream.
     */
    @Override
    public long getLoadedPosition() {
        // For example, initialPosition 5000 with loadedPosition still at Long.MIN_VALUE returns
        // 5000.
        synchronized (lock) {
            return loadedPosition < initialPosition ? initialPosition : loadedPosition;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // The loader's own user is dropped once, however often close is called.
            if (this.closed) {
                return;
            }
            this.closed = true;
            dropResourceUser();
            // Wakes awaitLoading callers so they return instead of waiting on a closed loader.
            lock.notifyAll();
        }
    }

    @Override
    public boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    public void setLoaderListener(MediaLoaderListener listener) {
        this.loaderListener = listener;
    }

    @Override
    public void setBufferRolloverListener(BufferRolloverListener listener) {
        this.rolloverListener = listener;
    }

    @Override
    public void notifyReaderClosed(FileMediaReader reader) {
        // Closes the reader's input through the subclass, then releases the reader's share of the
        // count; an I/O error while closing still releases it.
        try {
            this.closeDataInput(reader.getDataInput());
        } catch (IOException e) {
            log.error("Unexpected I/O error", e);
        }
        dropResourceUser();
    }

    @Override
    public void awaitLoading(int pageNumber) throws InterruptedException {
        synchronized (lock) {
            // Returns once the loader is closed, loading is complete, or the page has been
            // written; pageNumber 3 keeps waiting while loadedPageNumber is 2. The loop rechecks
            // after each notifyAll from flushPages, writeRawPage, finishLoading and close.
            while (!closed && !completed && pageNumber > loadedPageNumber) {
                lock.wait();
            }
        }
    }

    private void dropResourceUser() {
        synchronized (lock) {
            // On the last release, cleanUp is queued behind any pending tasks and the executor is
            // shut down, so queued work still runs first, and runLoadingTask and
            // scheduleFlushPageTask return early from then on.
            if (--resourceUsers == 0) {
                log.debug("Cleaning up resources");
                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cleanUp();
                        } catch (IOException ex) {
                            log.error("Unexpected exception", ex);
                        }
                    }
                });
                exec.shutdown();
            }
        }
    }

    private void scheduleFlushPageTask() {
        if (isClosed() || exec.isShutdown())
            return;

        flushPageTask = exec.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once the loader is closed, the delayed flush does nothing.
                    if (isClosed()) {
                        return;
                    }
                    flushPackets();
                } catch (IOException e) {
                    log.error("Unexpected I/O error", e);
                }
            }
        }, pageIntervalThreshold, TimeUnit.MILLISECONDS);
    }

    private void flushPackets() throws IOException {
        // With nothing buffered, the method returns before touching the scheduled timer.
        if (enc.isEmpty()) {
            return;
        }
        flushPages(false);
        if (flushPageTask != null) {
            flushPageTask.cancel(false);
            flushPageTask = null;
        }
    }

    private void writeBOS(int streamId, int flags, String format) throws IOException {
        buf.clear();
        // The BOS payload is the type's flags as a compact int followed by its format string; it
        // is placed at position 0 and flushed at once as a header page.
        buf.writeCompactInt(flags);
        buf.writeUTFString(format);
        enc.processPacket(buf.getBuffer(), 0, buf.getPosition());
        enc.setBOS(true);
        enc.setEOS(false);
        enc.setStreamId(streamId);
        enc.setPosition(0);
        flushPages(true);
    }

    private void writeEOS(int streamId) throws IOException {
        // The end marker is an empty packet, and its position is left as set by the last packet
        // written.
        enc.processPacket(new byte[0], 0, 0);
        enc.setBOS(false);
        enc.setEOS(true);
        enc.setStreamId(streamId);
        flushPages(false);
    }

    private void finishLoading() {
        // Releases outStreamBuf's backing array, then sets completed under lock and wakes every
        // waiter before listeners are told.
        this.outStreamBuf.setBuffer(null);
        synchronized (this.lock) {
            this.completed = true;
            this.lock.notifyAll();
        }
        notifyLoadingCompleted();
    }

    /**
     * Encode the state of current encoder into a list of OGG pages and output these pages. If header == true, then all
     * of the pages are sent to {@code writeHeaderToOutput} method, otherwise they are sent to
     * {@code writeToOutput}.
     *
     * @param header true if pages form a stream header
     * @throws IOException if exception occurred during writing the data to output stream
     */
    private void flushPages(boolean header) throws IOException {
        int pagesWritten = 0;
        int prevPosition = 0;
        outStreamBuf.clear();
        while (enc.isPageAvailable()) {
            pagesWritten++;
            // Pages are numbered consecutively after the last loaded page: loadedPageNumber 4 with
            // two available pages gives pages 5 and 6, and loadedPageNumber then becomes 6. All
            // pages of one flush reach the output in a single call.
            enc.setPageNumber(loadedPageNumber + pagesWritten);
            enc.writePageTo(outStreamBuf);
            if (log.debugEnabled()) {
                log.debug(String.format("Writing page id=%d, size=%d", loadedPageNumber + pagesWritten, outStreamBuf.getPosition() - prevPosition)); // NON-NLS
                prevPosition = outStreamBuf.getPosition();
            }
        }
        if (header) {
            writeHeaderToOutput(outStreamBuf.getBuffer(), 0, outStreamBuf.getPosition());
        } else {
            // Data pages carry lastPacketPosition as their position, which the rollover subclass
            // uses to decide when to switch buffers.
            writeToOutput(lastPacketPosition, outStreamBuf.getBuffer(), 0, outStreamBuf.getPosition());
        }
        synchronized (lock) {
            // The counters change only after the bytes have reached the output, so a woken reader
            // finds the page already written.
            loadedPosition = Math.max(loadedPosition, lastPacketPosition);
            loadedPageNumber += pagesWritten;
            lock.notifyAll();
        }
    }

    private void notifyLoadingStarted() {
        final MediaLoaderListener listener = this.loaderListener;
        if (listener != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.loadingStarted(AbstractMediaLoader.this);
                }
            });
        }
    }

    private void notifyDataLoaded(final MediaPacketType mediaPacketType, final long position) {
        final MediaLoaderListener listener = this.loaderListener;
        if (listener != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.dataLoaded(mediaPacketType, position);
                }
            });
        }
    }

    private void notifyLoadingCompleted() {
        final MediaLoaderListener listener = this.loaderListener;
        if (listener != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.loadingCompleted(AbstractMediaLoader.this);
                }
            });
        }
    }

    /**
     * Pairs a reader's input with the stream position in ms where its data begins, which
     * createReader compares with its seek target.
     */
    protected static class DataInputAndPosition {
        private final DataInput dataInput;
        private final long position;

        DataInputAndPosition(DataInput dataInput, long position) {
            this.dataInput = dataInput;
            this.position = position;
        }

        public DataInput getDataInput() {
            return dataInput;
        }

        public long getPosition() {
            return position;
        }
    }
}
