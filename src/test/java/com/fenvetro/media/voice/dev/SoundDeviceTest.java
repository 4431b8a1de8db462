/*
 * Runs Speaker, Microphone, MicrophonesManager and AudioModel against the sound device the test
 * setup provides. Source feeds a speaker a steady 10000 and first copies what the buffer held,
 * which exposes the level the speaker applied to the previous block; Target stores each microphone
 * block and when it came. The tests check that speakers draw samples at their rate, that volume
 * and mute change the level through a ramp, that the manager moves the input line from one
 * microphone to another, that a source that runs dry gives silence, and that a stalled microphone
 * stays closed once deactivated. await polls every 10 ms for up to 15 s.
 */
package com.fenvetro.media.voice.dev;

import com.fenvetro.media.playback.model.AudioModel;
import com.fenvetro.media.voice.Tones;
import com.fenvetro.media.voice.VoiceChunk;
import com.fenvetro.media.voice.VoiceFormat;
import com.fenvetro.media.voice.VoiceDataSource;
import com.fenvetro.media.voice.VoiceDataTarget;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs against the sound-device stand-in that stubs/setup.sh starts.
 */
public class SoundDeviceTest {

    private static final long START = 1_700_000_000_000L;

    /** A steady level of 10000; each call first keeps what the speaker made of the last block. */
    static class Source implements VoiceDataSource {
        /**
         * Counts the samples handed out; atomic so the test thread can read it without the lock.
         */
        final AtomicLong read = new AtomicLong();
        final List<int[]> played = new ArrayList<>();

        public synchronized int readSamples(int[] samples, int off, int len) {
            // Copy first: the buffer still holds the speaker's version of the last block, for
            // example 5000 after setVolume(0.5).
            played.add(Arrays.copyOfRange(samples, off, off + len));
            Arrays.fill(samples, off, off + len, 10000);
            read.addAndGet(len);
            return len;
        }

        synchronized int lastLevel() {
            int[] last = played.get(played.size() - 1);
            // The last sample of the latest block is the most recent level; this throws if nothing
            // has been read yet.
            return last[last.length - 1];
        }
    }

    /** Collects what a microphone writes, with the time of each block. */
    static class Target implements VoiceDataTarget {
        final List<int[]> blocks = new ArrayList<>();
        /**
         * Volatile so these can be read outside the lock; firstBlock is set only while it is still
         * 0.
         */
        volatile long firstBlock, lastBlock;

        public synchronized int writeSamples(int[] samples, int off, int len) {
            blocks.add(Arrays.copyOfRange(samples, off, off + len));
            lastBlock = System.nanoTime();
            if (firstBlock == 0)
                firstBlock = lastBlock;
            return len;
        }

        synchronized int[] block(int index) {
            return blocks.get(index);
        }

        synchronized int size() {
            return blocks.size();
        }
    }

    @Test
    public void speakersDrainTheirSourcesInRealTime() throws Exception {
        int[] rates = {8000, 16000, 48000};
        Source[] sources = new Source[rates.length];
        Speaker[] speakers = new Speaker[rates.length];
        try {
            for (int i = 0; i < rates.length; i++) {
                sources[i] = new Source();
                speakers[i] = new Speaker(sources[i], rates[i], 250);
                speakers[i].open();
            }
            for (int i = 0; i < rates.length; i++) {
                Source source = sources[i];
                int rate = rates[i];
                // Waits for more than 2*rate samples before timing.
                await(() -> source.read.get() > 2 * rate); // past the line's start-up
                assertTrue(speakers[i].isStarted());
            }
            long[] before = new long[rates.length];
            for (int i = 0; i < rates.length; i++)
                before[i] = sources[i].read.get();
            long start = System.nanoTime();
            Thread.sleep(1000);
            // Uses the measured elapsed time, not the nominal second, since sleep can overrun.
            double seconds = (System.nanoTime() - start) / 1e9;
            // The allowed error is 20% of the rate, for example ±3200 samples a second at 16 kHz.
            for (int i = 0; i < rates.length; i++)
                assertEquals("samples a second at " + rates[i], rates[i], (sources[i].read.get() - before[i]) / seconds, rates[i] * 0.2);

            Speaker speaker = speakers[1];
            Source source = sources[1];
            assertEquals(10000, source.lastLevel());
            speaker.setVolume(0.5);
            // The copy reads 5000 once the speaker applies volume 0.5 to the source's 10000.
            await(() -> source.lastLevel() == 5000);
            // Blocks read from here on cover the mute ramp.
            int blocks = source.played.size();
            speaker.setMuted(true);
            await(() -> source.lastLevel() == 0);
            // the level falls 20 a second: from 0.5 to 0 in 25 ms, 400 samples at 16 kHz
            int ramp = 0;
            for (int[] block : source.played.subList(blocks, source.played.size()))
                for (int sample : block)
                    if (sample > 0 && sample < 5000)
                        ramp++;
            // Tolerance of 2 samples around the 400 worked out above.
            assertEquals(400, ramp, 2);

            // isOpen is false after close; the finally block closes again, which is expected not
            // to throw.
            speaker.close();
            assertFalse(speaker.isOpen());
        } finally {
            for (Speaker speaker : speakers)
                if (speaker != null)
                    speaker.close();
        }
    }

