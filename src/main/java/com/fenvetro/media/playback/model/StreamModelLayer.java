package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaSource;
import com.fenvetro.media.MediaStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * The model layer which opens a MediaStream and manages its loader.
 * <p>
 *     Its create method starts a StreamOpener thread, which later invokes initializeMediaStream
 *     using invokeLater when stream successfully opened.
 * </p>
 * <p>
 *     After that its responsibility is to create a loader for the stream and delegate
 *     high-level API calls (setPosition, setPlayRate) to it.
 * </p>
 */
class StreamModelLayer {
    private static final Logging log = Logging.getLogging(StreamModelLayer.class);

    private static final AtomicInteger threadCounter = new AtomicInteger();

    public static StreamModelLayer create(Context context, MediaSource source) {
        // The layer works in a child Context of the given one, and close() closes that child.
        StreamModelLayer model = new StreamModelLayer(new Context(context));
        // creating the stream asynchronously
        model.new StreamOpener(source).start();
        return model;
    }

    private StreamModelLayer(Context context) {
        this.context = context;
    }

    private final Context context;
    private MediaStream stream;
    private LoaderModelLayer loaderModelLayer;
    private boolean closed;

    /**
     * Changes play rate.
     *
     * @param playRate play rate.
     */
    public void setPlayRate(double playRate) {
        if (loaderModelLayer != null) {
            loaderModelLayer.setPlayRate(playRate);
        }
    }

    /**
     * Changes position.
     * @param position new position.
     */
    public void setPosition(long position) {
        if (stream == null) {
            return;
        }
        // Position is clamped. Negative becomes 0. With a positive length it is capped, e.g.
        // length 1000 and position 1500 give 1000. A length of 0 or less means no upper cap.
        if (position < 0) {
            position = 0;
        }
        if (stream.getLength() > 0 && position > stream.getLength()) {
            position = stream.getLength();
        }
        // The current loader is reused when it can serve the position. Otherwise it is closed and
        // replaced by a new loader starting there.
        if (loaderModelLayer != null && loaderModelLayer.isPositionAvailable(position)) {
            loaderModelLayer.setPosition(position);
        } else {
            if (loaderModelLayer != null)
                loaderModelLayer.close();
            loaderModelLayer = LoaderModelLayer.create(context, stream, position);
        }
    }

    /**
     * Closes the stream.
     */
    public void close() {
        // Set first so a stream that finishes opening later is closed by initializeMediaStream
        // rather than installed.
        closed = true;
        if (loaderModelLayer != null) {
            loaderModelLayer.close();
            loaderModelLayer = null;
        }
        if (stream != null) {
            stream.close();
            stream = null;
        }
        context.close();
    }

    // called asynchronously via invokeLater in EDT
    private void initializeMediaStream(MediaStream stream) {
        // close() already ran, so the just-opened stream is closed and dropped.
        if (closed) {
            stream.close();
            return;
        }
        this.stream = stream;
        loaderModelLayer = LoaderModelLayer.create(context, stream, 0);
        if (context.getModel() != null) {
            context.getModel().initStream(stream.getLength());
        }
    }

    /**
     * Thread responsible for asynchronous initialization of the MediaStream.
     */
    private class StreamOpener extends Thread {
        private final MediaSource source;

        StreamOpener(MediaSource source) {
            super("stream-opener-" + threadCounter.getAndIncrement());
            this.source = source;

            // A daemon thread, so a slow open does not keep the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                MediaStream stream = source.createStream();

                // Fields are assigned on the event dispatch thread, not on this opener thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        initializeMediaStream(stream);
                    }
                });
            } catch (IOException e) {
                // On failure the error is only logged. No stream is set and the layer stays inert.
                log.error("error opening stream", e);
            }
        }
    }
}
