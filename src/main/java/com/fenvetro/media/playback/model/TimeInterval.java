/*
 * Immutable time range given by start and end, with the duration computed once. Equality and
 * hashing use start and end, while ordering uses the start alone.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.media.playback.model.delayer.TimeRanged;

import java.util.Objects;

public class TimeInterval implements TimeRanged, Comparable<TimeInterval> {
    /**
     * Shared zero-length interval at time 0, returned by empty().
     */
    private static final TimeInterval EMPTY = new TimeInterval(0L, 0L);

    private final long time;
    private final long endTime;
    private final long duration;

    private TimeInterval(long time, long endTime) {
        this.time = time;
        this.endTime = endTime;
        this.duration = endTime - time;
    }

    /**
     * Start 1000 with duration 250 gives [1000, 1250].
     */
    public static TimeInterval fromStartAndDuration(long start, long duration) {
        return new TimeInterval(start, start + duration);
    }

    public static TimeInterval fromStartToEnd(long start, long end) {
        // A reversed range is rejected; end equal to start gives a zero-length interval.
        if (end < start) {
            throw new IllegalArgumentException(String.format("end %d < start %d", end, start));
        } else {
            return new TimeInterval(start, end);
        }
    }

    public static TimeInterval empty() {
        return EMPTY;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public int compareTo(TimeInterval o) {
        // Only start times are compared, so [0, 5] and [0, 9] compare as 0 even though equals
        // returns false.
        return Long.compare(time, o.time);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeInterval interval = (TimeInterval) o;
        return time == interval.time &&
                endTime == interval.endTime;
    }

    @Override
    public int hashCode() {

        return Objects.hash(time, endTime);
    }

    @Override
    public String toString() {
        return "[" + time + ", " + endTime + "]";
    }
}
