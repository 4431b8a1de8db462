package com.fenvetro.media.playback.model.delayer;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.playback.model.MediaPacketType;
import com.fenvetro.media.playback.model.SynchronizationParameters;
import com.fenvetro.tos.util.TimeDef;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Synchronizes playback of different streams:
 * <ul>
 *   <li> track types which have continuous data in stream
 *   <li> play packets of tracked and additionally played types till the synchronized position
 * </ul>
 * <p>
 * Data streams maintained by implementations of {@link DelayedDataStream} have types of facilitated data.
 * If any tracked stream does not have data consecutive all the way until the requested position,
 * playback stops at the latest position where all tracked streams are continuous.
 */
public class Delayer {
    private static final Logging log = Logging.getLogging(Delayer.class);
    private static final DateTimeFormatter INTRA_HOUR_TIME_FORMAT = DateTimeFormatter.ofPattern("mm:ss.SSS");
    private static final DateTimeFormatter ABSOLUTE_TIME_FORMAT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_OFFSET_DATE)
            .appendLiteral(' ')
            .append(DateTimeFormatter.ISO_LOCAL_TIME)
            .toFormatter();
    /**
     * How much do we wait in case of not-synchronized streams (in milliseconds).
     */
    private final long maxDelayMillis;
    /**
     * The desired playback step, in milliseconds.
     */
    private final long playbackStep;

    /**
     * Requested steps at least this long are replaced with {@link #playbackStep}.
     */
    private final long maxPlaybackStep;

    /**
     * Buffers packets from different timelines and play packets at specified time.
     */
    private final Map<MediaPacketType, DelayedDataStream<? extends TimeRanged>> dataStreams;

    /**
     * All synchronized (possibly dropping frames) types.
     */
    private final Set<MediaPacketType> synchronizedTypes;

    /**
     * Realtime-executed streams should not be synchronized with data loading.
     */
    private final Set<MediaPacketType> additionallyPlayedTypes;

    /**
     * Listener that reacts for packet playback execution
     */
    private final Listener playbackListener;

    /**
     * Logs statistics about playback and time lags. Only used in non-bypass mode.
     */
    private final Statistics statistics;

    /**
     * Indicates that playback times should be output as time elapsed since beginning.
     */
    private final boolean relativeTimeMode;

    /**
     * Playback basic time.
     */
    private final long basicTime;

    /**
     * When {@code true}, streams are executed straight till the requested position without synchronization.
     */
    private final boolean bypassMode;

    /**
     * Last reported and played playback position.
     */
    private long lastPlayedPosition;

    /**
     * The requested playback time.
     */
    private long lastRequestedPosition;

    /**
     * Streams which are synchronized and fully played.
     */
    private Set<MediaPacketType> trackedTypes;

    /**
     * Streams which are executed when synchronized streams are played.
     * <p>
     * Formed by aggregating {@code trackedTypes} and {@code additionallyPlayedTypes}.
     */
    private Set<MediaPacketType> typesToExecute;

    /**
     * Synchronized streams which are not tracked.
     * <p>
     * Lagging streams may be recovered: they might become continuous before playback goes by itself.
     */
    private Set<MediaPacketType> nonTrackedTypes;

    private Delayer(
            long maxDelayMillis,
            long playbackStep,
            long maxPlaybackStep,
            Collection<? extends DelayedDataStream<? extends TimeRanged>> dataStreams,
            Set<MediaPacketType> synchronizedTypes,
            long basicTime,
            boolean liveTranslation,
            boolean bypassMode,
            Listener playbackListener) {
        this.maxDelayMillis = maxDelayMillis;
        this.playbackStep = playbackStep;
        this.maxPlaybackStep = maxPlaybackStep;
        this.synchronizedTypes = EnumSet.copyOf(synchronizedTypes);
        this.playbackListener = playbackListener;
        this.basicTime = basicTime;
        this.bypassMode = bypassMode;
        // A basic time of 0, which is the builder default, switches logging to raw times without
        // an offset column.
        this.relativeTimeMode = basicTime == 0;
        Map<MediaPacketType, DelayedDataStream<? extends TimeRanged>> totalStreams = new EnumMap<>(MediaPacketType.class);
        for (DelayedDataStream<? extends TimeRanged> stream : dataStreams) {
            // If two streams report the same type, the later one replaces the earlier.
            totalStreams.put(stream.getType(), stream);
        }
        this.dataStreams = totalStreams;
        // EnumSet.copyOf on a non-EnumSet collection throws when it is empty; the builder rejects
        // an empty stream list, so the key set is never empty here.
        Set<MediaPacketType> additionallyPlayedTypes = EnumSet.copyOf(totalStreams.keySet());
        additionallyPlayedTypes.removeAll(synchronizedTypes);
        this.additionallyPlayedTypes = additionallyPlayedTypes;
        lastRequestedPosition = basicTime;
        lastPlayedPosition = basicTime;
        this.statistics = new Statistics();
        // Live playback tracks every synchronized type from the start. Otherwise nothing is
        // tracked until each stream becomes continuous at the played position and is recovered.
        if (liveTranslation) {
            // A copy is kept because trackedTypes and nonTrackedTypes are mutated in place later.
            trackedTypes = EnumSet.copyOf(synchronizedTypes);
            nonTrackedTypes = EnumSet.noneOf(MediaPacketType.class);
        } else {
            trackedTypes = EnumSet.noneOf(MediaPacketType.class);
            nonTrackedTypes = EnumSet.copyOf(synchronizedTypes);
        }
        typesToExecute = collectTypesToExecute();
    }

    /**
     * Handles change of playback position.
     *
     * @param newPosition new playback position
     */
    public void changePosition(long newPosition) {
        if (log.debugEnabled()) {
            log.debug(String.format(
                    "\tplayback position change requested to %s (former lastRequestedPosition=%s, lastPlayedPosition=%s)",
                    format(newPosition), format(lastRequestedPosition), format(lastPlayedPosition)));
        }
        // Streams are reset before tracked types are recalculated, so continuity is judged on the
        // queues and positions after the reset.
        resetSynchronizedStreams(newPosition);
        lastRequestedPosition = newPosition;
        if (newPosition != basicTime) {
            recalculateTrackedTypes(newPosition);
        }
    }

    /**
     * Updates tracked types set. After update, all synchronized streams notified the change in order
     * to calculate start time and clear their queues.
     *
     * @param updatedTrackedTypes new tracked types applied after notification
     * @param toTime new start time
     */
    public void updateTrackedTypes(Collection<MediaPacketType> updatedTrackedTypes, long toTime) {
        // An empty update is ignored, and an equal set causes no stream reset.
        if (!updatedTrackedTypes.isEmpty() && !updatedTrackedTypes.equals(trackedTypes)) {
            trackedTypes.clear();
            trackedTypes.addAll(updatedTrackedTypes);
            typesToExecute = collectTypesToExecute();
            nonTrackedTypes = EnumSet.copyOf(synchronizedTypes);
            nonTrackedTypes.removeAll(trackedTypes);
            resetSynchronizedStreams(toTime);
        }
    }

    private void resetSynchronizedStreams(long newPosition) {
        this.lastPlayedPosition = newPosition;
        // Every synchronized type must have a registered stream; otherwise get yields null and
        // resetStart throws.
        synchronizedTypes.stream()
                .map(dataStreams::get)
                .forEach(s -> s.resetStart(newPosition));
    }

    /**
     * Plays back to specified time (with step delay normalization).
     *
     * @param time time to forward playback to
     * @return true if playback has executed any delayed packets
     */
    public boolean playback(long time) {
        return playback(time, false);
    }

    /**
     * Plays back to specified time (optionally without step delay normalization).
     *
     * @param incomingPosition       time to forward playback to
     * @param immediateFrameRendering force frame rendering, ignore time left
     *
     * @return true if playback has executed any delayed packets
     */
    public boolean playback(long incomingPosition, boolean immediateFrameRendering) {
        if (bypassMode) {
            // Bypass mode executes straight to the request and skips synchronization, statistics
            // and the lastRequestedPosition update.
            boolean executed = playbackListener.executeDelayed(typesToExecute, lastPlayedPosition, incomingPosition, false);
            lastPlayedPosition = incomingPosition;
            return executed;
        }
        if (!positionMoved(incomingPosition)) {
            if (log.debugEnabled()) {
                log.debug("!positionMoved " + incomingPosition);
            }
            // A request that does not move forward re-executes a zero-length range at the last
            // played position and changes no state.
            return playbackListener.executeDelayed(typesToExecute, lastPlayedPosition, lastPlayedPosition, immediateFrameRendering);
        } else {
            if (log.debugEnabled()) {
                log.debug(
                        String.format(
                                "playback requested to %s, last requested: %s (step %d ms), last played: %s",
                                format(incomingPosition),
                                format(lastRequestedPosition),
                                incomingPosition - lastRequestedPosition,
                                format(lastPlayedPosition)));
            }
        }

        boolean executed = playbackInternal(incomingPosition, immediateFrameRendering);
        // Updated only after playbackInternal, because the step there is measured from the
        // previous request.
        this.lastRequestedPosition = incomingPosition;

        statistics.save(incomingPosition, lastPlayedPosition);
        return executed;
    }

    private boolean positionMoved(long time) {
        return time > lastRequestedPosition;
    }

    private boolean playbackInternal(long incomingPosition, boolean fastForward) {
        // Example: with maxDelay 3000 and last played 10000, a request for 13001 triggers the
        // timeout.
        if (triggeredTimeout(incomingPosition)) {
            if (log.debugEnabled()) {
                log.debug(String.format(
                        "\tlast played position %s moved out of time frame, changed to %s",
                        format(lastPlayedPosition),
                        format(incomingPosition)
                ));
            }
            long nextStepPosition = lastPlayedPosition + playbackStep;
            // Tracked types are chosen by continuity one step past the stalled position. This must
            // happen before the reset, which clears queues and moves continuous positions to the
            // request.
            recalculateTrackedTypes(nextStepPosition);
            resetSynchronizedStreams(incomingPosition);
            // Reports true although nothing was executed, because the position jumped.
            return true;
        }
        // Recovery runs first so that a stream becoming continuous now can be played in this same
        // call.
        tryRecoverNonTracked();
        if (trackedTypes.isEmpty()) {
            // With nothing tracked, the position follows the request and no stream is executed,
            // not even additionally played ones.
            lastPlayedPosition = incomingPosition;
            if (log.debugEnabled()) {
                log.debug(String.format("\tno types tracked, shifted lastPlayedPosition to %s",
                        format(lastPlayedPosition)));
            }
            return false;
        }
        long latestSynchronizedPosition = getLatestSynchronizedPosition();
        if (log.debugEnabled()) {
            log.debug("\tcontinuous positions: " + collectLatestContinuousPositions());
            log.debug("\tlatest synchronized position: " + format(latestSynchronizedPosition));
        }
        if (latestSynchronizedPosition <= lastPlayedPosition) {
            // stream is not yet ready to play
            if (log.debugEnabled()) {
                log.debug("\tstreams " + trackedTypes + " are not complete");
            }
            // lastRequestedPosition still advances afterwards, so the next step is measured from
            // this request rather than from the stalled one.
            return false;
        }
        long targetPosition;
        if (fastForward) {
            log.debug("\tfast forward");
            targetPosition = incomingPosition;
        } else {
            long requestedStep = incomingPosition - lastRequestedPosition;
            // The requested step is applied to the played position, so an existing lag is kept
            // rather than caught up. For example, with a step of 40 and a maximum of 200, a
            // requested step of 100 stays 100, while 250 becomes 40.
            targetPosition = lastPlayedPosition + normalizeStep(requestedStep);
        }
        // Never plays past the point where all tracked streams are continuous.
        long nextPosition = Math.min(targetPosition, latestSynchronizedPosition);
        return playTill(nextPosition, fastForward);
    }

    private boolean playTill(long nextPosition, boolean fastForward) {
        long oldLastPlayedPosition = lastPlayedPosition;
        boolean executed = executeStreamsAndMove(nextPosition, fastForward);
        if (log.debugEnabled()) {
            log.debug(String.format(
                    "\tstreams %s played to %s (step %d ms)",
                    typesToExecute,
                    format(lastPlayedPosition),
                    lastPlayedPosition - oldLastPlayedPosition));
        }
        return executed;
    }

    private long normalizeStep(long requestedStep) {
        // requestedStep is always positive here, because playback only reaches this point when the
        // request moved forward.
        return requestedStep < maxPlaybackStep
                ? requestedStep
                : playbackStep;
    }

    private boolean triggeredTimeout(long incomingPosition) {
        return lastPlayedPosition + maxDelayMillis < incomingPosition;
    }

    private void recalculateTrackedTypes(long position) {
        Set<MediaPacketType> completeTypes = filterContinuousAt(synchronizedTypes, position);
        if (trackedTypes.equals(completeTypes)) {
            return;
        }
        if (log.debugEnabled()) {
            log.debug(String.format("\tnewly tracked complete types %s (former: %s)", completeTypes, trackedTypes));
        }
        // The sets are replaced rather than mutated, and nonTrackedTypes is always the
        // synchronized types minus the tracked ones.
        trackedTypes = completeTypes;
        typesToExecute = collectTypesToExecute();
        Set<MediaPacketType> missedTypes = EnumSet.copyOf(synchronizedTypes);
        missedTypes.removeAll(trackedTypes);
        nonTrackedTypes = missedTypes;
    }

    private EnumSet<MediaPacketType> filterContinuousAt(Set<MediaPacketType> types, long position) {
        return types.stream()
                .map(dataStreams::get)
                .filter(stream -> stream.isContinuousAt(position))
                .map(DelayedDataStream::getType)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(MediaPacketType.class)));
    }

    private Set<MediaPacketType> collectTypesToExecute() {
        Set<MediaPacketType> toExecute = EnumSet.noneOf(MediaPacketType.class);
        toExecute.addAll(trackedTypes);
        toExecute.addAll(additionallyPlayedTypes);
        return toExecute;
    }

    private void tryRecoverNonTracked() {
        // Continuity is checked at the played position, which requires a stream's continuous
        // position to be strictly beyond it.
        Set<MediaPacketType> streamsToRecover = filterContinuousAt(nonTrackedTypes, lastPlayedPosition);
        if (!streamsToRecover.isEmpty()) {
            trackedTypes.addAll(streamsToRecover);
            typesToExecute.addAll(streamsToRecover);
            nonTrackedTypes.removeAll(streamsToRecover);
            if (log.debugEnabled()) {
                log.debug("\t" + streamsToRecover + " streams recovered, now tracked " + trackedTypes);
            }
        }
    }

    /**
     * @return true if there is at least one tracked stream, otherwise false
     */
    public boolean haveTrackedStreams() {
        return !trackedTypes.isEmpty();
    }

    /**
     * @return tracked stream position
     */
    public long getLatestSynchronizedPosition() {
        return trackedTypes.stream()
                .map(dataStreams::get)
                .mapToLong(DelayedDataStream::getLatestContinuousPosition)
                .min()
                .orElse(basicTime);
    }

    private boolean executeStreamsAndMove(long nextPosition, boolean fastForward) {
        boolean executed = playbackListener.executeDelayed(typesToExecute, lastPlayedPosition, nextPosition, fastForward);
        lastPlayedPosition = nextPosition;
        if (executed && log.debugEnabled()) {
            log.debug(String.format("\texecuted %s, shifted lastPlayedPosition to %s", typesToExecute, format(lastPlayedPosition)));
        }
        return executed;
    }

    /**
     * Returns last played position.
     *
     * @return last played position time in milliseconds
     */
    public long getLastPlayedPosition() {
        return lastPlayedPosition;
    }

    /**
     * @return a set of tracked types
     */
    public Set<MediaPacketType> getTrackedTypes() {
        // A copy is returned, so callers cannot change the internal set.
        return EnumSet.copyOf(trackedTypes);
    }

    private String collectLatestContinuousPositions() {
        return synchronizedTypes.stream()
                .map(dataStreams::get)
                .map(DelayedDataStream::getLatestContinuousPosition)
                .map(this::format)
                .collect(Collectors.joining(", "));
    }

    private String format(long timeMillis) {
        if (relativeTimeMode) {
            return formatTime(timeMillis);
        } else {
            return String.format(
                    "%s (%s)",
                    formatTime(timeMillis - basicTime),
                    formatTime(timeMillis));
        }

    }

    /**
     * Converts supplied time to string.
     *
     * @param timeMillis time in milliseconds
     * @return time string representation
     */
    public static String formatTime(long timeMillis) {
        ZonedDateTime zonedDateTime = toZonedDateTime(timeMillis);
        // Values under one hour or one day are shown as offsets (relative times); larger values
        // are shown with a full date.
        if (timeMillis < 3600_000) {
            return zonedDateTime.format(INTRA_HOUR_TIME_FORMAT);
        } else if (timeMillis < 86400_000) {
            return zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_TIME);
        } else {
            return zonedDateTime.format(ABSOLUTE_TIME_FORMAT);
        }
    }

    private static ZonedDateTime toZonedDateTime(long timeMillis) {
        ZoneId zoneId = TimeDef.SERVER.getZoneId();
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), zoneId);
    }

    /**
     * Listener for {@link Delayer} live events.
     */
    public interface Listener {
        /**
         * Show/execute {@code streams}
         *
         * @param streams  streams to show
         * @param fromTime time in milliseconds. Used to limit packets with duration.
         * @param toTime   time in milliseconds. Used to limit packets with duration.
         * @return true if any delayed packets were executed, false otherwise
         */
        boolean executeDelayed(Collection<MediaPacketType> streams, long fromTime, long toTime, boolean fastForward);
    }

    private class Statistics {
        private final long loggingPeriodMs;
        private int longestDelay;

        Statistics() {
            // The logging period is never shorter than one second.
            this.loggingPeriodMs = Math.max(playbackStep, 1000);
        }

        private void save(long requestedPosition, long actualPosition) {
            int currentDelay = (int) (requestedPosition - actualPosition);
            // Delays longer than one step, such as those after a timeout jump, are left out of the
            // maximum.
            if (currentDelay > playbackStep) {
                // skip statistics counter as the former position moved out
                return;
            }
            longestDelay = Math.max(currentDelay, longestDelay);
            // Logs only when the request lands exactly on a multiple of the period. With a period
            // of 1000, a request of 12000 logs but 12040 does not.
            if (requestedPosition % loggingPeriodMs == 0) {
                log.info(String.format("%s - max delay: %d ms", format(actualPosition), longestDelay));
                longestDelay = 0;
            }
        }

    }

    public static class Builder {
        private SynchronizationParameters syncParameters;
        private Collection<? extends DelayedDataStream<? extends TimeRanged>> dataStreams;
        private Set<MediaPacketType> synchronizedTypes;
        private Listener listener;
        private long basicTime;
        private boolean live;
        private boolean bypassMode;

        public Builder withSynchronizationParameters(SynchronizationParameters syncParameters) {
            this.syncParameters = syncParameters;
            return this;
        }

        @SafeVarargs
        public final Builder withDataStreams(DelayedDataStream<? extends TimeRanged>... dataStreams) {
            // Arrays.asList wraps the varargs array without copying it.
            this.dataStreams = Arrays.asList(dataStreams);
            return this;
        }

        public Builder withListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withSynchronizedTypes(Set<MediaPacketType> synchronizedTypes) {
            // EnumSet.copyOf throws on an empty set that is not an EnumSet, before build can
            // report it.
            this.synchronizedTypes = EnumSet.copyOf(synchronizedTypes);
            return this;
        }

        public Builder setBasicTime(long basicTime) {
            this.basicTime = basicTime;
            return this;
        }

        public Builder setLive(boolean live) {
            this.live = live;
            return this;
        }

        public Builder setBypassMode(boolean bypassMode) {
            this.bypassMode = bypassMode;
            return this;
        }

        public Delayer build() {
            if (syncParameters == null) {
                throw new IllegalStateException("synchronization parameters must be set");
            }
            if (dataStreams == null || dataStreams.isEmpty()) {
                throw new IllegalStateException("data streams must be set");
            }
            if (synchronizedTypes == null || synchronizedTypes.isEmpty()) {
                throw new IllegalStateException("synchronized types must be set");
            }
            if (listener == null) {
                throw new IllegalStateException("delayer listener must be set");
            }
            return new Delayer(
                    syncParameters.getMaxDelay(),
                    syncParameters.getPlaybackStep(),
                    syncParameters.getMaximalPlaybackStep(),
                    dataStreams,
                    synchronizedTypes,
                    basicTime,
                    live,
                    bypassMode,
                    listener);
        }

    }
}
