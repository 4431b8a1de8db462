/*
 * Splits incoming video packets by muxed stream id, creating a VideoProcessor for each id the
 * first time it appears and passing the new set to the running listener. Position queries take the
 * minimum across all processors, so the slowest stream decides the result. Time-based calls go out
 * to every processor. One lock guards the processor map and the closed flag; after close, packet
 * handling, execution and image notifications stop.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaProcessor;
import com.fenvetro.media.MuxedMediaPacket;
import com.fenvetro.media.playback.model.delayer.DelayedDataStream;
import com.fenvetro.media.video.ImageDecoder;
import com.fenvetro.media.video.VideoListener;
import com.fenvetro.media.video.VideoProcessor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Routes video packets to a separate VideoProcessor for each muxed stream id.
 */
class VideoDemuxer implements MediaProcessor, DelayedDataStream<MediaPacket> {
    /**
     * Guards the processor map and the closed flag; store and preload calls on a processor run
     * outside it.
     */
    private final Object lock = new Object();
    private final Map<Integer,VideoProcessor> processors = new HashMap<>();
    private final MediaRunningListener listener;
    /**
     * This value and maxBufferedDuration are passed to every processor created in processImpl.
     */
    private final long noDataTimeout;

    // once set, further processing is skipped and repeated close calls are harmless
    private boolean closed = false;
    private long maxBufferedDuration;

    VideoDemuxer(MediaRunningListener listener, long noDataTimeout, long maxBufferedDuration) {
        this.listener = listener;
        this.noDataTimeout = noDataTimeout;
        this.maxBufferedDuration = maxBufferedDuration;
    }

    @Override
    public void store(MediaPacket packet) {
        processImpl(packet, false);
    }

    @Override
    public MediaPacketType getType() {
        return MediaPacketType.VIDEO;
    }

    @Override
    public long getLatestContinuousPosition() {
        synchronized (lock) {
            // With no stream seen yet the result is 0 rather than Long.MAX_VALUE.
            if (processors.isEmpty())
                return 0L;
            // Minimum over streams: processors at 3000 and 4500 give 3000.
            long position = Long.MAX_VALUE;
            for (VideoProcessor processor : processors.values())
                position = Math.min(position, processor.getLatestContinuousPosition());
            return position;
        }
    }

    @Override
    public long nextPacketStart() {
        synchronized (lock) {
            if (processors.isEmpty())
                return 0L;
            long position = Long.MAX_VALUE;
            for (VideoProcessor processor : processors.values())
                position = Math.min(position, processor.nextPacketStart());
            return position;
        }
    }

    @Override
    public void resetStart(long toTime) {
        synchronized (lock) {
            processors.values().forEach(p -> p.resetStart(toTime));
        }
    }

    @Override
    public boolean isContinuousAt(long time) {
        synchronized (lock) {
            // False when there are no streams; otherwise every stream must be continuous at the
            // given time.
            return !processors.isEmpty() && processors.values().stream()
                    .allMatch(p -> p.isContinuousAt(time));
        }
    }

    @Override
    public boolean execute(long toTime, boolean fastForward) {
        // True when at least one processor reports that it did work.
        boolean processed = false;
        synchronized (lock) {
            if (closed)
                return false;
            // process all tracked streams
            for (Map.Entry<Integer,VideoProcessor> muxedIdProcessor : processors.entrySet()) {
                VideoProcessor processor = muxedIdProcessor.getValue();
                if (processor.execute(toTime, fastForward))
                    processed = true;
            }
        }
        return processed;
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Setting the flag inside the lock makes later processImpl, execute and
            // forceNotifyImageUpdate calls return early.
            closed = true;
            // closing all tracked streams
            for (VideoProcessor processor : processors.values())
                processor.close();
        }
    }

    @Override
    public void preload(MediaPacket packet) {
        processImpl(packet, true);
    }

    private void processImpl(MediaPacket packet, boolean now) {
        // Packets without a muxed id all go to stream 0.
        int muxedId = packet instanceof MuxedMediaPacket ? ((MuxedMediaPacket) packet).getMuxedId() : 0;
        VideoProcessor proc;
        synchronized (lock) {
            if (closed)
                return;
            proc = processors.get(muxedId);
            if (proc == null) {
                MuxedVideoListener muxedListener = new MuxedVideoListener(muxedId, listener);
                processors.put(muxedId, proc = new VideoProcessor(muxedListener, maxBufferedDuration, noDataTimeout));
                // The listener receives a copy of the map, so streams added later do not change
                // the map it holds.
                listener.updateStreams(new HashMap<>(processors));
            }
        }
        // The packet is handed over after the lock is released, so a slow processor does not hold
        // the lock.
        if (now)
            proc.preload(packet);
        else
            proc.store(packet);
    }

    void forceNotifyImageUpdate() {
        synchronized (lock) {
            if (closed)
                return;
            for (VideoProcessor processor : processors.values())
                processor.forceNotifyImageUpdate();
        }
    }

    /**
     * Adapts the callbacks of one stream to the shared running listener, adding the stream id to
     * each callback except imageApplied.
     */
    private static class MuxedVideoListener implements VideoListener {
        private final int streamId;
        private final MediaRunningListener listener;

        MuxedVideoListener(int streamId, MediaRunningListener listener) {
            this.streamId = streamId;
            this.listener = listener;
        }

        @Override
        public void imageApplied(long startTime, long endTime) {
            listener.imageApplied(startTime, endTime);
        }

        @Override
        public void imageUpdated(ImageDecoder imageDecoder) {
            // Only image updates are posted to the Swing event thread; the other callbacks run on
            // the calling thread.
            SwingUtilities.invokeLater(() -> listener.imageUpdated(streamId, imageDecoder));
        }

        @Override
        public void mouseUpdated(int x, int y, int flags) {
            listener.mouseUpdated(streamId, x, y, flags);
        }

        @Override
        public void statusChanged(boolean isData) {
            listener.statusChanged(streamId, isData);
        }
    }
}
