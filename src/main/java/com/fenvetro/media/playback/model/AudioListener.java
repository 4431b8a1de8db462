package com.fenvetro.media.playback.model;

/**
 * Listener of the {@link AudioModel}.
 */
public interface AudioListener {
    /**
     * Called after setMuted or setVolume; play rate changes never fire it.
     */
    void audioModelUpdated();
}
