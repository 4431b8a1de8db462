package com.fenvetro.media.playback.model;

import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.StreamPlaybackParameters;

/**
 * Data missing, so, playback and rendering are disabled until one will be present in the stream.
 */
class DataUnderrunState extends PlaybackState {

    DataUnderrunState(StreamPlaybackParameters playbackParameters) {
        super(SynchronizerState.DATA_UNDERRUN, playbackParameters);
    }

    @Override
    PlaybackState getNewState(long pos, PlaybackModelLayer.PlaybackProcessor processor,
        PlaybackSynchronizer synchronizer, MediaLoader loader)
    {
        // Resumes once playback has not passed the end of continuously loaded data; otherwise
        // stays in underrun.
        if (processor.getLastPlayedPosition() <= processor.getLastContinuousPosition()) {
            if (synchronizer.isInLiveFastForward()) {
                // in live fast forward, reset the playback rate before resuming
                synchronizer.resetAndReportPlaybackRate();
            }
            return new PlayingState(playbackParameters);
        } else {
            return this;
        }
    }

    @Override
    double getPlayRate(PlaybackSynchronizer synchronizer) {
        // Rate 0 holds the playback clock still until data arrives.
        return 0.0;
    }

    @Override
    PlayerState getPlayerState() {
        // Reported as idle rather than playing while data is missing.
        return PlayerState.IDLE;
    }
}