    @Test
    public void audioModelPlaysItsVoiceThroughTheSpeaker() throws Exception {
        AudioModel model = new AudioModel();
        model.open();
        try {
            model.setVolume(0.5);
            assertEquals(0.5, model.getVolume(), 1e-9);
            model.streamPlayRateChanged(1.0);
            // Three seconds of Speex at 440 Hz for user 3.
            for (VoiceChunk chunk : Tones.speak(VoiceFormat.SPEEX_Q5_WB_16K, 440, 3000, START, 3))
                model.getProcessor().process(chunk);
            // the speaker's reads make the user audible
            await(() -> model.getProcessor().getSpeakingUserIds().contains(3));
        } finally {
            model.close();
        }
    }

    @Test
    public void microphoneRecordsTheDeviceAndHandsTheLineOver() throws Exception {
        Target first = new Target();
        Target second = new Target();
        // Microphones at 16 kHz and 8 kHz; blocks of 100 ms are expected, so 1600 and 800 samples.
        Microphone firstMicrophone = new Microphone(first, 16000, 200);
        Microphone secondMicrophone = new Microphone(second, 8000, 200);
        MicrophonesManager manager = MicrophonesManager.INSTANCE;
        try {
            manager.activateMicrophone(firstMicrophone);
            // About one second of blocks before block 9 is sampled.
            await(() -> first.size() >= 10);
            assertTrue(firstMicrophone.isStarted());
            int[] block = first.block(9);
            assertEquals("100 ms at 16 kHz", 1600, block.length);
            // the stand-in's microphone is a 440 Hz tone at half of full scale
            assertEquals(16384, Tones.amplitude(block, 0, block.length, 440, 16000), 3000);
            // Near zero at 1000 Hz shows the block holds only the tone.
            assertEquals(0, Tones.amplitude(block, 0, block.length, 1000, 16000), 500);

            firstMicrophone.setMuted(true);
            int muted = first.size() + 1; // the block being read may still carry sound
            // Waits for a block past the one that may still carry sound, then expects silence in
            // it.
            await(() -> first.size() > muted + 1);
            assertEquals(0, Tones.amplitude(first.block(muted), 0, 1600, 440, 16000), 1);

            // Activating the second microphone closes the first, whose last block must come before
            // the second's first block.
            manager.activateMicrophone(secondMicrophone);
            await(() -> second.size() >= 3);
            assertFalse(firstMicrophone.isOpen());
            assertTrue("the second opens after the first freed the line", first.lastBlock < second.firstBlock);
            assertEquals(800, second.block(2).length);

            manager.deactivateMicrophone(secondMicrophone);
            assertFalse(secondMicrophone.isOpen());
        } finally {
            // Both are deactivated again in finally, which is expected to work even when they are
            // already inactive.
            manager.deactivateMicrophone(firstMicrophone);
            manager.deactivateMicrophone(secondMicrophone);
        }
    }

    @Test
    public void aSpeakerWhoseSourceRunsDryPlaysSilence() throws Exception {
        int[] tone = Tones.tone(1000, 48000, 24000, 8000); // half a second, then nothing
        AtomicInteger given = new AtomicInteger();
        // Returns fewer samples than asked once the tone runs out, then 0 on every later call.
        Speaker speaker = new Speaker((samples, off, len) -> {
            int n = Math.min(len, tone.length - given.get());
            System.arraycopy(tone, given.getAndAdd(n), samples, off, n);
            return n;
        }, 48000, 250);
        Target heard = new Target();
        Microphone microphone = new Microphone(heard, 16000, 200);
        try {
            speaker.open();
            await(() -> given.get() == tone.length);
            Thread.sleep(500); // what the line still held
            MicrophonesManager.INSTANCE.activateMicrophone(microphone);
            await(() -> heard.size() >= 5);
            // the microphone hears the speaker's output: silence, not its last block again
            assertEquals(0, Tones.amplitude(heard.block(4), 0, 1600, 1000, 16000), 500);
        } finally {
            MicrophonesManager.INSTANCE.deactivateMicrophone(microphone);
            speaker.close();
        }
    }

    @Test
    public void aStalledMicrophoneThatIsDeactivatedStaysClosed() throws Exception {
        Target target = new Target();
        Microphone microphone = new Microphone(target, 16000, 200);
        MicrophonesManager manager = MicrophonesManager.INSTANCE;
        try {
            manager.activateMicrophone(microphone);
            await(() -> target.size() >= 2);
            suspendDevice(true); // reads stall, and the watchdog closes the microphone to reopen it
            await(() -> !microphone.isOpen());
            // Deactivates while the microphone is closed after the stall; resuming the device must
            // not reopen it.
            manager.deactivateMicrophone(microphone);
            suspendDevice(false);
            int blocks = target.size();
            // A full second with no new blocks and the microphone still closed shows that nothing
            // restarted it.
            Thread.sleep(1000);
            assertFalse(microphone.isOpen());
            assertEquals(blocks, target.size());
        } finally {
            suspendDevice(false);
            manager.deactivateMicrophone(microphone);
        }
    }

    private static void suspendDevice(boolean suspend) throws Exception {
        // The pactl command suspends or resumes the sink named speaker, and must exit with 0.
        Process pactl = new ProcessBuilder("pactl", "-s", "/var/run/pulse/native", "suspend-sink", "speaker", suspend ? "1" : "0")
                .inheritIO().start();
        assertEquals(0, pactl.waitFor());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 s; once it passes, the assertion fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
