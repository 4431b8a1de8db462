/*
 * Keeps loaded Ogg data in a fixed ring of temporary-stream buffers, each covering bufferDuration
 * ms, plus a separate header buffer that readers stream from. writeHeaderToOutput and
 * writeToOutput append bytes and extend every open reader's composite input with the new header
 * slice or the new buffer. When data passes the current buffer's span, writing moves to the next
 * slot, evicting the oldest buffer after announcing the rollover. getDataInput builds each
 * reader's input as the header followed by the buffers from oldest to newest, and streamsLock
 * guards the ring and the list of open inputs.
 */
package com.fenvetro.media.fileloader;

import com.fenvetro.io.ByteArrayOutput;
import com.fenvetro.media.util.CompositeDataInput;
import com.fenvetro.media.util.CompositeInputStream;
import com.fenvetro.media.util.SharedTempStream;
import com.fenvetro.media.util.debug.TrackPositionCompositeDataInput;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class AbstractRolloverMediaLoader extends AbstractMediaLoader {
    /**
     * One ring slot: a temporary stream, its writing side, and the data position in ms where its
     * first page starts.
     */
    private static class Buffer {
        final SharedTempStream stream;
        final DataOutputStream os;
        final long startPos;

        Buffer(SharedTempStream stream, DataOutputStream os, long startPos) {
            this.os = os;
            this.stream = stream;
            this.startPos = startPos;
        }
    }

    private final long bufferDuration;

    private final Object streamsLock = new Object();
    /**
     * Every reader input still open; new header bytes and new buffers are appended to each one.
     */
    private final ArrayList<CompositeDataInput> inputStreams = new ArrayList<>();

    private final Buffer[] buffers;
    /**
     * Index of the slot currently being written.
     */
    private int writeBuffer = 0;

    /**
     * Header pages accumulate here, outside the ring, so they are never evicted and every new
     * reader starts with them.
     */
    private final ByteArrayOutput streamHeader = new ByteArrayOutput();

    /**
     * @param initialPosition position in milliseconds, to preload data from
     * @param preloadDuration number of milliseconds to load data from beginning of the recording
     * @param bufferDuration number of milliseconds one buffer can contain
     * @param nBuffers number of buffers, >= 2
     * @param pageIntervalThreshold used to limit length of the "current" page
     */
    protected AbstractRolloverMediaLoader(long initialPosition, long preloadDuration, long bufferDuration, int nBuffers, long pageIntervalThreshold) {
        super(initialPosition, preloadDuration, pageIntervalThreshold);
        if (nBuffers < 2) {
            throw new IllegalArgumentException("Number of buffers must be at least 2");
        }
        if (log.debugEnabled()) {
            log.debug(String.format("Using %d buffers, buffer duration=%d ms", nBuffers, bufferDuration));
        }
        this.bufferDuration = bufferDuration;
        buffers = new Buffer[nBuffers];
        // Starting one slot before 0 makes the first writeToOutput advance to slot 0; with 3
        // buffers, it moves from 2 to 0.
        writeBuffer = nBuffers - 1;
    }

    protected abstract SharedTempStream createTempStream() throws IOException;

    /**
     * {@code DataInput} is actually {@code CompositeDataInput} created with supplier of concatenated
     * {@code InputStream}'s from different chunks.
     */
    @Override
    public DataInputAndPosition getDataInput() {
        try {
            synchronized (streamsLock) {
                CompositeInputStream stream = new CompositeInputStream();
                stream.addStream(new ByteArrayInputStream(streamHeader.getBuffer(), 0, streamHeader.getPosition()));
                // The slot after the write slot is the oldest, so iterating from it yields buffers
                // in chronological order and skips empty slots; with 3 slots and writeBuffer 1,
                // the order is 2, 0, 1.
                int startReadBuffer = (writeBuffer + 1) % buffers.length;
                long position = initialPosition - preloadDuration;
                for (int i = 0; i < buffers.length; i++) {
                    Buffer buffer = buffers[(startReadBuffer + i) % buffers.length];
                    if (buffer == null) {
                        continue;
                    }
                    addBufferToInputStream(stream, buffer);
                    // The start is taken from the first present buffer only when initialPosition
                    // minus preloadDuration equals -1.
                    if (position == -1) {
                        position = buffer.startPos;
                    }
                }
                CompositeDataInput dataInput = new TrackPositionCompositeDataInput(stream);
                // Registered so that later header bytes and buffers reach this input too.
                inputStreams.add(dataInput);
                return new DataInputAndPosition(dataInput, position);
            }
        } catch (IOException e) {
            // this case should be impossible as long as concrete implementation of SharedTempStream
            // doesn't throw exceptions in getInputStream()
            log.error("Can't create input stream", e);
            throw new RuntimeException("Unexpected: can't create input stream");
        }
    }

    /**
     * Closing the returned stream hands is back to the owning buffer's SharedTempStream.close
     * instead of closing is directly.
     */
    private FilterInputStream createProperlyClosingStream(final Buffer buffer, final InputStream is) {
        return new FilterInputStream(is) {
            @Override
            public void close() {
                buffer.stream.close(is);
            }
        };
    }

    private void addBufferToInputStream(CompositeInputStream stream, Buffer buffer) throws IOException {
        final InputStream is = buffer.stream.getInputStream();
        final InputStream properlyClosingIs = createProperlyClosingStream(buffer, is);
        stream.addStream(properlyClosingIs);
    }

    @Override
    public void closeDataInput(DataInput stream) {
        synchronized (streamsLock) {
            // cast is safe because DataInput is created only by this class's getDataInput() method
            CompositeDataInput cdi = (CompositeDataInput) stream;
            try {
                cdi.close();
            } catch (IOException e) {
                log.error("Can't close input stream", e);
            }
            // Removed from the list so later buffers and header bytes are no longer appended to
            // it.
            inputStreams.remove(cdi);
        }
    }

    @Override
    protected void openOutputStream() throws IOException {
        // do nothing (buffers are created on demand in writeToOutput)
    }

    @Override
    protected void writeHeaderToOutput(byte[] buffer, int start, int length) throws IOException {
        synchronized (streamsLock) {
            // append to the stored header and to every open input
            int headerPos = streamHeader.getPosition();
            streamHeader.write(buffer, start, length);
            for (CompositeDataInput inputStream : inputStreams) {
                // headerPos, taken before the write, limits each open input to just the newly
                // added bytes.
                ByteArrayInputStream newHeader = new ByteArrayInputStream(streamHeader.getBuffer(), headerPos, length);
                inputStream.getCompositeStream().addStream(newHeader);
            }
        }
    }

    @Override
    protected void writeToOutput(long dataPosition, byte[] buf, int start, int length) throws IOException {
        // Switches when no buffer exists yet or the position passes startPos plus bufferDuration;
        // with startPos 0 and bufferDuration 60000, position 60000 stays and 60001 switches.
        if (buffers[writeBuffer] == null || dataPosition > buffers[writeBuffer].startPos + bufferDuration) {
            if (log.debugEnabled() && buffers[writeBuffer] != null) {
                log.debug(String.format("Switching to the next buffer: dataPosition=%d, current buffer startPos=%d", dataPosition, buffers[writeBuffer].startPos));
            }
            synchronized (streamsLock) {
                writeBuffer = (writeBuffer + 1) % buffers.length;
                // A filled slot holds the oldest buffer: listeners learn the next-oldest buffer's
                // start, then the old buffer is closed and replaced.
                if (buffers[writeBuffer] != null) {
                    int nextBufferIndex = (writeBuffer + 1) % buffers.length;
                    long nextBufferStarts = buffers[nextBufferIndex].startPos;
                    notifyBufferRollingOver(nextBufferStarts, nextBufferStarts + preloadDuration);
                    closeBuffer(buffers[writeBuffer]);
                }
                // The new buffer starts at getLoadedPosition(), which flushPages has not yet
                // advanced for this chunk and which never falls below initialPosition.
                buffers[writeBuffer] = createBuffer(getLoadedPosition());
                Buffer buffer = buffers[writeBuffer];
                // Open readers get the new buffer appended, so they continue reading past the end
                // of the previous one.
                for (CompositeDataInput inputStream : inputStreams) {
                    addBufferToInputStream(inputStream.getCompositeStream(), buffer);
                }
            }
        }
        // write data into current buffer
        buffers[writeBuffer].os.write(buf, start, length);
    }

    @Override
    protected void cleanUp() throws IOException {
        // Runs on the executor after the last user is released and closes the writing side of
        // every existing buffer.
        synchronized (streamsLock) {
            for (Buffer buffer : buffers) {
                if (buffer != null) {
                    closeBuffer(buffer);
                }
            }
        }
    }

    private Buffer createBuffer(long startPos) throws IOException {
        SharedTempStream stream = createTempStream();
        DataOutputStream os = stream.getDataOutputStream();
        if (log.debugEnabled()) {
            log.debug("Creating new buffer, startPos=" + startPos);
        }
        return new Buffer(stream, os, startPos);
    }

    private void closeBuffer(Buffer buffer) {
        // Closes only the writing side through the shared stream; reader streams are closed
        // through closeDataInput.
        buffer.stream.close(buffer.os);
    }
}
