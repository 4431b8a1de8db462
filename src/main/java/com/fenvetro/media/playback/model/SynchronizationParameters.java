/*
 * Immutable set of four synchronizer timing values, built only through the nested Builder. The
 * Builder checks that the required values were given and fills in a default maximal step.
 */
package com.fenvetro.media.playback.model;

public class SynchronizationParameters {
    private final long initialPosition;

    private final long playbackStep;

    private final long maximalPlaybackStep;

    private final long maxDelay;

    private SynchronizationParameters(long initialPosition, long playbackStep, long maximalPlaybackStep, long maxDelay) {
        this.initialPosition = initialPosition;
        this.playbackStep = playbackStep;
        this.maximalPlaybackStep = maximalPlaybackStep;
        this.maxDelay = maxDelay;
    }

    public long getInitialPosition() {
        return initialPosition;
    }

    public long getPlaybackStep() {
        return playbackStep;
    }

    public long getMaxDelay() {
        return maxDelay;
    }

    public long getMaximalPlaybackStep() {
        return maximalPlaybackStep;
    }

    /**
     * Boxed Long fields let build() tell an unset value, which is null, from an explicit zero.
     */
    public static class Builder {
        private Long initialPosition;
        private Long playbackStep;
        private Long maxPlaybackStep;
        private Long maxDelay;

        public Builder withInitialPosition(long initialPosition) {
            this.initialPosition = initialPosition;
            return this;
        }

        public Builder withPlaybackStep(long playbackStep) {
            this.playbackStep = playbackStep;
            return this;
        }

        public Builder withMaxDelay(long maxDelay) {
            this.maxDelay = maxDelay;
            return this;
        }

        /**
         * The only optional value, and the only setter named set rather than with.
         */
        public Builder setMaxPlaybackStep(long maxPlaybackStep) {
            this.maxPlaybackStep = maxPlaybackStep;
            return this;
        }

        /**
         * Throws IllegalStateException when initialPosition, playbackStep or maxDelay was never
         * set.
         */
        public SynchronizationParameters build() {
            if (initialPosition == null)
                throw new IllegalStateException("initialPosition is not set");
            if (playbackStep == null)
                throw new IllegalStateException("playbackStep is not set");
            if (maxDelay == null)
                throw new IllegalStateException("maxDelay is not set");
            // The default is twice the step: a playback step of 40 gives a maximal step of 80.
            if (maxPlaybackStep == null)
                maxPlaybackStep = 2 * playbackStep;
            return new SynchronizationParameters(initialPosition, playbackStep, maxPlaybackStep, maxDelay);
        }
    }
}
