/*
 * Captures 16-bit mono audio at 48000 Hz on a dedicated thread, converts it to the requested rate
 * and hands it to a VoiceDataTarget in 100 ms blocks. Each block is unpacked, low-pass filtered
 * and decimated, stripped of DC offset and scaled by a volume that ramps toward the set value.
 * Blocks are written even when muted, as zeros. open and close only start a Worker or flag it to
 * stop. The thread ends asynchronously, closes the line and reports to MicrophonesManager, which
 * relies on that report and on the activity timestamp to hand the device on or restart a stalled
 * thread.
 */
package com.fenvetro.media.voice.dev;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.voice.VoiceDataTarget;
import com.fenvetro.media.voice.VoiceUtil;
import com.fenvetro.media.voice.processing.ButterworthLowPassFilter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.SwingUtilities;

/**
 * Microphone input. Incoming voice from microphone is written to the provided {@link VoiceDataTarget}
 */
public class Microphone {

    private static final Logging log = Logging.getLogging(Microphone.class);

    private static final int LINE_SAMPLE_RATE = 48000;
    private static final AudioFormat LINE_FORMAT = new AudioFormat(LINE_SAMPLE_RATE, 16, 1, true, false);
    private static final int TIMEOUT = 1000;
    private static final int READING_BUFFER_LENGTH = 100;
    private static final double VOLUME_CHANGING_SPEED = 20;

    private static int threadCounter = 1;

    private final VoiceDataTarget dataTarget;
    private final int sampleRate;
    private final int bufferLength;
    private volatile double setVolume = 1;
    /**
     * Shared across successive workers and starts at 0, so the first open fades in from silence.
     * Only the worker thread changes it.
     */
    private double currentVolume = 0;
    private final AtomicBoolean muted = new AtomicBoolean();

    /**
     * Volume change per output sample, at VOLUME_CHANGING_SPEED units per second. At 16000 Hz it
     * is 0.00125, so a swing from 0 to 1 takes 800 samples, or 50 ms.
     */
    private final double volumeStepPerSample;

    private Listener listener;

    private Worker worker;

    /**
     * Creates new microphone
     * @param dataTarget recorded samples will be written here
     * @param sampleRate sample rate requested for input data
     * @param bufferLength line buffer length in milliseconds
     */
    public Microphone(VoiceDataTarget dataTarget, int sampleRate, int bufferLength) {
        // The line rate must split into a whole number of line samples per output sample. 16000
        // gives a ratio of 3, 44100 is rejected, and 0 throws ArithmeticException from the
        // modulus.
        if (LINE_SAMPLE_RATE % sampleRate != 0) {
            throw new IllegalArgumentException("Recording sample rate must be a divisor of " + LINE_SAMPLE_RATE + " hz");
        }
        this.dataTarget = dataTarget;
        this.sampleRate = sampleRate;
        this.bufferLength = bufferLength;
        this.volumeStepPerSample = VOLUME_CHANGING_SPEED / sampleRate;
    }

    /**
     * Starts audio capturing thread
     */
    void open() {
        if (isOpen()) {
            return; // already recording
        }
        worker = new Worker();
        worker.start();
    }

    /**
     * Stops audio capturing thread
     */
    void close() {
        if (!isOpen()) {
            return; // already closed
        }
        // Only flags the thread, which stops after its current read. The line is released and
        // MicrophonesManager notified some time after this returns.
        worker.close();
        worker = null;
    }

    /**
     * Determines if recording thread timed out
     */
    boolean isTimedOut() {
        return worker != null && worker.isTimedOut();
    }

    /**
     * Flushes the data line. This calls TargetDataLine.flush(), so that line's buffer becomes empty.
     */
    public void flush() {
        if (worker != null) {
            worker.flush();
        }
    }

    /**
     * @return {@code true} if the capturing thread has been started and not closed; {@code false} otherwise
     */
    public boolean isOpen() {
        return worker != null;
    }

    /**
     * Determines if recording has been actually started (TargetDataLine is active)
     */
    public boolean isStarted() {
        return worker != null && worker.isStarted();
    }

    public void setMuted(boolean muted) {
        this.muted.set(muted);
    }

    public void setVolume(double volume) {
        this.setVolume = volume;
        if (listener != null) {
            listener.microphoneStateChanged();
        }
    }

    public double getVolume() {
        return setVolume;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private class Worker extends Thread {

        private final ButterworthLowPassFilter lowpass =
            new ButterworthLowPassFilter(LINE_SAMPLE_RATE, Microphone.this.sampleRate / 2);

        private final AtomicBoolean closed = new AtomicBoolean();
        private final AtomicBoolean flushed = new AtomicBoolean();
        private final AtomicBoolean started = new AtomicBoolean();
        private final AtomicLong lastActivity = new AtomicLong();

        Worker() {
            super("MicrophoneThread-" + threadCounter++);
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            TargetDataLine dataLine = null;

            try {
                lastActivity.set(System.currentTimeMillis());

                int bytesPerSample = LINE_FORMAT.getSampleSizeInBits() / 8; // should be 2 bytes always
                // Line buffer size in bytes: for 200 ms this is 9600 samples, or 19200 bytes.
                int lineBufferSize = (Microphone.this.bufferLength * LINE_SAMPLE_RATE / 1000) * bytesPerSample;

                dataLine = AudioSystem.getTargetDataLine(LINE_FORMAT);
                try {
                    dataLine.open(LINE_FORMAT, lineBufferSize);
                } catch (LineUnavailableException e) {
                    log.error("Microphone not available", e);
                    // Returning still runs finally, which schedules close and reports freed
                    // resources to the manager.
                    return;
                }
                dataLine.start();
                started.set(true);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.microphoneStateChanged();
                        }
                    }
                });

