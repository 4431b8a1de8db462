package com.fenvetro.media.util;

import com.fenvetro.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The <code>CompositeInputStream</code> is the input stream that represents several input streams as one input stream.
 * 
 * This class is thread safety.
 */
public class CompositeInputStream extends InputStream {
    private static final Logging log = Logging.getLogging(CompositeInputStream.class);

    /**
     * The head of the queue is the stream being read. The other streams are read in the order they
     * were added.
     */
    private final Queue<InputStream> inputStreams = new LinkedList<InputStream>();

    /**
     * Adds stream to the end of this component stream.
     * 
     * @param is - stream to add
     */
    public synchronized void addStream(InputStream is) {
        inputStreams.offer(is);
    }

    /**
     * Removes stream from this component stream.
     * 
     * @param is - stream to remove
     * @return <code>true</code> if stream was removed.
     */
    public synchronized boolean dropStream(InputStream is) {
        // A stream is matched by identity, not equals, and only the first match is removed.
        for (Iterator<InputStream> iterator = inputStreams.iterator(); iterator.hasNext();)
            if (iterator.next() == is) {
                iterator.remove();
                return true;
            }
        return false;
    }

    /**
     * Closes all component streams and clear this composite stream.
     * 
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public synchronized void close() throws IOException {
        for (InputStream is : inputStreams)
            is.close();
        inputStreams.clear();
    }

    /**
     * Reads the next byte of data from the component stream.
     * 
     * @return the next byte of data, or -1 if the end of a current stream is reached.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public synchronized int read() throws IOException {
        // element() throws NoSuchElementException when no stream was added or after close. At the
        // end of the head stream, this switches once and reads from the next stream. If that
        // stream is also empty, -1 is returned.
        int b = inputStreams.element().read();
        if (b != -1)
            return b;
        nextStream();
        return inputStreams.element().read();
    }

    /**
     * Reads some number of bytes from the component stream and stores them into the buffer array <code>b</code>.
     * 
     * @param b - the buffer into which the data is read.
     * @return the total number of bytes read into the buffer, or -1 if current stream is reached.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads up to <code>len</code> bytes of data from the component stream into
     * an array of bytes.  An attempt is made to read as many as
     * <code>len</code> bytes, but a smaller number may be read.
     * The number of bytes actually read is returned as an integer.
     *
     * @param b - the buffer into which the data is read.
     * @param off - the start offset in array <code>b</code> at which the data is written.
     * @param len - the maximum number of bytes read.
     * @return the total number of bytes read into the buffer, or -1 if there is no more data because the end of the current stream is reached.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        // A return of 0 is passed through without switching streams. Only -1 moves on to the next
        // stream.
        int size = inputStreams.element().read(b, off, len);
        if (size != -1)
            return size;
        nextStream();
        return inputStreams.element().read(b, off, len);
    }

    //=================== private instance methods ===================

    // switches to the next component stream
    private void nextStream() {
        // The last stream is never closed or dropped, so element() keeps working. A read on an
        // exhausted last stream just returns -1 again. That stream is closed only by close().
        if (inputStreams.size() < 2) {
            if (log.debugEnabled())
                log.debug("Can't switch to the next input stream - the only stream left");
            return;
        }
        try {
            // The exhausted stream is closed before it is removed. A close failure is logged and
            // the switch still happens.
            inputStreams.element().close();
        } catch (IOException e) {
            log.warn("Exception when closing stream", e);
        }
        inputStreams.poll();
        if (log.debugEnabled())
            log.debug("Switched to the next input stream");
    }
}
