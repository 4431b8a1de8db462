package com.fenvetro.media.playback.model;

/**
 * What a new {@link MediaPlayerModel} starts with.
 */
public class MediaPlayerSettings {

    private final double volume;
    private final boolean muted;
    private final boolean autoSwitchStream;

    /**
     * @param volume from 0 to 1
     * @param muted whether the sound starts muted
     * @param autoSwitchStream whether a recorded stream switch request changes the active stream
     */
    public MediaPlayerSettings(double volume, boolean muted, boolean autoSwitchStream) {
        this.volume = volume;
        this.muted = muted;
        this.autoSwitchStream = autoSwitchStream;
    }

    public double getVolume() {
        return volume;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isAutoSwitchStream() {
        return autoSwitchStream;
    }
}
