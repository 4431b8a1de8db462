/*
 * Base class for the synchronizer's playback states. Each state picks its successor from the
 * current position, the processor, synchronizer and loader, gives the play rate to apply and the
 * player state to report. The synchronizer keeps calling getNewState until the same object comes
 * back.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.StreamPlaybackParameters;

abstract class PlaybackState {
    protected static final Logging log = Logging.getLogging(PlaybackState.class);
    static {
        log.configureDebugEnabled(true);
    }
    private final SynchronizerState syncState;
    protected final StreamPlaybackParameters playbackParameters;

    PlaybackState(SynchronizerState syncState, StreamPlaybackParameters playbackParameters) {
        this.syncState = syncState;
        this.playbackParameters = playbackParameters;
    }

    abstract PlaybackState getNewState(long position, PlaybackModelLayer.PlaybackProcessor processor,
                                       PlaybackSynchronizer synchronizer,
                                       MediaLoader loader);

    abstract double getPlayRate(PlaybackSynchronizer synchronizer);

    abstract PlayerState getPlayerState();

    @Override
    public String toString() {
        // Log messages about state switches print the wrapped SynchronizerState.
        return syncState.toString();
    }
}
