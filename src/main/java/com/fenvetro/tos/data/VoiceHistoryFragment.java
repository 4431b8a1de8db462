/*
 * Snapshot of voice chunks bounded by start and end times. The chunk list is held as passed in,
 * and getChunks returns that same list.
 */
package com.fenvetro.tos.data;

import com.fenvetro.media.voice.VoiceChunk;
import com.fenvetro.tos.util.CommonDateFormatters;

import java.io.Serializable;
import java.util.List;

public class VoiceHistoryFragment implements Serializable {
    private static final long serialVersionUID = -143706129343600183L;

    private final List<VoiceChunk> chunks;
    private final long start_time;
    private final long end_time;

    public VoiceHistoryFragment(List<VoiceChunk> chunks, long start_time, long end_time) {
        this.chunks = chunks;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    public List<VoiceChunk> getChunks() {
        return chunks;
    }

    public long getStartTime() {
        return start_time;
    }

    public long getEndTime() {
        return end_time;
    }

    /**
     * Formats both bounds as date-time text through CommonDateFormatters and appends the chunk
     * count.
     */
    @Override
    public String toString() {
        return "VoiceHistoryFragment: " + CommonDateFormatters.formatDateTime(start_time) + " - " +
                CommonDateFormatters.formatDateTime(end_time) + "; " + chunks.size() + " chunks";
    }
}
