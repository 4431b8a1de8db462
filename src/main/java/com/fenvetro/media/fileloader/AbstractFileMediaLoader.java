/*
 * Buffers loaded media in a shared temporary stream that is created lazily. openOutputStream takes
 * its output stream for writing, and getDataInput hands out random-access readers over the same
 * stream; both create it on first use through getTempStream. Each reader is returned through
 * closeDataInput, and cleanUp closes the writer.
 */
package com.fenvetro.media.fileloader;

import com.fenvetro.media.util.RandomAccessDataInput;
import com.fenvetro.media.util.SharedTempStream;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AbstractFileMediaLoader extends AbstractMediaLoader {
    private static final long PAGE_INTERVAL_THRESHOLD = 1000;
    private final Object streamLock = new Object();

    protected DataOutputStream out;
    protected SharedTempStream tempStream = null;

    protected AbstractFileMediaLoader(long initialPosition, long prebufferDuration) {
        super(initialPosition, prebufferDuration, PAGE_INTERVAL_THRESHOLD);
    }

    protected abstract SharedTempStream createTempStream() throws IOException;

    /**
     * Guarded by streamLock so that concurrent first callers share a single temp stream rather
     * than each creating one.
     */
    private SharedTempStream getTempStream() throws IOException {
        synchronized (streamLock) {
            if (tempStream == null)
                tempStream = createTempStream();
            return tempStream;
        }
    }

    @Override public DataInputAndPosition getDataInput() {
        try {
            return new DataInputAndPosition(getTempStream().getRandomAccessDataInput(), -preloadDuration);
        } catch (IOException e) {
            log.error("Unexpected I/O exception: ", e);
            // An override cannot add checked exceptions, so the IOException is logged and rethrown
            // unchecked.
            throw new RuntimeException("Temporary file hasn't been created ", e);
        }
    }

    @Override public void closeDataInput(DataInput dataInput) {
        // Reads tempStream without the lock; the input must come from getDataInput, which created
        // the stream.
        tempStream.close((RandomAccessDataInput) dataInput);
    }

    @Override
    protected void openOutputStream() throws IOException {
        out = getTempStream().getDataOutputStream();
    }

    @Override
    protected void cleanUp() throws IOException {
        tempStream.close(out);
    }

    @Override
    protected void writeToOutput(long dataPosition, byte[] buffer, int start, int length) throws IOException {
        // dataPosition is ignored and bytes append in call order, so the header written at
        // position 0 lands at offset 0 only if it is written before any other data.
        out.write(buffer, start, length);
    }

    @Override
    protected void writeHeaderToOutput(byte[] buffer, int start, int length) throws IOException {
        writeToOutput(0, buffer, start, length);
    }

}
