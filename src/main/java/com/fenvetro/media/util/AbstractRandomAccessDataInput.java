/*
 * Forwards each DataInput method unchanged to a wrapped stream of type T, so subclasses only add
 * what RandomAccessDataInput needs beyond DataInput. Every read moves whatever position the
 * wrapped stream keeps. End of data and exceptions follow that stream's own implementation.
 */
package com.fenvetro.media.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * Base of the {@link RandomAccessDataInput} implementations: every DataInput call goes to the
 * backing stream.
 */
public abstract class AbstractRandomAccessDataInput<T extends DataInput> implements RandomAccessDataInput {

    /**
     * Typed as T rather than DataInput, so subclasses can call the concrete stream type's own
     * methods on the same object that serves the reads.
     */
    protected final T stream;

    protected AbstractRandomAccessDataInput(T stream) {
        this.stream = stream;
    }

    public void readFully(byte[] b) throws IOException { stream.readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { stream.readFully(b, off, len); }
    /**
     * May skip fewer than n bytes, as DataInput allows; the count comes from the stream.
     */
    public int skipBytes(int n) throws IOException { return stream.skipBytes(n); }
    public boolean readBoolean() throws IOException { return stream.readBoolean(); }
    public byte readByte() throws IOException { return stream.readByte(); }
    public int readUnsignedByte() throws IOException { return stream.readUnsignedByte(); }
    public short readShort() throws IOException { return stream.readShort(); }
    public int readUnsignedShort() throws IOException { return stream.readUnsignedShort(); }
    public char readChar() throws IOException { return stream.readChar(); }
    public int readInt() throws IOException { return stream.readInt(); }
    public long readLong() throws IOException { return stream.readLong(); }
    public float readFloat() throws IOException { return stream.readFloat(); }
    public double readDouble() throws IOException { return stream.readDouble(); }
    public String readLine() throws IOException { return stream.readLine(); }
    public String readUTF() throws IOException { return stream.readUTF(); }
}
