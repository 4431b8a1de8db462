/*
 * Converts between int samples and 16-bit little-endian PCM bytes, two bytes per sample.
 */
package com.fenvetro.media.voice;

public class VoiceUtil {

    // ========== Fields ==========

    public static final int MAX_PCM = 0x7FFF;
    private static final int INTERNAL_BYTES_PER_SAMPLE = 2;

    // ========== Constructors ==========

    private VoiceUtil() {}

    // ========== Static accessors ==========

    public static int getPackedSize(int samples_num) {
        return samples_num * INTERNAL_BYTES_PER_SAMPLE;
    }

    public static int getUnpackedSize(int bytes_num) {
        return bytes_num / INTERNAL_BYTES_PER_SAMPLE;
    }

    // ========== Implementation ==========

    public static int pack(int[] samples, int samples_off, int samples_len, byte[] bytes, int bytes_off) {
        int bytes_start = bytes_off;
        for (int i = samples_off; i < samples_off + samples_len; i++) {
            int sample = samples[i];
            // Out-of-range values are clamped, so 40000 is stored as 32767 and -40000 as -32768.
            if (sample > MAX_PCM)
                sample = MAX_PCM;
            if (sample < -MAX_PCM - 1)
                sample = -MAX_PCM - 1;
            // little-endian
            bytes[bytes_off++] = (byte) (sample & 0xFF);
            bytes[bytes_off++] = (byte) ((sample >> 8) & 0xFF);
        }
        return bytes_off - bytes_start;
    }

    public static int unpack(byte[] bytes, int bytes_off, int bytes_len, int[] samples, int samples_off) {
        int samples_start = samples_off;
        // little-endian
        for (int i = bytes_off; i < bytes_off + bytes_len; i += 2) {
            // The high byte is not masked, so its sign carries into the result: bytes 0x00, 0xFF
            // give -256. bytes_len should be even, since each step reads two bytes.
            samples[samples_off++] = (bytes[i] & 0xFF) | (bytes[i + 1] << 8);
        }
        return samples_off - samples_start;
    }
}
