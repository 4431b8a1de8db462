/*
 * Receives a range of samples from a caller's int array; the counterpart of VoiceDataSource.
 */
package com.fenvetro.media.voice;

import java.io.IOException;

public interface VoiceDataTarget {

    public int writeSamples(int[] samples, int off, int len) throws IOException;
}
