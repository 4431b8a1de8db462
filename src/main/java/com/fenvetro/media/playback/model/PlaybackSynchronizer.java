/*
 * Drives the playback clock. On each step it syncs the processor at the current position, lets the
 * current PlaybackState choose a successor and a play rate, and advances the position by elapsed
 * wall time times that rate. Position, state and rate changes go to the Listener. The loop ends
 * when it is closed, or when nothing synced, the last played position has reached the last packet
 * start and reading is complete. playRate is set from other threads, while pos and the recorded
 * positions are written mostly by the loop thread.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.StreamPlaybackParameters;

import java.util.concurrent.ExecutorService;

public class PlaybackSynchronizer implements Runnable {

    public interface Listener {
        void reportPosition(long position);

        void reportState(PlayerState state);

        void reportPlayRateChanged(double playRate);

        void updatePlayRate(double playRate);

        void reportPlaybackFinished();
    }

    private static final Logging log = Logging.getLogging(PlaybackSynchronizer.class);

    static {
        log.configureDebugEnabled(false);
    }

    /**
     * Rates above this count as fast forward, and resetAndReportPlaybackRate returns to it.
     */
    private static final double DEFAULT_PLAYRATE = 1.0;

    private volatile boolean closed;
    /**
     * This is the requested rate. The rate actually applied to the clock comes from the current
     * state.
     */
    private volatile double playRate = DEFAULT_PLAYRATE;
    private final Listener listener;
    private final long initialPosition;
    private final long playbackStepMs;
    private final StreamPlaybackParameters playbackParameters;
    private final ExecutorService executor;
    private final PlaybackModelLayer.PlaybackProcessor processor;
    private final MediaLoader loader;
    private final Runnable finishCallback;
    private final int positionReportRate;

    /**
     * Last clock position at which processor.sync reported work; the processor reads it when
     * tracked types change.
     */
    private long lastPosDataProcessed;
    private long lastPosPlayRateChanged;
    private long pos;

    public PlaybackSynchronizer(ExecutorService executor,
                                SynchronizationParameters syncParameters,
                                StreamPlaybackParameters playbackParameters,
                                int positionReportRate,
                                PlaybackModelLayer.PlaybackProcessor processor,
                                MediaLoader loader,
                                Listener listener,
                                Runnable finishCallback) {
        this.executor = executor;
        this.listener = listener;
        this.initialPosition = syncParameters.getInitialPosition();
        this.playbackStepMs = syncParameters.getPlaybackStep();
        this.playbackParameters = playbackParameters;
        this.processor = processor;
        this.loader = loader;
        this.finishCallback = finishCallback;
        this.positionReportRate = positionReportRate;
    }

    /**
     * The processor calls this once preloading is done, so the clock starts after initial packets
     * are in place.
     */
    void runNow() {
        executor.submit(this);
    }

    @Override
    public void run() {
        log.debug("synchronizer starting...");
        try {
            long time = System.currentTimeMillis();
            pos = initialPosition;
            lastPosDataProcessed = initialPosition;
            // An initial sync at the start position runs before the loop, with fast forward off.
            processor.sync(pos, false);
            int counter = 0;
            PlaybackState state = getInitialState();
            double lastActualPlayRate = 0;
            double lastPlayRate = playRate;
            boolean lastProcessed = false;
            // Starts as LOADING, so the first state with a different player state is reported on
            // the first pass.
            PlayerState lastPlayerState = PlayerState.LOADING;
            while (!closed) {
                boolean fastForwardMode = playRate > 1;
                boolean processed = processor.sync(pos, fastForwardMode);
                if (processed) {
                    lastPosDataProcessed = pos;
                } else {
                    // Playback ends only when nothing synced, the played position has reached the
                    // start of the last packet read and the reader loop has completed.
                    if (processor.getLastPlayedPosition() >= processor.getLastPacketPosition() &&
                            processor.isProcessingComplete()) {
                        log.info(String.format("lastPlayed %d >= lastPacketStart %d, clocking position %d, complete=%s",
                                processor.getLastPlayedPosition(),
                                processor.getLastPacketPosition(),
                                pos,
                                processor.isProcessingComplete()));
                        listener.reportPlaybackFinished();
                        return;
                    }

                    // in live fast forward, running out of data resets the play rate
                    if (lastProcessed && isInLiveFastForward()) {
                        resetAndReportPlaybackRate();
                    }
                }
                lastProcessed = processed;


                counter++;
                // The counter must exceed the rate, e.g. with rate 20 the position is reported on
                // every 21st pass.
                if (counter > positionReportRate) {
                    listener.reportPosition(processor.getLastPlayedPosition());
                    counter = 0;


                    if (log.debugEnabled()) {
                        log.debug(String.format("pos=%d, processedPos=%d, loadedPos=%d, (loadedPos - pos)=%d",
                                pos, processor.getLastPlayedPosition(),
                                loader.getLoadedPosition(),
                                (loader.getLoadedPosition() - pos)));
                    }
                }


                // States can chain, so transitions repeat in the same pass until a state returns
                // itself.
                PlaybackState newState = state.getNewState(pos, processor, this, loader);
                while (newState != state) {
                    log.info("Switching from state " + state + " to state " + newState);
                    state = newState;
                    newState = state.getNewState(pos, processor, this, loader);
                }

                double actualPlayRate = state.getPlayRate(this);
                if (lastPlayerState != state.getPlayerState()) {
                    listener.reportState(lastPlayerState = state.getPlayerState());
                }


                // if play rate changed
                if (lastPlayRate != playRate) {
                    lastPlayRate = playRate;
                    // then we record the position where it changed
                    lastPosPlayRateChanged = pos;
                }

                if (lastActualPlayRate != actualPlayRate) {
                    listener.reportPlayRateChanged(lastActualPlayRate = actualPlayRate);
                }

                // Elapsed time is clamped to 0..1000 ms before scaling, so a long stall or a clock
                // step back cannot jump the position far. The compound multiply truncates to long,
                // e.g. 13 ms at rate 0.5 adds 6, and 1500 ms at rate 2.0 adds 2000.
                Thread.sleep(playbackStepMs);
                long newTime = System.currentTimeMillis();
                long delta = newTime - time;
                delta = Math.max(delta, 0);
                delta = Math.min(delta, 1000);
                delta *= actualPlayRate;
                pos += delta;

                // The clock is held between the last packet start and the latest packet end, e.g.
                // with packets at 4000–4040 a computed 4100 becomes 4040.
                if (playbackParameters.isSyncAsDataArrives()) {
                    pos = Math.max(pos, processor.getLastPacketPosition());
                    pos = Math.min(pos, processor.getProcessedPosition());
                }

                time = newTime;
            }
        } catch (InterruptedException e) {
            log.error("unexpected interrupt", e);
        } catch (RuntimeException e) {
            log.error("unexpected exception", e);
        } finally {
            log.debug("synchronizer exiting...");
            // The finish callback runs on every exit, including the normal return after playback
            // finishes.
            finishCallback.run();
        }
    }

    /**
     * Fast forward counts as live only for live streams running above the default rate.
     */
    boolean isInLiveFastForward() {
        return playbackParameters.isLive() && playRate > DEFAULT_PLAYRATE;
    }

    public double getPlayRate() {
        return playRate;
    }

    public void setPlayRate(double playRate) {
        this.playRate = playRate;
    }

    void jumpToPosition(long pos) {
        // The loop uses the new position on its next pass, adding the elapsed time after its
        // sleep.
        this.pos = pos;
    }

    long getLastPositionDataProcessed() {
        return lastPosDataProcessed;
    }

    long getLastPositionPlayRateChanged() {
        return this.lastPosPlayRateChanged;
    }

    public void close() {
        closed = true;
    }

    private PlaybackState getInitialState() {
        // Sync-as-data-arrives playback starts in its own state; all other playback starts in
        // StarvingState.
        if (playbackParameters.isSyncAsDataArrives()) {
            return new SyncAsDataArrivesState(playbackParameters);
        } else {
            return new StarvingState(playbackParameters);
        }
    }

    void resetAndReportPlaybackRate() {
        // The rate is reset locally first, then the listener is told so the UI matches.
        this.playRate = DEFAULT_PLAYRATE;
        listener.updatePlayRate(DEFAULT_PLAYRATE);
    }
}
