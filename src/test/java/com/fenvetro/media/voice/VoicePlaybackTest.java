/*
 * Covers the path from VoiceChunkFactory through VoiceChunkProcessor and VoiceChannel to samples.
 * The factory stamps chunks with the server time it was given, keeping the time implied by earlier
 * samples while the server time stays close, and Vorbis chunks must join end to start. The
 * processor mixes a Speex user and a Vorbis user at 48 kHz, which is checked by measuring both
 * tones; flush silences it, and a closed processor plays nothing. A channel pads before its first
 * chunk and shortens the next padding when a chunk arrived early.
 */
package com.fenvetro.media.voice;

import com.fenvetro.tos.ui.user.chat.voice.VoiceChunkFactory;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VoicePlaybackTest {

    private static final long START = 1_700_000_000_000L;

    @Test
    public void speexChunksFollowServerTimeAndSamples() {
        VoiceChunkFactory factory = new VoiceChunkFactory(VoiceFormat.SPEEX_Q5_WB_16K);
        int[] pcm = Tones.tone(440, 16000, 3200, 8000);
        // Without setTime the factory returns null for 1600 samples, which is 100 ms at 16 kHz.
        assertNull("no server time yet", factory.getVoiceChunk(pcm, 0, 1600, 1, 7));

        factory.setTime(START);
        VoiceChunk first = factory.getVoiceChunk(pcm, 0, 1600, 1, 7);
        factory.setTime(START + 100 + 500); // within the allowed drift: the samples keep the time
        VoiceChunk second = factory.getVoiceChunk(pcm, 1600, 1600, 1, 7);
        assertEquals(START, first.getTime());
        assertEquals(100, first.getDuration());
        // The second chunk starts where the first one's 100 ms ends, not at the server's
        // START+600.
        assertEquals(START + 100, second.getTime());
        assertEquals(VoiceFormat.SPEEX_Q5_WB_16K, second.getFormat());

        factory.setTime(START + 5000); // too far off: the server time wins
        assertEquals(START + 5000, factory.getVoiceChunk(pcm, 0, 1600, 1, 7).getTime());
    }

    @Test
    public void vorbisChunksAreContiguous() {
        List<VoiceChunk> chunks = Tones.speak(VoiceFormat.VORBIS_Q1_48K, 440, 1000, START, 1);
        assertEquals(START, chunks.get(0).getTime());
        // Each chunk must start exactly where the previous one ended.
        long end = START;
        for (VoiceChunk chunk : chunks) {
            assertEquals(end, chunk.getTime());
            end = chunk.getEndTime();
        }
        // the encoder holds back its last block
        assertTrue("ends at " + (end - START), end - START > 900 && end - START <= 1000);
    }

    @Test
    public void twoUsersAreMixedAt48kHz() throws Exception {
        // Both users are expected in the output at 48 kHz, though the Speex user was encoded at 16
        // kHz.
        VoiceChunkProcessor processor = new VoiceChunkProcessor(48000);
        processor.open();
        try {
            List<VoiceChunk> speex = Tones.speak(VoiceFormat.SPEEX_Q5_WB_16K, 440, 1000, START, 1);
            List<VoiceChunk> vorbis = Tones.speak(VoiceFormat.VORBIS_Q1_48K, 1000, 1000, START, 2);
            // The two users' chunks are fed alternately, interleaved in time.
            for (int i = 0; i < Math.max(speex.size(), vorbis.size()); i++) {
                if (i < speex.size())
                    processor.process(speex.get(i));
                if (i < vorbis.size())
                    processor.process(vorbis.get(i));
            }
            int[] played = play(processor, 48000); // the prefetch, then the first 750 ms
            // play() reads 48000 samples; the measurement skips 4800 samples (100 ms) past the
            // first sound, then spans 24000 samples (0.5 s).
            int from = firstSound(played) + 4800, len = 24000;
            // Each tone must keep its level of 8000 within 20% after mixing, and measuring one
            // frequency separates it from the other user.
            assertEquals(8000, Tones.amplitude(played, from, len, 440, 48000), 1600);
            assertEquals(8000, Tones.amplitude(played, from, len, 1000, 48000), 1600);
            assertEquals(Arrays.asList(1, 2), sorted(processor.getSpeakingUserIds()));

            // After flush, nothing queued is played and no user counts as speaking.
            processor.flush();
            int[] after = new int[4800];
            processor.readSamples(after, 0, after.length);
            assertEquals(-1, firstSound(after));
            assertTrue(processor.getSpeakingUserIds().isEmpty());
        } finally {
            processor.close();
        }
        // After close, process must neither throw nor make anything audible.
        processor.process(Tones.speak(VoiceFormat.SPEEX_Q5_WB_16K, 440, 100, START, 1).get(0));
        int[] closed = new int[4800];
        processor.readSamples(closed, 0, closed.length);
        assertEquals("a closed processor drops chunks", -1, firstSound(closed));
    }

    @Test
    public void anEarlyChunkShortensTheNextPaddingAtTheChannelRate() {
        VoiceChannel channel = VoiceChannelFactory.DEFAULT.createVoiceChannel(VoiceFormat.SPEEX_Q5_WB_16K, 48000);
        List<VoiceChunk> chunks = Tones.speak(VoiceFormat.SPEEX_Q5_WB_16K, 440, 300, START, 1);
        channel.process(chunks.get(0)); // after 250 ms of padding, 12000 samples
        VoiceChunk early = chunks.get(1);
        channel.process(new VoiceChunk(early.getData(), early.getFormat(), START + 50, 100, 1, 7)); // 50 ms ahead
        int[] samples = new int[48000];
        // Drains everything queued, so the next chunk comes after fresh padding.
        while (channel.readSamples(samples, 0, samples.length) > 0) {
        }
        VoiceChunk late = chunks.get(2);
        // START+1150 is well after the early chunk's end at START+150.
        channel.process(new VoiceChunk(late.getData(), late.getFormat(), START + 1150, 100, 1, 7));
        channel.readSamples(samples, 0, samples.length);
        // the padding of 12000 samples less the 50 ms lead, 2400 samples at 48 kHz
        assertEquals(9600, firstSound(samples), 300);
    }

    /** Reads as a speaker would, twice as fast as real time. */
    static int[] play(VoiceDataSource source, int samples) throws Exception {
        int[] played = new int[samples];
        // Blocks of 4800 samples every 50 ms, so 100 ms of 48 kHz audio per 50 ms.
        for (int off = 0; off < played.length; off += 4800) {
            Thread.sleep(50);
            source.readSamples(played, off, 4800);
        }
        return played;
    }

    /**
     * Index of the first non-zero sample, or -1 when all are silent.
     */
    static int firstSound(int[] pcm) {
        for (int i = 0; i < pcm.length; i++)
            if (pcm[i] != 0)
                return i;
        return -1;
    }

    private static List<Integer> sorted(List<Integer> ids) {
        // Sorting means the order of getSpeakingUserIds does not matter.
        Integer[] array = ids.toArray(new Integer[0]);
        Arrays.sort(array);
        return Arrays.asList(array);
    }
}
