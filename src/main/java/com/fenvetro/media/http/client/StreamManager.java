/*
 * Tracks the streams announced by BOS packets, keyed by serial number, keeping each stream's flags
 * and format name until its EOS. Every method synchronizes on the instance, so all threads share
 * one consistent map. The initialized flag is set once data starts flowing. It is cleared by reset
 * or when the last known stream ends, so callers can detect streams left open.
 */
package com.fenvetro.media.http.client;

import com.fenvetro.logging.Logging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StreamManager {

    private static final Logging                log = Logging.getLogging(StreamManager.class);


    private final Map<Integer, StreamInfo>      streams = new HashMap<Integer, StreamInfo>();
    private boolean                             initialized;

    public synchronized void reset() {
        streams.clear();
        initialized = false;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized void initialized() {
        initialized = true;
        if (streams.isEmpty())
            log.warn("No streams!");
    }

    /**
     * A repeated BOS for the same id replaces the earlier flags and format and logs a warning.
     */
    public synchronized void beginSream(int streamId, int flags, String format) {
        if (streams.containsKey(streamId)) {
            log.warn("BOS #"+streamId+": "+format+" (already initialized - overwriting existing format)");
        } else {
            log.info("BOS #"+streamId+": "+format);
        }
        streams.put(streamId, new StreamInfo(flags, format));
    }

    /**
     * Unknown ids are only logged; removing the last stream resets initialized to false.
     */
    public synchronized void endStream(int streamId) {
        if (streams.remove(streamId) == null) {
            log.warn("EOS #"+streamId+" (unknown stream - ignoring...)");
        } else {
            log.info("EOS #"+streamId);
            if (streams.isEmpty()) {
                initialized = false;
                log.info("all streams were closed successfully");
            }
        }
    }

    public synchronized String getFormat(int streamId) {
        StreamInfo info = streams.get(streamId);
        return info == null ? null : info.format;
    }

    public synchronized boolean isMultiplexed(int streamId) {
        StreamInfo info = streams.get(streamId);
        // bit 0 of the stream flags marks a multiplexed stream
        return info != null && (info.flags & 1) != 0;
    }


    /**
     * Returns a copy, so callers can iterate over it while streams begin or end.
     */
    public synchronized Set<Integer> getStreamIds() {
        return new HashSet<Integer>(streams.keySet());
    }

    private static class StreamInfo {

        final int             flags;
        final String          format;

        StreamInfo(int flags, String format) {
            this.flags = flags;
            this.format = format;
        }
    }
}
