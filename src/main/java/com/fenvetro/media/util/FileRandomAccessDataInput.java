package com.fenvetro.media.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The <code>RandomAccessDataInput</code> implementation that uses <code>RandomAccessFile</code> as a backend.
 */
public class FileRandomAccessDataInput extends AbstractRandomAccessDataInput<RandomAccessFile> implements Closeable {
    /**
     * Package-private, so instances are made inside this package, as SharedTempFile does when it
     * tracks them for closing.
     */
    FileRandomAccessDataInput(RandomAccessFile raf) {
        super(raf);
    }

    /**
     * Returns the current file pointer.
     * 
     * @return the current file pointer.
     * @throws IOException if an I/O error occurs.
     */
    public long getFilePointer() throws IOException {
        return stream.getFilePointer();
    }

    /**
     * Returns the length of the file.
     * 
     * @return the length of the file.
     * @throws IOException if an I/O error occurs.
     */
    public long length() throws IOException {
        // Gives the current file size. That size can still grow while an output stream on the same
        // file is writing.
        return stream.length();
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs.
     * 
     * @param pos - the offset position, measured in bytes from the beginning of the file, at which to set the file pointer.
     * @throws IOException if an I/O error occurs.
     */
    public void seek(long pos) throws IOException {
        // Seeking past the end is allowed and does not change the length. A negative pos throws
        // IOException.
        stream.seek(pos);
    }

    /**
     * Closes the file and releases any system resources associated with the file.  
     * 
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws IOException {
        // Closing here skips SharedTempFile's tracking. Pass the stream to SharedTempFile.close so
        // the file is deleted with its last stream.
        stream.close();
    }
}
