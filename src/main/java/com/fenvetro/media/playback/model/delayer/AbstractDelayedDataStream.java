package com.fenvetro.media.playback.model.delayer;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.playback.model.MediaPacketType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

/**
 * Holds packet queue {@link #queue} and tracks the {@link #latestContinuousPosition} of data stream.
 * <p>
 * Packet queue operations (store, take) are guarded by a read-write lock.
 */
public abstract class AbstractDelayedDataStream<T extends TimeRanged> implements DelayedDataStream<T> {
    private static final Logging log = Logging.getLogging(AbstractDelayedDataStream.class);
    /**
     * Allowed (in milliseconds) gap to accept packet to stream as continuous chain.
     */
    private static final int ALLOWED_PACKETS_GAP_MS = 1;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();
    /**
     * Packets are keyed by start time, so a packet stored with the same start time as a queued one
     * replaces it.
     */
    private final NavigableMap<Long, T> queue = new TreeMap<>();
    private long latestContinuousPosition;

    @Override
    public abstract MediaPacketType getType();

    @Override
    public void store(T packet) {
        writeLock.lock();
        try {
            queue.put(packet.getTime(), packet);
            // If no packet overlaps or follows the current position, the previous value is kept,
            // so the position never moves back on store.
            latestContinuousPosition = findNextLatestContinuousPosition().orElse(latestContinuousPosition);
        } finally {
            writeLock.unlock();
        }
    }

    private Optional<Long> findNextLatestContinuousPosition() {
        if (queue.isEmpty()) {
            return Optional.empty();
        }
        // The chain starts from the packet overlapping the current position or, if there is none,
        // from the first packet starting at or after it.
        return findNextPacket(latestContinuousPosition)
                .map(TimeRanged::getEndTime)
                .map(this::findEndOfPacketsChain);
    }

    private long findEndOfPacketsChain(long firstPacketEnd) {
        long endTime = firstPacketEnd;
        // Only packets starting at or after the current chain end are visited. For example, a
        // chain ending at 40 with packets 40-80, 81-120 and 122-160 ends at 120, because 81 is
        // within 1 ms of 80 but 122 is not within 1 ms of 120.
        for (T packet : queue.tailMap(endTime, true).values()) {
            if (packet.getTime() > endTime + ALLOWED_PACKETS_GAP_MS) {
                break;
            }
            endTime = packet.getEndTime();
        }
        return endTime;
    }

    private Optional<T> findNextPacket(long targetTime) {
        // lowerEntry looks only at packets starting strictly before the target. Such a packet
        // counts as overlapping if it ends at or after the target, so one ending exactly at the
        // target qualifies.
        Map.Entry<Long, T> lowerPacketEntry = queue.lowerEntry(targetTime);
        if (lowerPacketEntry != null) {
            T overlappingPacket = lowerPacketEntry.getValue();
            if (overlappingPacket.getEndTime() >= targetTime) {
                if (log.debugEnabled()) {
                    log.debug("overlapping packet " + overlappingPacket);
                }
                return Optional.of(overlappingPacket);
            }
        }
        Map.Entry<Long, T> ceilingPacketEntry = queue.ceilingEntry(targetTime);
        return ceilingPacketEntry == null ? Optional.empty() : Optional.of(ceilingPacketEntry.getValue());
    }

    @Override
    public long getLatestContinuousPosition() {
        readLock.lock();
        try {
            return latestContinuousPosition;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public boolean isContinuousAt(long time) {
        readLock.lock();
        try {
            // Strictly greater: a stream whose continuous position equals the time is not
            // continuous there.
            return latestContinuousPosition > time;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void resetStart(long toTime) {
        writeLock.lock();
        try {
            // The packet covering toTime keeps its own start, so it survives the cleanup below.
            // With no packet at or after toTime, the stream restarts exactly at toTime.
            long nextPacketStart = findNextPacket(toTime)
                    .map(TimeRanged::getTime)
                    .orElse(toTime);
            // The tail map is inclusive of the start, so the first packet's own end begins the
            // chain. With an empty tail the position becomes the start itself.
            latestContinuousPosition = findEndOfPacketsChain(nextPacketStart);
            // headMap is exclusive, so the packet starting at nextPacketStart is kept.
            queue.headMap(nextPacketStart).clear();
            if (log.debugEnabled()) {
                log.debug(String.format(
                        "%s stream is reset, now starts at %s, continuous till %s",
                        getType(),
                        Delayer.formatTime(toTime),
                        Delayer.formatTime(latestContinuousPosition)
                ));
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Extracts all packets stored in queue till specified time.
     *
     * @param toTime max time bound of packets to be taken
     * @return queued packets to be executed
     */
    public List<T> take(long toTime) {
        return take(Long.MIN_VALUE, toTime);
    }

    /**
     * Extracts all packets stored in queue till specified time.
     *
     * @param fromTime not used as a bound, all earlier packets are taken as well
     * @param toTime max time bound of packets to be taken
     * @return queued packets to be executed
     */
    public List<T> take(long fromTime, long toTime) {
        writeLock.lock();
        try {
            // Inclusive view backed by the queue; clearing it removes these packets from the
            // queue, so they are copied first.
            SortedMap<Long, T> map = queue.headMap(toTime, true);
            List<T> packets = new ArrayList<>(map.values());
            if (log.debugEnabled() && !packets.isEmpty()) {
                log.debug(String.format(
                        "taken %s for execution %s",
                        getType(),
                        packets));
            }
            map.clear();
            return packets;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Extracts all packets stored in queue till specified time,
     * including the packet overlapping with {@code fromTime}.
     *
     * @param fromTime  time the overlapping packet is looked up at
     * @param toTime max time bound of packets to be taken
     * @return queued packets to be executed
     */
    public List<T> takeIncludingIntersecting(long fromTime, long toTime) {
        writeLock.lock();
        try {
            long startTime = findNextPacket(fromTime)
                    .map(TimeRanged::getTime)
                    .orElse(fromTime);
            // The write lock is held across the lookup and the take; the reentrant lock lets take
            // acquire it again on the same thread.
            return take(startTime, toTime);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Takes first packet in queue.
     *
     * @return first packet in queue
     */
    protected T takeNextPacket() {
        writeLock.lock();
        try {
            // firstKey throws NoSuchElementException when the queue is empty, so callers must
            // ensure a packet is queued.
            return queue.remove(queue.firstKey());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Clears packet queue.
     */
    protected void clearQueue() {
        writeLock.lock();
        try {
            queue.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * @return false if any packet is queued, otherwise true
     */
    protected boolean isQueueEmpty() {
        readLock.lock();
        try {
            return queue.isEmpty();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * @return true if queue contains more than specified number of elements, false otherwise
     */
    protected boolean isLongerThan(int size) {
        readLock.lock();
        try {
            return queue.size() > size;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * @return true if all queued packets match predicate, false otherwise
     */
    protected boolean allQueuedMatch(Predicate<T> predicate) {
        readLock.lock();
        try {
            return queue.values().stream().allMatch(predicate);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public long nextPacketStart() {
        readLock.lock();
        try {
            // Returns 0 for an empty queue, which looks the same as a packet starting at time 0.
            return queue.isEmpty() ? 0 : queue.firstEntry().getValue().getTime();
        } finally {
            readLock.unlock();
        }
    }

}
