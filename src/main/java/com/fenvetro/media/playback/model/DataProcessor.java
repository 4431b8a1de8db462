/*
 * Turns raw media packets into DataPackets and routes them to the MediaRunningListener, either at
 * once or after queueing them on the delayed stream timeline until execute reaches their time. The
 * contents of a StreamTypesChangedPacket go to the TrackedTypesListener as soon as it is preloaded
 * or stored, before any delay. Packets that fail to parse are logged and dropped.
 * isEndOfStreamPending lets callers ask whether the queue holds only VideoStoppedPacket entries.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaProcessor;
import com.fenvetro.media.data.DataPacket;
import com.fenvetro.media.data.StreamTypesChangedPacket;
import com.fenvetro.media.data.VideoStoppedPacket;
import com.fenvetro.media.data.VideoStreamNamePacket;
import com.fenvetro.media.playback.model.delayer.AbstractDelayedDataStream;
import com.fenvetro.media.playback.model.delayer.TimeRanged;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Processes packets with data.
 */
class DataProcessor extends AbstractDelayedDataStream<DataProcessor.DataPacketAndPosition> implements MediaProcessor {

    private static final Logging log = Logging.getLogging(DataProcessor.class);

    private final MediaRunningListener mediaRunningListener;
    private final TrackedTypesListener trackedTypesListener;

    DataProcessor(MediaRunningListener mediaRunningListener, TrackedTypesListener trackedTypesListener) {
        this.mediaRunningListener = mediaRunningListener;
        this.trackedTypesListener = trackedTypesListener;
    }

    @Override
    public void preload(MediaPacket packet) {
        try {
            // Preloaded packets skip the queue and are processed immediately, passing true where
            // stored and executed packets pass false.
            DataPacket dataPacket = DataPacket.parse(packet.getData());
            // This packet shouldn't be delayed
            updateDelayerTrackedTypes(dataPacket);
            mediaRunningListener.processData(dataPacket, true);
        } catch (IOException e) {
            log.warn("Corrupted DataPacket: " + packet, e);
        }
    }

    @Override
    public void store(MediaPacket packet) {
        try {
            DataPacket dataPacket = DataPacket.parse(packet.getData());
            // This packet shouldn't be delayed
            if (dataPacket instanceof VideoStreamNamePacket) {
                mediaRunningListener.processData(dataPacket, false);
            } else {
                updateDelayerTrackedTypes(dataPacket);
                // Calls the inherited queueing store with the packet's stream time as its
                // position. The overload taking a MediaPacket is this method itself, so wrapping
                // the packet is what avoids recursion.
                store(new DataPacketAndPosition(dataPacket, packet.getTime()));
            }

        } catch (IOException e) {
            log.warn("Corrupted DataPacket: " + packet, e);
        }
    }

    @Override
    public boolean execute(long toTime, boolean fastForward) {
        // Removes and returns the queued entries up to toTime and processes each in the order
        // returned. Returns true when at least one ran.
        List<DataPacketAndPosition> toExecute = take(toTime);
        for (DataPacketAndPosition packet : toExecute) {
            mediaRunningListener.processData(packet.getDataPacket(), false);
        }
        return !toExecute.isEmpty();
    }

    @Override
    public MediaPacketType getType() {
        return MediaPacketType.DATA;
    }

    @Override
    public void close() {

    }

    boolean isEndOfStreamPending() {
        // True when every queued entry is a VideoStoppedPacket, so the rest of the queue holds
        // only stop markers.
        return allQueuedMatch(packet -> packet.getDataPacket() instanceof VideoStoppedPacket);
    }

    private void updateDelayerTrackedTypes(DataPacket dataPacket) {
        if (dataPacket instanceof StreamTypesChangedPacket) {
            StreamTypesChangedPacket packet = (StreamTypesChangedPacket) dataPacket;
            trackedTypesListener.updateTrackedTypes(packet.getStreamTypes());
        }
    }

    /**
     * A data packet fixed at one stream time. Its duration is zero, so its end time equals its
     * start.
     */
    public static class DataPacketAndPosition implements TimeRanged {

        private final DataPacket dataPacket;
        private final long position;

        DataPacketAndPosition(DataPacket dataPacket, long position) {
            this.dataPacket = dataPacket;
            this.position = position;
        }

        DataPacket getDataPacket() {
            return dataPacket;
        }

        @Override
        public long getTime() {
            return position;
        }

        @Override
        public long getDuration() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return position;
        }
    }

    public interface TrackedTypesListener {

        void updateTrackedTypes(Collection<MediaPacketType> trackedTypes);

    }


}
