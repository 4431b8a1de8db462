/*
 * Holds one extracted audio fragment, as built by AdaptiveVoiceChannel during extract: its start
 * time, duration, sample rate and samples. Fields are final.
 */
package com.fenvetro.tos.streaming;

public class AudioDump {
    private final long startTime;
    private final long duration;
    private final int sampleRate;
    private final int[] data;

    /**
     * The samples array is kept by reference, and getData returns that same array.
     */
    public AudioDump(long startTime, long duration, int sampleRate, int[] data) {
        this.startTime = startTime;
        this.duration = duration;
        this.sampleRate = sampleRate;
        this.data = data;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Prints only the sample count, not the samples.
        return "AudioDump{" +
                "startTime=" + getStartTime() +
                ", duration=" + getDuration() +
                ", sampleRate=" + getSampleRate() +
                ", samples[" + getData().length + "]}";
    }
}
