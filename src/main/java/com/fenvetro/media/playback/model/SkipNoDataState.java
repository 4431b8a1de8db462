package com.fenvetro.media.playback.model;

import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.StreamPlaybackParameters;

/**
 * State: no continuous data for a significant period of time.
 */
class SkipNoDataState extends PlaybackState {
    private final long lastPosDataProcessed;
    private final double lastPosPlayRateChanged;

    SkipNoDataState(StreamPlaybackParameters playbackParameters, long lastPosDataProcessed, long lastPosPlayRateChanged) {
        super(SynchronizerState.SKIP_NO_DATA, playbackParameters);
        this.lastPosDataProcessed = lastPosDataProcessed;
        this.lastPosPlayRateChanged = lastPosPlayRateChanged;
    }

    /**
     * Leaves as soon as either recorded position moves, meaning new data was processed or the play
     * rate was set again.
     */
    @Override
    PlaybackState getNewState(long pos, PlaybackModelLayer.PlaybackProcessor processor, PlaybackSynchronizer synchronizer, MediaLoader loader) {
        // The processor follows the advancing position on every call, before the exit checks, so
        // skipping moves it along.
        processor.changePosition(pos);
        if (lastPosDataProcessed != synchronizer.getLastPositionDataProcessed())
            return new PlayingState(playbackParameters);
        if (lastPosPlayRateChanged != synchronizer.getLastPositionPlayRateChanged())
            // setPlayRate() was called. We can continue
            return new PlayingState(playbackParameters);

        return this;
    }

    @Override
    double getPlayRate(PlaybackSynchronizer synchronizer) {
        // We assume that we are in the middle of the segment, where data is missing => we should try higher play rate
        return playbackParameters.getSkipNoDataRate();
    }

    @Override
    PlayerState getPlayerState() {
        return PlayerState.SKIPPING_EMPTY_INTERVAL;
    }

    @Override
    public String toString() {
        return "SKIP_NO_DATA(" + lastPosDataProcessed + ")";
    }
}
