/*
 * Passes reads and skips through to a wrapped stream and adds the bytes each call consumed to a
 * running counter, which getStreamPointer reports.
 */
package com.fenvetro.media.util.debug;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped through it.
 */
public class TrackPositionInputStream extends FilterInputStream {

    private long streamPointer;

    public TrackPositionInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // A result of -1 marks end of stream and consumes nothing, so it is not counted.
        if (b >= 0)
            streamPointer++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream's read(byte[]) calls this overload, so single-array reads are counted
        // here too.
        int n = super.read(b, off, len);
        if (n > 0)
            streamPointer += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        streamPointer += skipped;
        return skipped;
    }

    public long getStreamPointer() {
        return streamPointer;
    }
}
