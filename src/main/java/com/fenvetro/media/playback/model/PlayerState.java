/*
 * Player states the synchronizer reports whenever the current state's value changes.
 */
package com.fenvetro.media.playback.model;

public enum PlayerState {
    LOADING,
    PLAYING,
    IDLE,
    SKIPPING_EMPTY_INTERVAL,
    STOPPED
}
