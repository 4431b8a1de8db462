package com.fenvetro.media.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>SharedTempStream</code> is the shared stream that is alternative to file-based <code>SharedTempFile</code>.
 * 
 * @see SharedTempFile
 */
public interface SharedTempStream {
    /**
     * Creates a data output stream to write.
     * 
     * @return data output stream
     * @throws IOException if file has been closed
     */
    public DataOutputStream getDataOutputStream() throws IOException;

    /**
     * Creates a data input stream to read.
     * 
     * @return data input stream
     * @throws IOException if file has been closed
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Creates a random access data input stream to read.
     * 
     * @return - random access data input stream
     * @throws IOException if file has been closed
     */
    public RandomAccessDataInput getRandomAccessDataInput() throws IOException;

    /**
     * Closes data output stream.
     * 
     * @param os - stream to close
     */
    public void close(DataOutputStream os);

    /**
     * Closes input stream.
     * 
     * @param is - stream to close
     */
    public void close(InputStream is);

    /**
     * Closes random access data input stream.
     * 
     * @param is - stream to close
     */
    public void close(RandomAccessDataInput is);
}
