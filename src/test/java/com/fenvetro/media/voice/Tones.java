package com.fenvetro.media.voice;

/**
 * Test helper: 16-bit tones and their level and pitch.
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

    public static double rms(int[] pcm, int off, int len) {
        double sum = 0;
        for (int i = off; i < off + len; i++)
            sum += (double) pcm[i] * pcm[i];
        return Math.sqrt(sum / len);
    }

    /** Pitch from the count of upward zero crossings. */
    public static double frequency(int[] pcm, int off, int len, int rate) {
        int crossings = 0;
        for (int i = off + 1; i < off + len; i++)
            if (pcm[i - 1] < 0 && pcm[i] >= 0)
                crossings++;
        return (double) crossings * rate / len;
    }
}
