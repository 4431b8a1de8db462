/*
 * Decides on each position update during normal play whether to keep playing or move to a waiting
 * or skipping state, and reports the synchronizer's own rate. Checks run in a fixed priority:
 * loader starvation first, then processor underrun, then the no-data timeout. The first check that
 * matches wins; if none matches, the same instance is returned.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.StreamPlaybackParameters;

/**
 * The state of synchronizer functioning during playing from loader.
 */
class PlayingState extends PlaybackState {
    PlayingState(StreamPlaybackParameters playbackParameters) {
        super(SynchronizerState.PLAYING, playbackParameters);
    }

    @Override
    PlaybackState getNewState(long pos, PlaybackModelLayer.PlaybackProcessor processor, PlaybackSynchronizer synchronizer, MediaLoader loader) {
        // Starving means the played position has passed what the loader has loaded, while the
        // loader can still deliver more and no end of stream is pending.
        if (processor.getLastPlayedPosition() > loader.getLoadedPosition() && !loader.isCompleted() && !processor.isEndOfStreamPending()) {
            if (log.debugEnabled())
                log.debug(String.format("Loader starving: pos=%d; proc pos=%d, complete=%s, eos=%s; load pos=%d complete=%s",
                    pos, processor.getLastPlayedPosition(), processor.isProcessingComplete(), processor.isEndOfStreamPending(),
                    loader.getLoadedPosition(), loader.isCompleted()
                ));
            // The last packet position is handed over so the starving state can later tell whether
            // more packets arrived and jump to them.
            return new StarvingState(playbackParameters, processor.getLastPacketPosition());
        } else if ((processor.getLastPlayedPosition() > processor.getLastContinuousPosition()) && !processor.isProcessingComplete() && processor.haveTrackedStreams()) {
            if (log.debugEnabled())
                log.debug(String.format("Processor underrun: pos=%d; proc pos=%d, complete=%s; load pos=%d complete=%s",
                    processor.getLastPlayedPosition(), processor.getLastContinuousPosition(), processor.isProcessingComplete(),
                    loader.getLoadedPosition(), loader.isCompleted()
                ));
            // Reached when loaded data exists but the processor's continuous output lags behind
            // the played position, and only while processing is unfinished and at least one stream
            // is tracked.
            return new DataUnderrunState(playbackParameters);
        } else {
            final long lastDataPos = synchronizer.getLastPositionDataProcessed();
            final long lastPlayRateChangePos = synchronizer.getLastPositionPlayRateChanged();
            final long fastForwardTimeout = playbackParameters.getNoDataTimeout();
            // Both gaps must reach the timeout: with timeout 5000, pos 20000, last data at 14000
            // and last rate change at 17000, the gaps are 6000 and 3000, so playing continues.
            if ((pos - lastDataPos >= fastForwardTimeout) && (pos - lastPlayRateChangePos >= fastForwardTimeout)) {
                // no data is processed on a significant stream segment && last setPlayRate() was long enough
                return new SkipNoDataState(playbackParameters, lastDataPos, lastPlayRateChangePos);
            }
        }
        return this;
    }

    @Override
    double getPlayRate(PlaybackSynchronizer synchronizer) {
        // Normal playing keeps whatever rate the synchronizer currently holds.
        return synchronizer.getPlayRate();
    }

    @Override
    PlayerState getPlayerState() {
        return PlayerState.PLAYING;
    }
}
