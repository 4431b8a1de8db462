/*
 * Mixes any number of sample sources by adding their samples together into the caller's array.
 * Sources can be added or removed while mixing, and each read pulls the same count from every
 * source through one reusable scratch buffer.
 */
package com.fenvetro.media.voice;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoiceMixer implements VoiceDataSource {

    // ========== Fields ==========

    private final List<VoiceDataSource> sources = new CopyOnWriteArrayList<VoiceDataSource>(); // synchronized
    private int[] samples = new int[2400]; // temporary buffer

    // ========== Implementation ==========

    public synchronized void addSource(VoiceDataSource source) {
        if (source == null)
            throw new NullPointerException("source cannot be null");
        sources.add(source);
    }

    public synchronized void removeSource(VoiceDataSource source) {
        sources.remove(source);
    }

    public synchronized int getSourcesNum() {
        return sources.size();
    }

    public synchronized void reset() {
        sources.clear();
    }

    public synchronized int readSamples(int[] mixed_samples, int off, int len) throws IOException {
        // The scratch buffer only grows, at least doubling; a request for 3000 samples with 2400
        // in place yields 4800.
        if (samples.length < len)
            samples = new int[Math.max(2 * samples.length, len)];
        Arrays.fill(mixed_samples, off, off + len, 0);
        for (VoiceDataSource source : sources) {
            int read = source.readSamples(samples, 0, len);
            // A source that returns fewer samples adds nothing to the rest of the range; sums are
            // not clipped here, and len is returned whatever the sources delivered.
            for (int j = 0; j < read; j++)
                mixed_samples[off + j] += samples[j];
        }
        return len;
    }
}
