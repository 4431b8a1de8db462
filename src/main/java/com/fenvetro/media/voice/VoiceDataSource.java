/*
 * Supplies audio samples into a caller's int array and returns how many it wrote.
 */
package com.fenvetro.media.voice;

import java.io.IOException;

public interface VoiceDataSource {

    public int readSamples(int[] samples, int off, int len) throws IOException;

}
