package com.fenvetro.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Compact numbers and strings. A compact number is written in groups of 7 bits, lowest first, the
 * high bit of each byte telling that another byte follows; negative values take the full width.
 */
public final class IOUtil {

    private IOUtil() {
    }

    public static void writeCompactInt(DataOutput out, int value) throws IOException {
        writeCompactLong(out, value & 0xFFFFFFFFL);
    }

    public static int readCompactInt(DataInput in) throws IOException {
        return (int) readCompactLong(in);
    }

    public static void writeCompactLong(DataOutput out, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte((int) value);
    }

    public static long readCompactLong(DataInput in) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return value;
        }
        throw new IOException("Compact number too long");
    }

    /**
     * Writes the string as its compact UTF-8 length followed by the UTF-8 bytes.
     */
    public static void writeUTFString(DataOutput out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeCompactInt(out, bytes.length);
        out.write(bytes);
    }

    public static String readUTFString(DataInput in) throws IOException {
        int length = readCompactInt(in);
        if (length < 0)
            throw new IOException("Invalid string length " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
