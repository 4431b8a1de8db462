package com.fenvetro.media.playback.model.delayer;

/**
 * Packet with range of time.
 */
public interface TimeRanged {
    /**
     * Start time in milliseconds.
     */
    long getTime();

    /**
     * Duration of a packet
     */
    long getDuration();

    /**
     * @return end time of the packet
     */
    long getEndTime();

    /**
     * @return true if range of this packet starts within {@code targetRange}
     */
    default <T extends TimeRanged> boolean startsWithin(T targetRange) {
        // Both bounds are inclusive, so a range starting exactly at the target's end counts as
        // within it.
        return getTime() >= targetRange.getTime() && getTime() <= targetRange.getEndTime();
    }
}
