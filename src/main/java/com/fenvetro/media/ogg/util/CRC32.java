package com.fenvetro.media.ogg.util;

/**
 * The CRC of Ogg pages: polynomial 0x04C11DB7, most significant bit first, initial value 0 and no
 * final xor.
 */
public final class CRC32 {

    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++)
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
            TABLE[i] = r;
        }
    }

    private CRC32() {
    }

    public static int compute(byte[] buf, int off, int len) {
        return compute(0, buf, off, len);
    }

    /**
     * Continues the CRC of the bytes before these.
     */
    public static int compute(int crc, byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++)
            crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ buf[i]) & 0xFF];
        return crc;
    }
}
