/*
 * Reads a slice of a byte array both as a raw InputStream and through the DataInput methods. Those
 * methods go through an internal DataInputStream that pulls bytes back through this object's read
 * methods, so both views share one position. setInput or setBuffer selects the array and range;
 * position then walks from the range start to its exclusive end. The compact number and string
 * readers hand this object to IOUtil.
 */
package com.fenvetro.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream and DataInput over a range of a byte array. The position is the absolute index
 * into the array.
 */
public class ByteArrayInput extends InputStream implements DataInput {

    /**
     * Wraps this object, so every DataInput call below consumes bytes through read() or
     * read(byte[], int, int) and advances position.
     */
    private final DataInputStream data = new DataInputStream(this);
    private byte[] buffer;
    /**
     * Absolute index into buffer: after setInput(buf, 4, 10) it is 4 and end is 14, which leaves
     * 10 bytes available.
     */
    private int position;
    private int end;

    public ByteArrayInput() {
    }

    public ByteArrayInput(byte[] buffer) {
        setBuffer(buffer);
    }

    /**
     * Reads the whole array from now on; null drops the current one.
     */
    public void setBuffer(byte[] buffer) {
        // A null array gives the empty range 0..0, so reads return -1 and DataInput reads end with
        // EOFException.
        setInput(buffer, 0, buffer == null ? 0 : buffer.length);
    }

    public void setInput(byte[] buffer, int off, int len) {
        this.buffer = buffer;
        position = off;
        end = off + len;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int read() {
        return position < end ? buffer[position++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length request returns 0 even at the end, as InputStream requires.
        if (len == 0)
            return 0;
        if (position >= end)
            return -1;
        int n = Math.min(len, end - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public long skip(long n) {
        // Clamps to the bytes remaining and to zero, so a negative count skips nothing.
        long skipped = Math.max(0, Math.min(n, end - position));
        position += (int) skipped;
        return skipped;
    }

    @Override
    public int available() {
        return end - position;
    }

    public int readCompactInt() throws IOException {
        return IOUtil.readCompactInt(this);
    }

    public long readCompactLong() throws IOException {
        return IOUtil.readCompactLong(this);
    }

    public String readUTFString() throws IOException {
        return IOUtil.readUTFString(this);
    }

    public void readFully(byte[] b) throws IOException { data.readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { data.readFully(b, off, len); }
    /**
     * skip never moves past end, so the result may be below n.
     */
    public int skipBytes(int n) throws IOException { return (int) skip(n); }
    public boolean readBoolean() throws IOException { return data.readBoolean(); }
    public byte readByte() throws IOException { return data.readByte(); }
    public int readUnsignedByte() throws IOException { return data.readUnsignedByte(); }
    public short readShort() throws IOException { return data.readShort(); }
    public int readUnsignedShort() throws IOException { return data.readUnsignedShort(); }
    public char readChar() throws IOException { return data.readChar(); }
    public int readInt() throws IOException { return data.readInt(); }
    public long readLong() throws IOException { return data.readLong(); }
    public float readFloat() throws IOException { return data.readFloat(); }
    public double readDouble() throws IOException { return data.readDouble(); }
    @SuppressWarnings("deprecation")
    public String readLine() throws IOException { return data.readLine(); }
    public String readUTF() throws IOException { return data.readUTF(); }
}
