/*
 * Fixed audio formats, each pairing one AudioEncoding with a sample rate; both values are set per
 * constant and are only read through the getters.
 */
package com.fenvetro.media.audio;

public enum AudioFormat {
    GSM8000(AudioEncoding.GSM, 8000),
    SPEEX5WB16(AudioEncoding.SPEEX, 16000);

    private final AudioEncoding encoding;
    private final int sampleRate;

    AudioFormat(AudioEncoding encoding, int sampleRate) {
        this.encoding = encoding;
        this.sampleRate = sampleRate;
    }

    public AudioEncoding getEncoding() {
        return encoding;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
