package com.fenvetro.media.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * The <code>RandomAccessDataInput</code> is source of binary data that support random access.
 */
public interface RandomAccessDataInput extends DataInput {
    /**
     * Returns the current offset in this file.
     * 
     * @return the offset from the beginning of the file, in bytes, at which the next read or write occurs
     * @throws IOException - if an I/O error occurs.
     */
    public long getFilePointer() throws IOException;

    /**
     * Returns the approximate length of the stream.
     * 
     * @return the approximate length of the stream. 
     * @throws IOException - if an I/O error occurs while getting length of this stream.
     */
    public long length() throws IOException;

    /**
     * Sets the offset, measured from the beginning of this stream, at which the next read or write occurs.
     * 
     * @param pos - the offset position, measured in bytes from the beginning of the stream, at which to set the stream pointer. 
     * @throws IOException - if <code>pos</code> is less than <code>0</code> or if an I/O error occurs.
     */
    public void seek(long pos) throws IOException;
}
