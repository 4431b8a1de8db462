/*
 * Static helpers for sample-based audio: writing int samples to a 16-bit WAV file, computing an
 * RMS level, converting between milliseconds and sample counts, and formatting a voice chunk for
 * logs.
 */
package com.fenvetro.tos.streaming;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.voice.VoiceChunk;
import com.fenvetro.media.voice.VoiceUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioUtils {

    private static final Logging log = Logging.getLogging(AudioUtils.class);

    private AudioUtils() {
    }

    public static File dumpToFile(int[] samples, int offset, int length, int sampleRate, File file) throws IOException {
        // 16-bit signed little-endian mono at the given rate; the -1 stream length below leaves
        // the frame count unspecified.
        AudioFormat fileFormat = new AudioFormat(sampleRate, 16, 1, true, false);

        // Two bytes per sample. For example, length 160 gives 320 bytes, whatever the offset.
        byte[] bytes = new byte[length * 2];
        VoiceUtil.pack(samples, offset, length, bytes, 0);
        AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(bytes), fileFormat, -1L);
        try {
            file.createNewFile();
        } catch (IOException e) {
            log.warn("Failed to create file to dump audio: " + file.getAbsolutePath() + file.getName(), e);
            throw e;
        }
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file);
        return file;
    }

    public static int rms(int[] samples, int offset, int length) {
        long temp = 0L;
        for (int i = offset; i < offset + length; i++) {
            temp += Math.multiplyExact((long) samples[i], (long) samples[i]);
        }
        // Takes the integer mean of the squares, then a truncated square root; for example,
        // samples 3 and -4 give (9 + 16) / 2 = 12 and a result of 3. A zero length throws
        // ArithmeticException.
        temp /= length;
        return (int) Math.sqrt(temp);
    }

    public static int millisToSamples(long millis, int sampleRate) {
        // Truncates toward zero; for example, 20 ms at 8000 Hz gives 160 and 1 ms at 44100 Hz
        // gives 44. A result beyond int range throws ArithmeticException.
        return Math.toIntExact(millis * sampleRate / 1000);
    }

    public static long inMillis(int samples, int sampleRate) {
        // Also truncates; for example, 100 samples at 44100 Hz give 2 ms.
        return 1000L * samples / sampleRate;
    }

    public static int inSamples(long millis, int sampleRate) {
        return Math.toIntExact(millis * sampleRate / 1000);
    }

    public static String toShortString(VoiceChunk voiceChunk) {
        return voiceChunk.getTime() + " from u#" + voiceChunk.getUserId() + " to " + "c#" + voiceChunk.getChatId()
                + " format: " + voiceChunk.getFormat() + " ;duration: " + voiceChunk.getDuration();
    }


}
