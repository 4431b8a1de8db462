/*
 * Static read and write helpers for compact numbers that pass the stream straight to IOUtil.
 */
package com.fenvetro.qd.util;

import com.fenvetro.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Compact numbers in the encoding of {@link IOUtil}.
 */
public final class CompactInt {

    private CompactInt() {
    }

    public static void writeInt(DataOutput out, int value) throws IOException {
        // 300 is written as 0xAC 0x02. A negative int such as -1 is written as its 32 unsigned
        // bits and takes five bytes; readInt casts it back to -1.
        IOUtil.writeCompactInt(out, value);
    }

    public static void writeLong(DataOutput out, long value) throws IOException {
        // A negative long uses all 64 bits and takes ten bytes, the most readLong accepts.
        IOUtil.writeCompactLong(out, value);
    }

    public static int readInt(DataInput in) throws IOException {
        return IOUtil.readCompactInt(in);
    }

    public static long readLong(DataInput in) throws IOException {
        return IOUtil.readCompactLong(in);
    }
}
