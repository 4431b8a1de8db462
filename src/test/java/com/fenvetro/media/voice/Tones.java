package com.fenvetro.media.voice;

import com.fenvetro.tos.ui.user.chat.voice.VoiceChunkFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: 16-bit tones, spoken tones as voice chunks, and the amplitude of one frequency in a
 * signal.
 */
public final class Tones {

    private Tones() {
    }

    public static int[] tone(double frequency, int rate, int samples, double amplitude) {
        int[] pcm = new int[samples];
        for (int i = 0; i < samples; i++)
            pcm[i] = (int) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / rate));
        return pcm;
    }

    /** Amplitude of the frequency in pcm[off, off + len) (Goertzel). */
    public static double amplitude(int[] pcm, int off, int len, double frequency, int rate) {
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / rate);
        double s1 = 0, s2 = 0;
        for (int i = off; i < off + len; i++) {
            double s = pcm[i] + coefficient * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return 2 * Math.sqrt(s1 * s1 + s2 * s2 - coefficient * s1 * s2) / len;
    }

    /** A tone of amplitude 8000 encoded as by a client: 100 ms a call, the server time kept. */
    public static List<VoiceChunk> speak(VoiceFormat format, double frequency, int millis, long startTime, int user) {
        VoiceChunkFactory factory = new VoiceChunkFactory(format);
        int rate = format.getSampleRate();
        int[] pcm = tone(frequency, rate, millis * rate / 1000, 8000);
        List<VoiceChunk> chunks = new ArrayList<>();
        for (int i = 0; i < millis / 100; i++) {
            factory.setTime(startTime + 100L * i);
            VoiceChunk chunk = factory.getVoiceChunk(pcm, i * rate / 10, rate / 10, user, 7);
            if (chunk != null)
                chunks.add(chunk);
        }
        return chunks;
    }
}