                // data is read from the line in units of READING_BUFFER_LENGTH milliseconds
                int[] recSamples = new int[READING_BUFFER_LENGTH * Microphone.this.sampleRate / 1000];
                // holds unpacked samples read from data line
                int[] lineSamples = new int[READING_BUFFER_LENGTH * LINE_SAMPLE_RATE / 1000];
                // At 16000 Hz a block is 1600 output samples, 4800 line samples and 9600 bytes.
                byte[] buffer = new byte[lineSamples.length * bytesPerSample]; // TODO: chunk, if needed

                // Lets a long mute zero recSamples once instead of on every block.
                boolean zeroesInBuffer = true;
                double offset = 0;

                while (true) {
                    if (!dataLine.isOpen()) {
                        throw new Exception("Unexpected data line state");
                    }
                    int read = dataLine.read(buffer, 0, buffer.length);
                    // patch buffer if we have less data than expected
                    if (read < buffer.length) {
                        // A short read is padded with silence so the tail never repeats the
                        // previous block.
                        Arrays.fill(buffer, read, buffer.length, (byte)0);
                    }
                    lastActivity.set(System.currentTimeMillis());
                    // Checked after the read so that a close takes effect within one block. The
                    // data just read is discarded.
                    if (closed.get()) {
                        return;
                    }

                    int level = 0;
                    if (muted.get()) {
                        // The line is still read while muted, but filter, offset and volume state
                        // are left as they were.
                        if (!zeroesInBuffer) {
                            Arrays.fill(recSamples, 0);
                            zeroesInBuffer = true;
                        }
                    } else {
                        // unpack bytes
                        VoiceUtil.unpack(buffer, 0, buffer.length, lineSamples, 0);
                        // correct offset and apply filter
                        int lineOff = 0;
                        int samplesRatio = LINE_SAMPLE_RATE / Microphone.this.sampleRate;
                        for (int i = 0; i < recSamples.length; i++) {
                            double sample;
                            // Every line sample passes through the filter so its state stays
                            // continuous, but only each ratio-th output is kept. At ratio 3, line
                            // samples 0 to 2 yield output sample 0.
                            if (samplesRatio > 1) {
                                // perform down sampling
                                for (int j = 0; j < samplesRatio - 1; j++) {
                                    lowpass.process(lineSamples[lineOff++]);
                                }
                                sample = lowpass.process(lineSamples[lineOff++]);
                            } else {
                                sample = lineSamples[lineOff++];
                            }
                            // An exponential running mean with weight 0.00001 per sample tracks
                            // the DC offset, which is then subtracted.
                            offset = offset * 0.99999 + sample * 0.00001;
                            sample = (int)(sample - offset);
                            // perform volume changing
                            changeVolume();
                            // write to buffer
                            recSamples[i] = (int)(sample * currentVolume);
                            // calculate signal level
                            if (level < Math.abs(recSamples[i])) {
                                level = Math.abs(recSamples[i]);
                            }
                        }
                        zeroesInBuffer = false;
                    }
                    // check if we need to flush data line
                    if (flushed.getAndSet(false)) {
                        // Flush requests from other threads are applied here so that only the
                        // reading thread touches the line.
                        dataLine.flush();
                    }
                    // write to codec
                    dataTarget.writeSamples(recSamples, 0, recSamples.length);
                }

            } catch (Throwable e) {
                log.error("Microphone error: ", e);
            } finally {
                // Reached without close after an error or a missing line. The Microphone is then
                // closed on the event thread to clear its worker and tell the listener.
                if (!closed.get()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Microphone.this.close(); // closing if encountered unexpected error
                            if (listener != null) {
                                listener.microphoneStateChanged();
                            }
                        }
                    });
                }
                if (dataLine != null) {
                    dataLine.close();
                }
                // Always sent, including after a failed open, so the manager can clear this
                // microphone and open a pending one.
                MicrophonesManager.INSTANCE.resourcesFreed(Microphone.this);
            }
        }

        private void changeVolume() {
            // Steps toward setVolume by at most one step and snaps to it once within one step, so
            // the ramp ends exactly on the target. For example, from 0 toward 1 with a step of
            // 0.25 it goes 0.25, 0.5, 0.75, 1.
            if (currentVolume > setVolume + volumeStepPerSample) {
                currentVolume -= volumeStepPerSample;
            } else if (currentVolume > setVolume - volumeStepPerSample) {
                currentVolume = setVolume;
            } else {
                currentVolume += volumeStepPerSample;
            }
        }

        boolean isStarted() {
            return started.get();
        }

        void flush() {
            flushed.set(true);
        }

        void close() {
            closed.set(true);
        }

        boolean isTimedOut() {
            long la = lastActivity.get();
            // Zero means the thread has not run yet. Otherwise the thread counts as stalled after
            // one block length plus TIMEOUT, 1100 ms, without a completed read.
            return la != 0 && System.currentTimeMillis() - la > READING_BUFFER_LENGTH + TIMEOUT;
        }
    }

    public interface Listener {

        void microphoneStateChanged();
    }
}
