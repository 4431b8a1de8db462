package com.fenvetro.media.playback.model.delayer;

import com.fenvetro.media.playback.model.MediaPacketType;

/**
 * Consumes packets of particular type
 * (e. g. {@link com.fenvetro.media.playback.model.MediaPacketType#VIDEO},
 * {@link com.fenvetro.media.playback.model.MediaPacketType#AUDIO})
 * which is to be delayed in playback.
 *
 * @param <T> packet object type
 */
public interface DelayedDataStream<T> {
    /**
     * @return type of facilitated packets
     */
    MediaPacketType getType();

    /**
     * Stores supplied packet.
     *
     * @param packet supplied packet
     */
    void store(T packet);

    /**
     * Removes buffered packets and resets start of active timeline to {@code newStart}. Drops all packets
     * recorded previously to {@code newStart}. Recalculates the latest continuous position since the first
     * packet started after {@code newStart}.
     *
     * @param newStart new time to start stream from
     */
    void resetStart(long newStart);

    /**
     * @return true if timeline at {@code time} is executable.
     */
    boolean isContinuousAt(long time);

    /**
     * Contains the time until which all packets can be executed continuously (without empty span).
     */
    long getLatestContinuousPosition();

    /**
     * @return time when next packet starts
     */
    long nextPacketStart();
}
