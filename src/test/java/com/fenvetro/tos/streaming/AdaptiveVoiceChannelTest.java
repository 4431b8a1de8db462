/*
 * Exercises AdaptiveVoiceChannel, which places decoded VoiceChunks into a 48000 Hz sample buffer
 * and hands spans out through extract as AudioDumps. A one-second 440 Hz tone is split into 600 ms
 * and 400 ms dumps, and part of it is written to a WAV file and read back with javax.sound. Other
 * cases check that a chunk placed before the buffer's start keeps its later samples, that a chunk
 * before the start time is dropped, and that a far-off chunk restarts the buffer.
 */
package com.fenvetro.tos.streaming;

import com.fenvetro.media.voice.Tones;
import com.fenvetro.media.voice.VoiceChunk;
import com.fenvetro.media.voice.VoiceFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AdaptiveVoiceChannelTest {

    private static final long START = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractedSpeechIsDumpedToAWavFile() throws Exception {
        AdaptiveVoiceChannel channel = new AdaptiveVoiceChannel(START, 48000, 3000);
        for (VoiceChunk chunk : Tones.speak(VoiceFormat.SPEEX_Q5_WB_16K, 440, 1000, START, 1))
            channel.process(chunk);
        // One second at 48000 Hz gives 48000 samples.
        assertEquals(48000, channel.copySamples().length);

        AudioDump dump = channel.extract(600).get();
        assertEquals(START, dump.getStartTime());
        assertEquals(600, dump.getDuration());
        int[] data = dump.getData();
        // 600 ms at 48 samples per ms is 28800 samples.
        assertEquals(28800, data.length);
        assertEquals(8000, Tones.amplitude(data, 4800, 24000, 440, 48000), 1600);
        // A sine of amplitude 8000 has an RMS of 8000 / √2, about 5657.
        assertEquals(8000 / Math.sqrt(2), AudioUtils.rms(data, 4800, 24000), 1600);

        // the rest: 400 ms, shorter than asked
        AudioDump rest = channel.extract(1000).get();
        // The second dump begins where the first one ended, 600 ms after START.
        assertEquals(START + 600, rest.getStartTime());
        assertEquals(400, rest.getDuration());
        assertTrue(channel.isEmpty());

        // 9600 samples starting at index 4800 is 200 ms of audio at 48000 Hz.
        File wav = AudioUtils.dumpToFile(data, 4800, 9600, 48000, folder.newFile("voice.wav"));
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            assertEquals(48000, in.getFormat().getSampleRate(), 0);
            assertEquals(9600, in.getFrameLength());
            byte[] bytes = in.readAllBytes();
            // Byte 0 is the low byte of the first sample and byte 3 is the high byte of the
            // second, which shows 16-bit mono little-endian frames.
            assertEquals((byte) data[4800], bytes[0]);
            assertEquals((byte) (data[4801] >> 8), bytes[3]);
        }
    }

    @Test
    public void aChunkStartingBeforeTheBufferKeepsItsLaterSamples() {
        // a decoder that starts mid-stream gives fewer samples than the first chunk's duration, so
        // the next chunk is placed before the buffer's start once most of the first is extracted
        List<VoiceChunk> chunks = Tones.speak(VoiceFormat.VORBIS_Q1_48K, 440, 1000, START, 1);
        VoiceChunk first = chunks.get(3);
        AdaptiveVoiceChannel channel = new AdaptiveVoiceChannel(first.getTime(), 48000, 3000);
        channel.process(first);
        // After this extract, only the last 5 ms of the first chunk remain in the buffer.
        channel.extract(first.getDuration() - 5);
        channel.process(chunks.get(4));
        // The buffer's start must still carry the tone at about 8000, which shows that chunk 4's
        // later samples were kept.
        assertEquals(8000, Tones.amplitude(channel.copySamples(), 0, 2400, 440, 48000), 1600);
    }

    @Test
    public void lateChunksAreDroppedAndGapsRestartTheBuffer() {
        List<VoiceChunk> chunks = Tones.speak(VoiceFormat.VORBIS_Q1_48K, 440, 1000, START, 1);
        AdaptiveVoiceChannel channel = new AdaptiveVoiceChannel(START + 500, 48000, 2000, 1000);
        channel.process(chunks.get(0));
        // Chunk 0 is at START, 500 ms before the channel's start time.
        assertTrue("a chunk before the start is dropped", channel.isEmpty());

        VoiceChunk far = chunks.get(chunks.size() - 1);
        // Same data and format as the last chunk, retimed to START + 1600, 1100 ms after the
        // channel's start.
        channel.process(new VoiceChunk(far.getData(), far.getFormat(), START + 1600, far.getDuration(), 1, 7));
        // The buffer restarts at the chunk's own time.
        assertEquals("a chunk past the fragment length restarts the buffer", START + 1600, channel.getStartTime());
        assertFalse(channel.isEmpty());
    }
}
