/*
 * Checks that three APIs for compact numbers and UTF strings write the same bytes. The APIs are
 * the methods on ByteArrayDataOutput and ByteArrayDataInput, the static IOUtil ones and
 * CompactInt. Reads use a rotated order of APIs, so each value is read back by a different API
 * from the one that wrote it. The second test checks that ByteArrayOutput and ByteArrayInput
 * positions are indexes into the backing array, and how they handle growth, skipping past the
 * limit and null buffers.
 */
package com.fenvetro.io;

import com.fenvetro.qd.util.ByteArrayDataInput;
import com.fenvetro.qd.util.ByteArrayDataOutput;
import com.fenvetro.qd.util.CompactInt;
import org.junit.Test;

import java.io.EOFException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CompactEncodingTest {

    /**
     * Values sit either side of 2^7 and 2^14 and at the type limits, including negatives.
     */
    private static final int[] INTS = {0, 1, 127, 128, 16383, 16384, -1, -128, Integer.MAX_VALUE, Integer.MIN_VALUE};
    private static final long[] LONGS = {0, 1, 300, -1, 1L << 35, Long.MAX_VALUE, Long.MIN_VALUE};

    @Test
    public void everyNameReadsWhatAnotherWrote() throws Exception {
        ByteArrayDataOutput out = new ByteArrayDataOutput();
        for (int v : INTS) {
            out.writeCompactInt(v);
            IOUtil.writeCompactInt(out, v);
            CompactInt.writeInt(out, v);
        }
        for (long v : LONGS) {
            out.writeCompactLong(v);
            IOUtil.writeCompactLong(out, v);
            CompactInt.writeLong(out, v);
        }
        // Multi-byte characters and, next, an empty string both go through the string encoding.
        out.writeUTFString("Grüße, 世界");
        IOUtil.writeUTFString(out, "");
        byte[] bytes = out.toByteArray();

        ByteArrayDataInput in = new ByteArrayDataInput();
        in.setBuffer(bytes);
        for (int v : INTS) {
            assertEquals(v, CompactInt.readInt(in));
            assertEquals(v, in.readCompactInt());
            assertEquals(v, IOUtil.readCompactInt(in));
        }
        for (long v : LONGS) {
            assertEquals(v, IOUtil.readCompactLong(in));
            assertEquals(v, CompactInt.readLong(in));
            assertEquals(v, in.readCompactLong());
        }
        assertEquals("Grüße, 世界", IOUtil.readUTFString(in));
        assertEquals("", in.readUTFString());
        // The position equal to the length shows every byte was consumed, with nothing left over.
        assertEquals(bytes.length, in.getPosition());
        // Reading past the end must throw EOFException rather than return a value.
        try {
            in.readCompactInt();
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void inputPositionsAreIndexesInTheArray() throws Exception {
        ByteArrayOutput out = new ByteArrayOutput();
        // Two bytes cannot hold the 4-byte int written next, so the output must grow.
        out.setBuffer(new byte[2]); // grows past the given array
        out.writeInt(0x01020304);
        out.writeCompactInt(300);
        // 4 bytes of int plus 2 bytes for compact 300 make 6.
        assertEquals(6, out.getPosition());
        byte[] bytes = out.toByteArray();

        ByteArrayInput in = new ByteArrayInput();
        // With offset 4 and length 2, the position starts at 4, an array index, not 0.
        in.setInput(bytes, 4, 2);
        assertEquals(4, in.getPosition());
        assertEquals(300, in.readCompactInt());
        assertEquals(6, in.getPosition());

        // Offset 1 and length 3 put the limit at index 4: skipping 2 reaches 3, a request for 5
        // skips only 1, then nothing remains.
        in.setInput(bytes, 1, 3);
        assertEquals(2, in.skipBytes(2));
        assertEquals(1, in.skipBytes(5));
        assertEquals(0, in.skipBytes(1));
        assertEquals(-1, in.read());

        // A null buffer reads as empty, and writing to a null output buffer gets a new one.
        in.setBuffer(null);
        assertEquals(-1, in.read());
        out.setBuffer(null);
        out.write(7);
        assertEquals(1, out.toByteArray().length);
        out.clear();
        assertEquals(0, out.toByteArray().length);
    }
}
