/*
 * Collects written bytes in an array that grows on demand. Raw OutputStream writes and the
 * DataOutput methods both append at one shared position; the DataOutput methods go through an
 * internal DataOutputStream over this object. getBuffer and getPosition expose the live array and
 * the count of valid bytes, while toByteArray copies just those bytes. clear and setBuffer restart
 * at index 0.
 */
package com.fenvetro.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Growable byte buffer written as an OutputStream and a DataOutput.
 */
public class ByteArrayOutput extends OutputStream implements DataOutput {

    /**
     * Wraps this object, so each DataOutput call lands in write(int) or write(byte[], int, int)
     * and passes through ensureCapacity.
     */
    private final DataOutputStream data = new DataOutputStream(this);
    private byte[] buffer = new byte[256];
    private int position;

    public byte[] getBuffer() {
        // This is the live array and may be longer than the data: only the first getPosition()
        // bytes were written, and the array is replaced when it grows.
        return buffer;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Writes from the start of the given array from now on; null drops the current one.
     */
    public void setBuffer(byte[] buffer) {
        // Writes go into the caller's array until it runs out of room. ensureCapacity then
        // switches to a larger copy, and the caller's array receives no further writes.
        this.buffer = buffer;
        position = 0;
    }

    public void clear() {
        // Keeps the array, so the next writes overwrite the old bytes in place.
        position = 0;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer == null ? new byte[0] : buffer, position);
    }

    private void ensureCapacity(int extra) {
        int needed = position + extra;
        // With length 256 and position 250, writing 20 bytes needs 270, so the array grows to
        // max(512, 270) = 512. Doubling keeps repeated small writes from copying each time.
        if (buffer == null)
            buffer = new byte[Math.max(256, needed)];
        else if (needed > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(2 * buffer.length, needed));
    }

    @Override
    public void write(int b) throws IOException {
        ensureCapacity(1);
        buffer[position++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureCapacity(len);
        System.arraycopy(b, off, buffer, position, len);
        position += len;
    }

    public void writeCompactInt(int value) throws IOException {
        IOUtil.writeCompactInt(this, value);
    }

    public void writeCompactLong(long value) throws IOException {
        IOUtil.writeCompactLong(this, value);
    }

    public void writeUTFString(String s) throws IOException {
        IOUtil.writeUTFString(this, s);
    }

    public void writeBoolean(boolean v) throws IOException { data.writeBoolean(v); }
    public void writeByte(int v) throws IOException { data.writeByte(v); }
    public void writeShort(int v) throws IOException { data.writeShort(v); }
    public void writeChar(int v) throws IOException { data.writeChar(v); }
    public void writeInt(int v) throws IOException { data.writeInt(v); }
    public void writeLong(long v) throws IOException { data.writeLong(v); }
    public void writeFloat(float v) throws IOException { data.writeFloat(v); }
    public void writeDouble(double v) throws IOException { data.writeDouble(v); }
    public void writeBytes(String s) throws IOException { data.writeBytes(s); }
    public void writeChars(String s) throws IOException { data.writeChars(s); }
    public void writeUTF(String s) throws IOException { data.writeUTF(s); }
}
