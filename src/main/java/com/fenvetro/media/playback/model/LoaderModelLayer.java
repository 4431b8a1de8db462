package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.BufferRolloverListener;
import com.fenvetro.media.MediaLoader;
import com.fenvetro.media.MediaStream;
import com.fenvetro.media.StreamPlaybackParameters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Layer of media model that encapsulates {@link MediaLoader} and manages all logic about providing a
 * playback subsystem with loader.
 */
class LoaderModelLayer implements BufferRolloverListener {

    private static final Logging log = Logging.getLogging(LoaderModelLayer.class);

    /**
     * Shared by all instances only to give each creator thread a distinct name.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();

    /**
     * Initial position for media playback.
     */
    private final long initialPosition;

    /**
     * Playback parameters of underlying stream.
     */
    private final StreamPlaybackParameters playbackParameters;

    /**
     * Context associated with this layer.
     */
    private final Context context;

    private boolean closed = false;
    private MediaLoader loader;
    private PlaybackModelLayer playbackModelLayer;

    /**
     * Position in stream played by playback on last buffer rollover.
     */
    private volatile long loaderStartPos;

    /**
     * Timer responsible for stream loading status updates.
     */
    private final Timer timer = new Timer(500, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Every 500 ms reports the loaded range from the last rollover start to the loaded
            // position, or to the full stream length once loading has completed. Skipped once the
            // context is closed or before the loader arrives.
            if (context.getModel() != null && loader != null) {
                long loadedEnd = loader.isCompleted() ?
                    context.getModel().getStreamLength() : loader.getLoadedPosition();
                context.getModel().updateLoadedInterval(loaderStartPos, loadedEnd);
            }
        }
    });

    /**
     * Constructs and initializes new media loader model layer. The playback layers will be created by
     * this layer and will be closed when the layer will be closed.
     *
     * @param stream loadable stream
     * @param initialPosition required position in the stream
     */
    public static LoaderModelLayer create(Context context, MediaStream stream, long initialPosition) {
        // The layer gets its own child context, so closing the layer leaves the caller's context
        // open.
        LoaderModelLayer model = new LoaderModelLayer(new Context(context), initialPosition, stream.getParameters());
        // The loader is created off the calling thread; until initializeMediaLoader runs, the
        // layer has no loader or playback.
        model.new LoaderCreator(stream).start();
        return model;
    }

    private LoaderModelLayer(Context context, long initialPosition, StreamPlaybackParameters playbackParameters) {
        log.info("new loader:" + initialPosition);
        this.context = context;
        this.initialPosition = initialPosition;
        this.playbackParameters = playbackParameters;
        loaderStartPos = initialPosition;
    }

    /**
     * Closes the layer and releases all resources associated with it.
     */
    public void close() {
        // Set first so a loader delivered later by the creator thread is closed instead of
        // installed.
        closed = true;
        if (playbackModelLayer != null) {
            playbackModelLayer.close();
            playbackModelLayer = null;
        }
        if (loader != null) {
            loader.close();
            loader = null;
        }
        // After this the timer's getModel check fails, so a tick already queued reports nothing.
        context.close();
        timer.stop();
    }

    public boolean isPositionAvailable(long position) {
        // The available range is from initialPosition up to, but excluding, the loaded position,
        // or everything from initialPosition once loading completed; false before the loader
        // exists.
        return loader != null && position >= initialPosition &&
            (loader.isCompleted() || position < loader.getLoadedPosition());
    }

    public void setPlayRate(double playRate) {
        if (playbackModelLayer != null) {
            playbackModelLayer.setPlayRate(playRate);
        }
    }

    public void setPosition(long position) {
        // Ignored until the loader exists; the layer then starts at initialPosition instead.
        if (loader == null) {
            return;
        }
        // At most one playback layer exists at a time; the old one is closed before the new one is
        // created.
        if (playbackModelLayer != null) {
            playbackModelLayer.close();
        }
        playbackModelLayer = PlaybackModelLayer.create(context, loader, position, playbackParameters);
    }

    private void initializeMediaLoader(MediaLoader loader) {
        // The layer may have been closed while the loader was being created.
        if (closed) {
            loader.close();
            return;
        }
        this.loader = loader;
        // subscribe to changes in the buffer because we need to update PlaybackModelLayer if this happens
        loader.setBufferRolloverListener(this);
        playbackModelLayer = PlaybackModelLayer.create(context, loader, initialPosition, playbackParameters);
        timer.start();
    }

    // ------------------- BufferRolloverListener implementation -------------------

    @Override
    public void bufferRollingOver(long newBufferStartPosition, long playbackStartPosition) {
        // Recorded before the early return, so the loaded-interval timer uses the new start either
        // way.
        loaderStartPos = playbackStartPosition;
        // Keep the current playback if it has already processed the new buffer start position.
        PlaybackModelLayer layer = playbackModelLayer; // read once: the event thread may replace it
        if (layer != null && layer.isPositionProcessed(newBufferStartPosition)) {
            return;
        }
        try {
            if (log.debugEnabled()) {
                log.debug("Buffer rollover: current position must be changed");
            }
            // Runs synchronously on the event dispatch thread, so the playback is replaced before this method returns.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // Re-checked here because close may have run after the rollover was reported.
                    if (closed) {
                        return;
                    }
                    // The play rate carries over to the replacement playback, or 1.0 if none
                    // existed.
                    double playRate;
                    if (playbackModelLayer != null) {
                        playRate = playbackModelLayer.getPlayRate();
                        playbackModelLayer.close();
                    } else {
                        playRate = 1.0;
                    }
                    if (log.debugEnabled()) {
                        log.debug(String.format("Buffer rollover: creating new playback, playRate=%f", playRate));
                    }
                    playbackModelLayer = PlaybackModelLayer.create(context, loader, playbackStartPosition, playbackParameters);
                    playbackModelLayer.setPlayRate(playRate);
                }
            });
        } catch (InterruptedException e) {
            log.warn("Restarting playback on rollover was interrupted", e);
        } catch (InvocationTargetException e) {
            log.error("Error restarting playback on rollover", e);
        }
    }

    // ------------------- Internal helpers -------------------

    /**
     * Manager thread for creation of {@link MediaLoader}. The thread creates a loader associated with this
     * layer and hands it over to the layer, which then creates the playback model layer.
     */
    private class LoaderCreator extends Thread {

        private final MediaStream stream;
        private volatile boolean creatorClosed;

        LoaderCreator(MediaStream stream) {
            super("loader-creator-" + threadCounter.getAndIncrement());
            this.stream = stream;
            // Daemon, so a pending creation does not keep the JVM running.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // Wait a little before creating a loader.
                sleep(100);
                if (creatorClosed) {
                    return;
                }
                MediaLoader loader = stream.createLoader(initialPosition);
                // The loader is installed on the event dispatch thread, not this creator thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        initializeMediaLoader(loader);
                    }
                });
            } catch (IOException e) {
                log.error("error creating loader", e);
            } catch (Throwable e) {
                log.error("unexpected exception", e);
            }
        }

    }

}
