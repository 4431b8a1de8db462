/*
 * Builds and runs a playback pipeline over a MediaLoader. A PlaybackProcessor reads packets on its
 * own single-thread executor and hands each one to a media processor chosen by stream format. A
 * PlaybackSynchronizer on a second executor advances a clock and asks the processor to sync up to
 * it. The layer is also the listener for both of them, and passes most callbacks to the context's
 * model on the Swing event thread, skipping them while the model is null. The processor and
 * synchronizer refer to each other, so the synchronizer must be set before the processor runs; the
 * processor starts the synchronizer only after preloading packets that lie before the initial
 * position.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaProcessor;
import com.fenvetro.media.MediaReader;
import com.fenvetro.media.MediaStreamPacket;
import com.fenvetro.media.StreamPlaybackParameters;
import com.fenvetro.media.audio.AudioProcessor;
import com.fenvetro.media.data.DataPacket;
import com.fenvetro.media.playback.model.delayer.DelayedDataStream;
import com.fenvetro.media.playback.model.delayer.Delayer;
import com.fenvetro.media.playback.model.delayer.TimeRanged;
import com.fenvetro.media.video.ImageDecoder;
import com.fenvetro.media.video.VideoProcessor;
import com.fenvetro.media.voice.VoiceChunk;
import com.fenvetro.tos.s2t.data.ClosedCaptions;
import com.fenvetro.tos.util.NamedThreadFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

public class PlaybackModelLayer implements MediaRunningListener, PlaybackSynchronizer.Listener {
    private static final Logging log = Logging.getLogging(PlaybackModelLayer.class);
    /**
     * Becomes the delayer's maximum delay and, plus 1000, the video demuxer timeout: 30_000 +
     * 1_000 = 31_000 ms.
     */
    private static final long MAX_DELAY_MS = 30_000L;
    /**
     * The synchronizer sleeps this many milliseconds between sync passes.
     */
    private static final int PLAYBACK_STEP_MS = 10;
    /**
     * The synchronizer's counter must exceed this value, so a position is reported every 21st
     * pass, which is at least 210 ms of sleep at the 10 ms step.
     */
    private static final int POSITION_REPORT_RATE = 20; // how often position updated

    static {
        log.configureDebugEnabled(false);
    }

    /**
     * Each executor has a single thread, so the packet-reading loop and the clock loop each run
     * alone on their own named thread.
     */
    private final ExecutorService processorsExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("playback-processor-"));
    private final ExecutorService synchronizersExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("playback-synchronizer-"));
    private final PlaybackSynchronizer synchronizer;
    private final PlaybackProcessor processor;

    private final Context context;

    public static PlaybackModelLayer create(Context context, MediaLoader loader,
                                            long initialPosition, StreamPlaybackParameters playbackParameters) {
        // The layer keeps its own Context instance built from the caller's one, and close() acts
        // on that instance.
        PlaybackModelLayer model = new PlaybackModelLayer(new Context(context),
                loader, initialPosition, playbackParameters);
        // Starting only after the constructor has finished guarantees the processor already holds
        // its synchronizer; run() throws if it does not.
        model.start();
        return model;
    }

    private PlaybackModelLayer(Context context,
                               MediaLoader loader,
                               long position,
                               StreamPlaybackParameters playbackParameters) {
        log.info("new playback: " + position);
        this.context = context;

        // One parameters object is shared by processor and synchronizer, so both start from the
        // same position and use the same step and delay.
        SynchronizationParameters synchronizationParameters = new SynchronizationParameters.Builder()
                .withInitialPosition(position)
                .withPlaybackStep(PLAYBACK_STEP_MS)
                .withMaxDelay(MAX_DELAY_MS)
                .build();

        this.processor = new PlaybackProcessor(synchronizationParameters, playbackParameters,
                loader, this);

        this.synchronizer = new PlaybackSynchronizer(synchronizersExecutor, synchronizationParameters,
                playbackParameters, POSITION_REPORT_RATE, processor, loader,
                this, () -> {});

        // With no model the rate is 0, and the clock loop multiplies elapsed time by the state's
        // rate.
        double playRate =  context.getModel() != null ? context.getModel().getPlayRate() : 0;
        this.synchronizer.setPlayRate(playRate);
        // Must happen before start(), because PlaybackProcessor.run throws IllegalStateException
        // when no synchronizer is set.
        processor.setSynchronizer(this.synchronizer);
    }

    private void start() {
        processorsExecutor.submit(processor);
    }

    public void close() {
        if (log.debugEnabled()) {
            log.debug("Closing playback layer");
        }
        // Contexts, synchronizer and processor are flagged first so both loops exit on their next
        // check; the executors are then shut down without waiting for the loops to finish.
        context.close();
        synchronizer.close();
        processor.close();
        processorsExecutor.shutdown();
        synchronizersExecutor.shutdown();
    }

    void setPlayRate(double playRate) {
        synchronizer.setPlayRate(playRate);
    }

    boolean isPositionProcessed(long position) {
        // Strictly greater, so a position equal to the last played one does not yet count as
        // processed.
        return processor.getLastPlayedPosition() > position;
    }

    public double getPlayRate() {
        return synchronizer.getPlayRate();
    }

    /**
     * Reads packets from the loader's reader and routes them by format to four media processors. A
     * Delayer over the same processors decides, on each sync call, what to execute up to a
     * position. The read loop runs on the processor thread. sync, updateTrackedTypes, close and
     * the position getters are called from other threads, and the lock serializes every use of the
     * delayer.
     */
    public static class PlaybackProcessor implements
            DataProcessor.TrackedTypesListener, Delayer.Listener, Runnable
    {

        private final long initialPosition;
        private final MediaLoader loader;
        /**
         * Keyed by media type code. getMediaProcessor looks streams up by the reader's format
         * string, so a stream is handled only when its format equals one of these codes.
         */
        private final Map<String, MediaProcessor> mediaProcessors = new HashMap<>();
        private final VideoDemuxer videoDemuxer;
        private final AudioProcessor audioProcessor;
        private final DataProcessor dataProcessor;
        private final ClosedCaptionsProcessor captionsProcessor;

        private final Delayer delayer;
        private MediaReader reader;
        private PlaybackSynchronizer synchronizer;


        // end of last packet
        private volatile long lastPacketEnds = Long.MIN_VALUE;
        // start of last packet
        private volatile long lastPacketPosition = Long.MIN_VALUE;
        /**
         * Guards the delayer and close(), so sync from the synchronizer thread never interleaves
         * with position or tracked-type changes.
         */
        private final Object lock = new Object();
        /**
         * Volatile because close() sets it from another thread while the read loop checks it
         * between packets.
         */
        private volatile boolean closed = false;
        /**
         * Set when the playback loop ends by end of stream or by close. It stays false after an
         * exception or an early return during the startup delay.
         */
        private volatile boolean processingComplete = false;

        public PlaybackProcessor(SynchronizationParameters syncParameters,
                                 StreamPlaybackParameters playbackParameters,
                                 MediaLoader loader,
                                 MediaRunningListener listener)
        {
            initialPosition = syncParameters.getInitialPosition();
            this.loader = loader;

            long prebufferThreshold = playbackParameters.getPrebufferThreshold();
            // The timeout is the maximum delay plus one second, e.g. 31_000 ms with the layer's
            // 30_000 ms maximum.
            long videoTimeout = 1_000 + syncParameters.getMaxDelay(); // increase it by 1 sec
            // Assigning inside the call keeps each field and its map entry pointing at the same
            // object.
            addProcessor(videoDemuxer = new VideoDemuxer(listener, videoTimeout, prebufferThreshold));
            addProcessor(audioProcessor = new AudioProcessor(prebufferThreshold, listener));
            addProcessor(dataProcessor = new DataProcessor(listener, this));
            addProcessor(captionsProcessor = new ClosedCaptionsProcessor(listener));

            Delayer.Builder builder = new Delayer.Builder();
            // The delayer tracks the same four streams that were registered above, with itself as
            // the listener that executes delayed ranges.
            delayer = builder.withSynchronizationParameters(syncParameters)
                .withDataStreams(videoDemuxer, audioProcessor, dataProcessor, captionsProcessor)
                .withSynchronizedTypes(EnumSet.of(MediaPacketType.VIDEO, MediaPacketType.AUDIO, MediaPacketType.CLOSED_CAPTIONS))
                .withListener(this)
                .setLive(playbackParameters.isLive())
                .setBypassMode(playbackParameters.isSyncAsDataArrives())
                .build();
        }

        /**
         * The bound requires both MediaProcessor and DelayedDataStream, so only streams the
         * delayer can also schedule are registered; a second processor with the same type code
         * would replace the first.
         */
        private <T extends MediaProcessor & DelayedDataStream<? extends TimeRanged>>
        void addProcessor(T processor)
        {
            MediaPacketType mediaType = processor.getType();
            this.mediaProcessors.put(mediaType.getCode(), processor);
        }

        public void setSynchronizer(PlaybackSynchronizer synchronizer) {
            this.synchronizer = synchronizer;
        }

        @Override
        public void run() {
            if (log.debugEnabled()) {
                log.debug("processor starting, initialPosition=" + initialPosition);
            }
            // setSynchronizer must run first, because the loop below calls runNow on the
            // synchronizer.
            if (synchronizer == null)
                throw new IllegalStateException("Synchronizer is null");
            try {
                // defensive delay before reading
                Thread.sleep(100);
                // Checking the flag after the sleep avoids creating a reader for a layer closed
                // during startup.
                if (closed) {
                    log.debug("processor closed during defensive delay");
                    return;
                }

                // The delayer is moved to the start position before any packet is read, so stored
                // packets are measured against it.
                reader = loader.createReader(initialPosition);
                // change delayer position before reading.
                changePosition(initialPosition);

                // Both positions are seeded with the start, so the Math.max updates below never
                // report a position before it.
                lastPacketEnds = initialPosition;
                lastPacketPosition = initialPosition;
                // preload part
                MediaStreamPacket packet = reader.readPacket();
                // Packets before the start are passed to preload instead of store. For example,
                // with initialPosition 5000, a packet at 4980 is preloaded, and a packet at 5000
                // ends this loop and becomes the first played.
                while (!closed && packet != null && packet.getPacket().getTime() < initialPosition) {
                    MediaPacket mediaPacket = packet.getPacket();
                    getMediaProcessor(packet.getStreamId()).preload(mediaPacket);
                    lastPacketPosition = Math.max(lastPacketPosition, mediaPacket.getTime());
                    lastPacketEnds = Math.max(lastPacketEnds, mediaPacket.getEndTime());
                    packet = reader.readPacket();
                }

                // No image update is forced when the stream ended during preload; the synchronizer
                // starts either way.
                if (packet != null)
                    forceImageUpdate();
                
                // we preloaded some refresh packets.
                // now we can start running
                synchronizer.runNow();
           
                // playback part
                while (!closed && packet != null) {
                    // The packet read last by the preload loop is handled first here, so no packet
                    // is dropped between the two loops.
                    MediaPacket mediaPacket = packet.getPacket();
                    MediaProcessor mediaProcessor = getMediaProcessor(packet.getStreamId());
                    // A packet that arrives later but is timed before the start is still only
                    // preloaded, and it forces an image refresh.
                    if (packet.getPacket().getTime() < initialPosition) {
                        mediaProcessor.preload(mediaPacket);
                        forceImageUpdate();
                    } else {
                        // Packets at or after the start are stored for the delayer to execute when
                        // the clock reaches them.
                        mediaProcessor.store(mediaPacket);
                    }
                    // Math.max keeps both positions from moving back when packets arrive out of
                    // time order.
                    lastPacketPosition = Math.max(lastPacketPosition, mediaPacket.getTime());
                    lastPacketEnds = Math.max(lastPacketEnds, mediaPacket.getEndTime());
                    packet = reader.readPacket();
                    log.debug("read packet " + packet);
                }

                processingComplete = true;
            } catch (IOException e) {
                log.error("playback error", e);
            } catch (Throwable e) {
                log.error("unexpected exception", e);
            } finally {
                log.debug("processor exiting...");
                // The reader is null when createReader failed.
                if (reader != null) {
                    reader.close();
                }
            }
        }

        private MediaProcessor getMediaProcessor(int streamId) {
            // The format string of the stream, not its id, selects the processor.
            String format = reader.getFormat(streamId);
            MediaProcessor mediaProcessor = mediaProcessors.get(format);
            if (mediaProcessor != null) {
                return mediaProcessor;
            } else {
                log.warn("failed to initialize processor: " + format
                    + " (unsupported format or multiple streams)");
                // Unknown formats get a fresh no-op processor per packet, so their packets are
                // dropped and a warning is logged for each one.
                return new DummyMediaProcessor();
            }
        }

        private void forceImageUpdate() {
            if (videoDemuxer != null)
                videoDemuxer.forceNotifyImageUpdate();
        }

        @Override
        public boolean executeDelayed(Collection<MediaPacketType> types, long from, long to,
                                      boolean fastForward)
        {
            // An empty range executes nothing; otherwise only the target time is passed on.
            if (to == from)
                return false; // Nothing to execute

            boolean somethingExecuted = false;
            for (MediaPacketType type : types) {
                MediaProcessor mediaProcessor = mediaProcessors.get(type.getCode());
                // Using |= lets every type execute even after one has already reported work.
                somethingExecuted |= mediaProcessor.execute(to, fastForward);
            }
            return somethingExecuted;
        }

        @Override
        public void updateTrackedTypes(Collection<MediaPacketType> trackedTypes) {
            // The delayer rebuilds tracking from the last position the synchronizer processed, so
            // a synchronizer must already be set.
            synchronized (lock) {
                long lastProcessedPosition = synchronizer.getLastPositionDataProcessed();
                delayer.updateTrackedTypes(trackedTypes, lastProcessedPosition);
            }
        }

        public void close() {
            synchronized (lock) {
                // Setting the flag under the lock orders it after any sync in progress; the read
                // loop sees it at its next packet.
                closed = true;
                if (videoDemuxer != null)
                    videoDemuxer.close();
                if (audioProcessor != null)
                    audioProcessor.close();
            }
        }

        public void changePosition(long position) {
            synchronized (lock) {
                this.delayer.changePosition(position);
            }
        }

        /**
         * Command processing of media stream at the requested position.
         * @param position requested media stream position.
         * @param fastForward true if TrackPanel is in fastforward mode
         * @return true, if any streams have been synced at requested position.
         */
        boolean sync(long position, boolean fastForward) {
            synchronized (lock) {
                // The delayer plays back up to the position and reports whether any stream was
                // synced there.
                return this.delayer.playback(position, fastForward);
            }
        }

        /**
         * Position of processed stream data in milliseconds.
         * @return position value in milliseconds.
         */
        long getProcessedPosition() {
            // This is the latest end time of any packet read so far, not the played position.
            return lastPacketEnds;
        }

        boolean haveTrackedStreams() {
            synchronized (lock) {
                return this.delayer.haveTrackedStreams();
            }
        }

        public long getLastPlayedPosition() {
            synchronized (lock) {
                return this.delayer.getLastPlayedPosition();
            }
        }

        long getLastContinuousPosition() {
            synchronized (lock) {
                // Returns the delayer's latest synchronized position.
                return delayer.getLatestSynchronizedPosition();
            }
        }

        long getLastPacketPosition() {
            // This is the latest start time among packets read, used with getLastPlayedPosition to
            // detect the end of playback.
            return lastPacketPosition;
        }

        boolean isProcessingComplete() {
            return processingComplete;
        }

        boolean isEndOfStreamPending() {
            return dataProcessor != null && dataProcessor.isEndOfStreamPending();
        }

        /**
         * Used for formats with no registered processor. execute returns false, so these streams
         * never count as having played.
         */
        private static class DummyMediaProcessor implements MediaProcessor {

            @Override
            public void preload(MediaPacket packet) {
            }

            @Override
            public void store(MediaPacket packet) {
            }

            @Override
            public boolean execute(long toTime, boolean allowDelays) {
                return false;
            }

            @Override
            public void close() {
            }
        }
    }
    
    /**
     * Shortcut method to update display from other layers.
     * @param pos position in milliseconds (from the very beginning of stream)
     */
    @Override
    public void reportPosition(long pos) {
        // The model is looked up again inside the task, so a model removed before the task runs is
        // skipped.
        SwingUtilities.invokeLater(() -> {
            if (context.getModel() != null)
                context.getModel().updatePosition(pos);
        });
    }

    @Override
    public void reportState(PlayerState state) {
        SwingUtilities.invokeLater(() -> {
            if (context.getModel() != null)
                context.getModel().updateState(state);
        });
    }

    @Override
    public void reportPlayRateChanged(double playRate) {
        SwingUtilities.invokeLater(() -> {
            if (context.getModel() != null)
                context.getModel().getAudioModel().streamPlayRateChanged(playRate);
        });
    }

    @Override
    public void updatePlayRate(double playRate) {
        SwingUtilities.invokeLater(() -> {
            if (context.getModel() != null) {
                context.getModel().updatePlayRate(playRate);
            }
        });
    }

    @Override
    public void reportPlaybackFinished() {
        // On finish the position jumps to the stream length, the state is set to PLAYING and the
        // play rate to 0, in that order.
        SwingUtilities.invokeLater(() -> {
            if (context.getModel() != null) {
                context.getModel().updatePosition(context.getModel().getStreamLength());
                context.getModel().updateState(PlayerState.PLAYING);
                context.getModel().setPlayRate(0);
            }
        });
    }

    @Override
    public void processData(DataPacket dataPacket, boolean preload) {
        SwingUtilities.invokeLater(() -> {
            if (context.getModel() != null)
                context.getModel().processDataPacket(dataPacket, preload);
        });
    }

    @Override
    public void processAudio(VoiceChunk voiceChunk) {
        SwingUtilities.invokeLater(() -> {
            // Any Throwable from a bad chunk is logged here, so it does not escape into the event
            // thread.
            try {
                if (context.getModel() != null)
                    context.getModel().getAudioModel().getProcessor().process(voiceChunk);
            } catch (Throwable e) {
                log.error("Broken voice chunk", e);
            }
        });
    }

    @Override
    public void processClosedCaptions(ClosedCaptions captions) {
        SwingUtilities.invokeLater(() -> {
            log.debug("executing " + captions);
            if(context.getModel() != null)
                context.getModel().processClosedCaptions(captions);
        });
    }

    @Override
    public void closeAudio() {
        SwingUtilities.invokeLater(() -> {
            // Resets the audio processor of the model's audio model on the event thread.
            if(context.getModel() != null)
                context.getModel().getAudioModel().getProcessor().reset();
        });
    }

    @Override
    public void updateStreams(Map<Integer, VideoProcessor> streams) {
        // The stream map is handed to the model on the event thread.
        SwingUtilities.invokeLater(() -> {
            if (context.getModel() != null)
                context.getModel().updateStreams(streams);
        });
    }

    @Override
    public void imageApplied(long startTime, long endTime) {
        // do nothing
    }

    @Override
    public void imageUpdated(int streamId, ImageDecoder imageDecoder) {
        // Unlike most callbacks here, this one calls the model directly on the caller's thread
        // rather than through invokeLater.
        if (context.getModel() != null)
            context.getModel().imageUpdated(streamId, imageDecoder);
    }

    @Override
    public void mouseUpdated(int streamId, int x, int y, int flags) {
        // Mouse updates also go to the model on the caller's thread.
        if (context.getModel() != null)
            context.getModel().mouseUpdated(streamId, x, y, flags);
    }

    @Override
    public void statusChanged(int streamId, boolean isData) {
        // Stream status changes are passed on through the event thread.
        SwingUtilities.invokeLater(() -> {
            if (context.getModel() != null)
                context.getModel().updateStreamStatus(streamId, isData);
        });
    }
}
