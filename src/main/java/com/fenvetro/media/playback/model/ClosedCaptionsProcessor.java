/*
 * Holds closed-caption packets on the delayed stream timeline. When playback reaches them, it
 * decodes each into ClosedCaptions and hands it to the MediaRunningListener. Preloaded packets are
 * stored like any other rather than delivered at once.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaProcessor;
import com.fenvetro.media.playback.model.delayer.AbstractDelayedDataStream;
import com.fenvetro.media.playback.model.delayer.TimeRanged;
import com.fenvetro.tos.s2t.data.ClosedCaptions;

import java.util.List;

public class ClosedCaptionsProcessor extends AbstractDelayedDataStream<MediaPacket> implements MediaProcessor {
    private static final Logging log = Logging.getLogging(ClosedCaptionsProcessor.class);

    static {
        log.configureDebugEnabled(false);
    }

    private final MediaRunningListener listener;

    ClosedCaptionsProcessor(MediaRunningListener listener) {
        this.listener = listener;
    }

    @Override
    public MediaPacketType getType() {
        return MediaPacketType.CLOSED_CAPTIONS;
    }

    @Override
    public void preload(MediaPacket packet) {
        store(packet);
    }

    @Override
    public boolean execute(long toTime, boolean fastForward) {
        // Takes everything queued from 0 up to toTime, including packets that only overlap it, and
        // fastForward has no effect here. Returns false when nothing was due.
        List<MediaPacket> packets = takeIncludingIntersecting(0, toTime);
        if (packets.isEmpty()) {
            return false;
        }
        packets.stream()
            .map(MediaPacket::getData)
            .map(ClosedCaptions::fromByteArray)
            .forEach(listener::processClosedCaptions);
        return true;
    }

    @Override
    public void close() {

    }
}
