package com.fenvetro.media.playback.model;

import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.StreamPlaybackParameters;

/**
 * The synchronizer waits until there is provision to play.
 */
class StarvingState extends PlaybackState {
    private long procPosAtEnter;
    private boolean needPositionJump;

    /**
     * No jump is scheduled here, so procPosAtEnter stays 0 and is never consulted.
     */
    StarvingState(StreamPlaybackParameters playbackParameters) {
        super(SynchronizerState.STARVING, playbackParameters);
        needPositionJump = false;
    }

    StarvingState(StreamPlaybackParameters playbackParameters, long procPosAtEnter) {
        super(SynchronizerState.STARVING, playbackParameters);
        this.procPosAtEnter = procPosAtEnter;
        needPositionJump = true;
    }

    @Override
    PlaybackState getNewState(long pos, PlaybackModelLayer.PlaybackProcessor processor, PlaybackSynchronizer synchronizer, MediaLoader loader) {
        // Live streams only: jump once to the last packet position if packets arrived since
        // entering. needPositionJump limits this to a single jump.
        if ((playbackParameters.isLive()) &&
                (processor.getLastPacketPosition() != procPosAtEnter) &&
                (needPositionJump)) {
            // we need to do one extra position jump for smooth starting
            // e.g. there were packages in live which were loaded, but not processed yet
            needPositionJump = false;
            pos = processor.getLastPacketPosition();
            synchronizer.jumpToPosition(pos);
        }
        // Keep waiting while less than the prebuffer threshold is loaded ahead of pos, unless the
        // loader is complete or end of stream is pending.
        if (!loader.isCompleted() && loader.getLoadedPosition() - pos < playbackParameters.getPrebufferThreshold()
                && !processor.isEndOfStreamPending())
            return this;
        // data available, loader completed or end of stream pending => switch to PlayingState
        if (log.debugEnabled())
            log.debug(String.format("Data loaded: pos=%d; proc pos=%d, complete=%s, eos=%s; load pos=%d complete=%s",
                pos, processor.getProcessedPosition(), processor.isProcessingComplete(), processor.isEndOfStreamPending(),
                loader.getLoadedPosition(), loader.isCompleted()
            ));
        // Live fast-forward is reset before playing resumes.
        if (synchronizer.isInLiveFastForward())
            synchronizer.resetAndReportPlaybackRate();
        return new PlayingState(playbackParameters);
    }

    @Override
    double getPlayRate(PlaybackSynchronizer synchronizer) {
        // Rate 0 holds playback still while waiting for data.
        return 0.0;
    }

    @Override
    PlayerState getPlayerState() {
        return PlayerState.IDLE;
    }
}
