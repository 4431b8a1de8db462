/*
 * Drives a Delayer built over fake streams and records every interval its listener receives as
 * text, so each test compares the played ranges with one string. The helper builds a live delayer
 * whose synchronized types are exactly the types of the streams it is given, starting at position
 * 0 with a maximum delay of 3000. Each fake stream reports gapless data below a fixed bound. Tests
 * call changePosition or updateTrackedTypes before playback, then check the record and the last
 * played position.
 */
package com.fenvetro.media.playback.model.delayer;

import com.fenvetro.media.playback.model.MediaPacketType;
import com.fenvetro.media.playback.model.SynchronizationParameters;
import org.junit.Test;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class DelayerTest {

    /**
     * Each listener call appends "types from-to" here. The lambda in delayer() and the assertions
     * share it, and JUnit gives each test a fresh instance, so records never mix.
     */
    private final List<String> executed = new ArrayList<>();

    @Test
    public void playbackGoesOnAfterASeekBackward() {
        Delayer delayer = delayer(stream(MediaPacketType.VIDEO, 10_000));
        // The test expects a seek to 2000 and one step to play 2000-2040, and a later seek back to
        // 500 to play 500-540 as a second range.
        delayer.changePosition(2000);
        delayer.playback(2040);
        delayer.changePosition(500);
        delayer.playback(540);
        assertEquals(540, delayer.getLastPlayedPosition());
        assertEquals("[[VIDEO] 2000-2040, [VIDEO] 500-540]", executed.toString());
    }

    @Test
    public void anUntrackedStreamIsNoLongerExecuted() {
        // The audio stream's bound of 0 makes isContinuousAt false at every non-negative time, so
        // only video has data.
        Delayer delayer = delayer(stream(MediaPacketType.VIDEO, 10_000), stream(MediaPacketType.AUDIO, 0));
        // The expected record shows this call also moves the position to 1000, so the next
        // playback covers 1000-1040 for video alone.
        delayer.updateTrackedTypes(List.of(MediaPacketType.VIDEO), 1000);
        delayer.playback(1040);
        assertEquals("[[VIDEO] 1000-1040]", executed.toString());
    }

    /** Live, so every stream given is tracked from the start; a step of 40 ms. */
    @SafeVarargs
    private Delayer delayer(DelayedDataStream<TimeRanged>... streams) {
        // An EnumSet collapses duplicate types, and its toString prints them in enum order, for
        // example "[VIDEO]".
        EnumSet<MediaPacketType> types = EnumSet.noneOf(MediaPacketType.class);
        for (DelayedDataStream<TimeRanged> stream : streams)
            types.add(stream.getType());
        // The listener ignores the fastForward flag and records only the types and the bounds, for
        // example "[VIDEO] 2000-2040".
        return new Delayer.Builder()
                .withSynchronizationParameters(new SynchronizationParameters.Builder()
                        .withInitialPosition(0).withPlaybackStep(40).withMaxDelay(3000).build())
                .withDataStreams(streams)
                .withSynchronizedTypes(types)
                .withListener((types1, from, to, fastForward) -> executed.add(types1 + " " + from + "-" + to))
                .setLive(true)
                .build();
    }

    /** A stream whose packets run without a gap up to continuousUpTo. */
    private static DelayedDataStream<TimeRanged> stream(MediaPacketType type, long continuousUpTo) {
        // store and resetStart do nothing, so continuity comes from the bound alone. With 10_000,
        // isContinuousAt holds for 0 through 9999, and both position queries answer 10000.
        return new DelayedDataStream<TimeRanged>() {
            public MediaPacketType getType() { return type; }
            public void store(TimeRanged packet) { }
            public void resetStart(long newStart) { }
            public boolean isContinuousAt(long time) { return time < continuousUpTo; }
            public long getLatestContinuousPosition() { return continuousUpTo; }
            public long nextPacketStart() { return continuousUpTo; }
        };
    }
}
