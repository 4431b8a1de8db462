/*
 * Playing state with no transitions of its own: it uses the synchronizer's rate and reports the
 * player as playing.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.StreamPlaybackParameters;

class SyncAsDataArrivesState extends PlaybackState {

    SyncAsDataArrivesState(StreamPlaybackParameters playbackParameters) {
        super(SynchronizerState.SYNC_AS_DATA_ARRIVES, playbackParameters);
    }

    @Override
    PlaybackState getNewState(long pos, PlaybackModelLayer.PlaybackProcessor processor, PlaybackSynchronizer synchronizer, MediaLoader loader) {
        // No starvation, underrun or timeout checks run here, so getNewState never leaves this
        // state.
        return this;
    }

    @Override
    double getPlayRate(PlaybackSynchronizer synchronizer) {
        return synchronizer.getPlayRate();
    }

    @Override
    PlayerState getPlayerState() {
        return PlayerState.PLAYING;
    }
}
