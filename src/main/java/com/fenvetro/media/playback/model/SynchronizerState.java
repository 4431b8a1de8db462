/*
 * Logical states that playback state classes pass to their superclass constructor.
 */
package com.fenvetro.media.playback.model;

/**
 * Synchronizer logical state.
 */
enum SynchronizerState {
    STARVING,
    PLAYING,
    DATA_UNDERRUN,
    SKIP_NO_DATA,
    SYNC_AS_DATA_ARRIVES
}
