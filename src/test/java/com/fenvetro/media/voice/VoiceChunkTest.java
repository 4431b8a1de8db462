/*
 * Exercises VoiceChunk serialization, its Aggregator and the lists built on it, using tones made
 * by Tones.speak. A chunk must survive toByteArray and fromByteArray as an equal but separate
 * object, and readParams must read its user and time straight from the bytes. The aggregator joins
 * touching chunks of one format into runs capped at MAX_AGGREGATED_VOICE_CHUNK_DURATION, and
 * unpackVoice must give a run the same frames as its parts. Malformed data and GSM chunks give no
 * frames, and no encoder is made for GSM.
 */
package com.fenvetro.media.voice;

import com.fenvetro.media.voice.codec.VoiceCodecFactory;
import com.fenvetro.qd.util.ByteArrayDataInput;
import com.fenvetro.tos.data.VoiceChunkList;
import com.fenvetro.tos.data.VoiceHistoryFragment;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class VoiceChunkTest {

    private static final long START = 1_700_000_000_000L;
    /**
     * Shared by the aggregation calls and by frames(), which unpacks through it.
     */
    private final VoiceChunk.Aggregator aggregator = new VoiceChunk.Aggregator();

    @Test
    public void bytesRoundTripAndListsKeepThem() {
        // Uses the second chunk of a 300 ms tone for user 42; toCaptioned marks it as captioned,
        // and that flag must survive the bytes.
        VoiceChunk chunk = VoiceChunk.toCaptioned(Tones.speak(VoiceFormat.VORBIS_Q1_48K, 440, 300, START, 42).get(1));
        byte[] bytes = chunk.toByteArray();
        VoiceChunk back = VoiceChunk.fromByteArray(bytes);
        assertEquals(chunk, back);
        assertNotSame(chunk, back);
        assertTrue(back.isCaptioned());

        // readParams reads the header fields from the byte form without building a chunk.
        ByteArrayDataInput in = new ByteArrayDataInput();
        in.setBuffer(bytes);
        VoiceChunk.ChunkParam params = new VoiceChunk.ChunkParam();
        VoiceChunk.readParams(in, params);
        assertEquals(42, params.user_id);
        assertEquals(chunk.getTime(), params.time);

        VoiceChunkList list = new VoiceChunkList();
        list.add(bytes);
        list.add(bytes);
        assertEquals(Arrays.asList(chunk, chunk), list.getVoiceChunks());
        // The list's byte count is expected to be the two chunks' bytes plus 90.
        assertEquals(2 * bytes.length + 90, list.getBytesCount());

        // The fragment spans 61 seconds from START; its text gives both ends and the chunk count.
        VoiceHistoryFragment fragment = new VoiceHistoryFragment(list.getVoiceChunks(), START, START + 61_000);
        assertEquals("VoiceHistoryFragment: 2023-11-14 22:13:20 - 2023-11-14 22:14:21; 2 chunks", fragment.toString());
    }

    @Test
    public void contiguousRunsAggregateAndUnpackToTheSameFrames() {
        for (VoiceFormat format : Arrays.asList(VoiceFormat.SPEEX_Q5_WB_16K, VoiceFormat.VORBIS_Q1_48K)) {
            List<VoiceChunk> chunks = Tones.speak(format, 440, 500, START, 1);
            // 500 ms of contiguous chunks from one user in one format fold into a single run,
            // which starts with the first chunk and ends with the last.
            List<VoiceChunk> aggregated = aggregator.aggregateVoice(chunks);
            assertEquals(1, aggregated.size());
            VoiceChunk run = aggregated.get(0);
            assertEquals(chunks.get(0).getTime(), run.getTime());
            assertEquals(chunks.get(chunks.size() - 1).getEndTime(), run.getEndTime());

            // The frames of all the parts, in order, must equal the run's frames, so no frame is
            // lost, reordered or changed.
            List<String> frames = new ArrayList<>();
            for (VoiceChunk chunk : chunks)
                frames.addAll(frames(chunk));
            assertEquals(format.toString(), frames, frames(run));
        }
    }

    @Test
    public void runsEndOnFormatChangeGapsAndMaximumDuration() {
        // speex is one 100 ms chunk and vorbis is the first chunk of a 300 ms tone; at() makes
        // re-timed copies, so only times and durations vary.
        VoiceChunk speex = Tones.speak(VoiceFormat.SPEEX_Q5_WB_16K, 440, 100, START, 1).get(0);
        VoiceChunk vorbis = Tones.speak(VoiceFormat.VORBIS_Q1_48K, 440, 300, START, 1).get(0);
        long max = VoiceChunk.MAX_AGGREGATED_VOICE_CHUNK_DURATION;
        // The chunks at +0 and +100 touch and make a 200 ms run; vorbis at +200 starts a run;
        // +1000 starts another after a gap. The chunk at +1100 ends at +900+max, and the one at
        // +1000+max-100 brings the run to exactly max, so the chunk at +1000+max must open a
        // fourth run.
        List<VoiceChunk> chunks = Arrays.asList(
                at(speex, START), at(speex, START + 100), // touching: one run
                at(vorbis, START + 200),                  // format change
                at(speex, START + 1000),                  // gap
                at(speex, START + 1100, max - 200), at(speex, START + 1000 + max - 100),
                at(speex, START + 1000 + max));           // past the maximum
        List<VoiceChunk> runs = aggregator.aggregateVoice(chunks);
        long[] times = runs.stream().mapToLong(VoiceChunk::getTime).toArray();
        assertArrayEquals(new long[] {START, START + 200, START + 1000, START + 1000 + max}, times);
        assertEquals(200, runs.get(0).getDuration());
        // The first run holds two 100 ms speex chunks, and 10 visited frames means 5 per chunk.
        assertEquals(10, frames(runs.get(0)).size());
    }

    @Test
    public void brokenAndGsmChunksGiveNoFrames() {
        byte[] cbr = {5, 1, 2}; // five frames in two bytes
        assertTrue(frames(new VoiceChunk(cbr, VoiceFormat.SPEEX_Q5_WB_16K, START, 100, 1, 7)).isEmpty());
        byte[] wrongVersion = {1, 2, 1, 0, 9};
        assertTrue(frames(new VoiceChunk(wrongVersion, VoiceFormat.VORBIS_Q1_48K, START, 100, 1, 7)).isEmpty());
        byte[] truncated = {2, 1, 1, 10, 9, 5, 10, 9};  // the second frame lacks four bytes
        // Frames before the break are still visited: one frame of 1 byte lasting 10, and nothing
        // after it.
        assertEquals(Arrays.asList("1/10"), frames(new VoiceChunk(truncated, VoiceFormat.VORBIS_Q1_48K, START, 20, 1, 7)));
        assertTrue(frames(new VoiceChunk(new byte[] {1, 1}, VoiceFormat.GSM_8K, START, 20, 1, 7)).isEmpty());
        try {
            // GSM chunks can be built and unpacked, but createEncoder refuses GSM.
            VoiceCodecFactory.createEncoder(VoiceFormat.GSM_8K);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static VoiceChunk at(VoiceChunk chunk, long time) {
        return at(chunk, time, chunk.getDuration());
    }

    private static VoiceChunk at(VoiceChunk chunk, long time, long duration) {
        // Only the data and format come from the source chunk; user 1 and the last argument 7 are
        // fixed.
        return new VoiceChunk(chunk.getData(), chunk.getFormat(), time, duration, 1, 7);
    }

    /** Each frame visited as "length/duration". */
    private List<String> frames(VoiceChunk chunk) {
        List<String> frames = new ArrayList<>();
        // Voice frames record their byte count and duration, and silence records a marker, so
        // inserted silence would make a run differ from its parts.
        aggregator.unpackVoice(chunk, new VoiceChunk.Visitor() {
            public void visitVoice(byte[] bytes, int offset, int count, long duration) {
                frames.add(count + "/" + duration);
            }

            public void visitSilence(int samples) {
                frames.add("silence");
            }
        });
        return frames;
    }
}
