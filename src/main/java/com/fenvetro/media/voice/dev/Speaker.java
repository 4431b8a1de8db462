/*
 * Plays audio pulled from a VoiceDataSource on a dedicated thread, converting it to 16-bit mono at
 * 48000 Hz. Each 50 ms block is read and scaled by a volume that ramps toward the set value, or
 * toward zero when muted. It is then upsampled by repeating each sample through a low-pass filter,
 * padded with silence and written to the line. open starts the Worker and a Swing timer that
 * closes the speaker when the thread stops making progress, while close only flags the thread,
 * which releases the line on its way out. At most five speaker threads play at once across all
 * instances.
 */
package com.fenvetro.media.voice.dev;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.voice.VoiceDataSource;
import com.fenvetro.media.voice.VoiceUtil;
import com.fenvetro.media.voice.processing.ButterworthLowPassFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Speaker output. Data received from {@link VoiceDataSource} is played to speaker
 */
public class Speaker {

    private static final Logging log = Logging.getLogging(Speaker.class);

    private static final int LINE_SAMPLE_RATE = 48000;
    private static final AudioFormat LINE_FORMAT = new AudioFormat(LINE_SAMPLE_RATE, 16, 1, true, false);
    private static final int WRITING_BUFFER_LENGTH = 50;
    private static final int TIMEOUT = 1000;
    private static final int REFRESH = 100;
    private static final int MAX_THREADS = 5;
    private static final double VOLUME_CHANGING_SPEED = 20;

    private static int threadCounter = 1;
    /**
     * Counts running workers across all speakers. Each run increments it first and decrements it
     * in finally, even when it gives up at the limit.
     */
    private static AtomicInteger threadNumber = new AtomicInteger();

    private final VoiceDataSource dataSource;
    private final int sampleRate;
    private final int bufferLength;
    private volatile double setVolume = 1;
    private volatile boolean muted = false;

    private final double volumeStepPerSample;

    private final Timer timer = new Timer(REFRESH, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs on the Swing event thread every 100 ms. A stalled worker is closed, which also
            // stops this timer.
            if (worker.isTimedOut()) {
                log.error("Speaker thread timed out");
                close();
            }
        }
    });

    private Listener listener;

    private Worker worker;

    /**
     * Creates new speaker
     * @param dataSource samples from this {@code VoiceDataSource} will be played here
     * @param sampleRate sample rate of input data
     * @param bufferLength line buffer length in milliseconds
     */
    public Speaker(VoiceDataSource dataSource, int sampleRate, int bufferLength) {
        this.dataSource = dataSource;
        this.sampleRate = sampleRate;
        this.bufferLength = bufferLength;
        // VOLUME_CHANGING_SPEED is in units per second. At 8000 Hz each sample moves the volume by
        // 0.0025, so going from 0 to 1 takes 400 samples, or 50 ms.
        this.volumeStepPerSample = VOLUME_CHANGING_SPEED / sampleRate;
    }

    /**
     * Starts audio playing thread
     */
    public void open() {
        if (isOpen()) {
            return; // already playing
        }
        worker = new Worker();
        worker.start();
        timer.start();
    }

    /**
     * Stops audio playing thread
     */
    public void close() {
        if (!isOpen()) {
            return; // already closed
        }
        worker.close();
        timer.stop();
        // The thread finishes asynchronously after its current block and closes the line itself.
        worker = null;
    }

    /**
     * Flushes the data line. This calls SourceDataLine.flush(), so that line's buffer becomes empty.
     */
    public void flush() {
        if (worker != null) {
            worker.flush();
        }
    }


    /**
     * @return {@code true} if the playing thread has been started and not closed; {@code false} otherwise
     */
    public boolean isOpen() {
        return worker != null;
    }

    /**
     * Determines if playing has been actually started (SourceDataLine is active)
     */
    public boolean isStarted() {
        return worker != null && worker.isStarted();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setVolume(double volume) {
        this.setVolume = volume;
        if (listener != null) {
            listener.speakerStateChanged();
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
            new ButterworthLowPassFilter(LINE_SAMPLE_RATE, Speaker.this.sampleRate / 2);

        private final AtomicBoolean closed = new AtomicBoolean();
        private final AtomicBoolean flushed = new AtomicBoolean();
        private final AtomicBoolean started = new AtomicBoolean();
        private final AtomicLong lastActivity = new AtomicLong();

        /**
         * Kept per worker and starting at 0, so each open fades in from silence.
         */
        private double currentVolume = 0;

        Worker() {
            super("SpeakerThread-" + threadCounter++);
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            SourceDataLine dataLine = null;

            try {
                if (threadNumber.incrementAndGet() > MAX_THREADS) {
                    // The line is never opened here, but finally still schedules close, leaving
                    // the speaker closed.
                    return; // limit the number of concurrently running speaker threads
                }

                lastActivity.set(System.currentTimeMillis());

                int bytesPerSample = LINE_FORMAT.getSampleSizeInBits() / 8; // should be 2 bytes always
                // For 100 ms this is 4800 samples, or 9600 bytes.
                int lineBufferSize = (Speaker.this.bufferLength * LINE_SAMPLE_RATE / 1000) * bytesPerSample;

                dataLine = AudioSystem.getSourceDataLine(LINE_FORMAT);
                dataLine.open(LINE_FORMAT, lineBufferSize);
                dataLine.start();
                started.set(true);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.speakerStateChanged();
                        }
                    }
                });

                // data is written to the line in units of WRITING_BUFFER_LENGTH milliseconds
                int[] source = new int[WRITING_BUFFER_LENGTH * Speaker.this.sampleRate / 1000];
                // playing to line samples buffer
                int[] dest = new int[WRITING_BUFFER_LENGTH * LINE_SAMPLE_RATE / 1000];
                // At 16000 Hz a block is 800 source samples, 2400 line samples and 4800 bytes.
                byte[] buffer = new byte[dest.length * bytesPerSample];

                while (!closed.get()) {
                    int read = dataSource.readSamples(source, 0, source.length);
                    // Stamped after each read, so the timer treats a source that stays blocked
                    // longer than bufferLength plus TIMEOUT as stalled.
                    lastActivity.set(System.currentTimeMillis());

                    int off48 = 0;
                    // Integer division: 16000 gives 3, so each source sample fills three line
                    // samples.
                    int samplesRatio = LINE_SAMPLE_RATE / Speaker.this.sampleRate;
                    for (int i = 0; i < read; i++) {
                        // perform volume changing
                        changeVolume();
                        // Scaled once here. The value stored back into source is what the ratio-1
                        // path copies.
                        double sample = source[i] * currentVolume;
                        // write to playing buffer
                        source[i] = (int)sample;
                        // up sampling and filtration
                        if (samplesRatio > 1) {
                            // Feeding the same value ratio times and filtering each copy smooths
                            // the steps a plain repeat would leave. Filter state carries over
                            // between blocks.
                            for (int j = 0; j < samplesRatio; j++) {
                                dest[off48++] = (int)lowpass.process(sample);
                            }
                        } else {
                            dest[off48++] = source[i];
                        }
                    }

                    // the rest of the cycle is silence, not the samples of an earlier one
                    Arrays.fill(dest, off48, dest.length, 0);

                    // check if we need to flush data line
                    if (flushed.getAndSet(false)) {
                        // Applied on the writing thread so that only it touches the line. A flush
                        // requested by another thread lands between blocks.
                        dataLine.flush();
                    }

                    // write to data line
                    int packed = VoiceUtil.pack(dest, 0, dest.length, buffer, 0);
                    if (!dataLine.isOpen()) {
                        throw new Exception("Unexpected data line state");
                    }
                    // Writes the packed byte count, so the call can block until the line has room.
                    dataLine.write(buffer, 0, packed);
                }
            } catch (LineUnavailableException e) {
                // A missing device is logged as a warning, and finally still closes the speaker.
                log.warn("Speaker not available: " + e);
            } catch (Throwable e) {
                log.error("Speaker error: ", e);
            } finally {
                // Reached without close after an error, the thread limit or a missing line. close
                // then runs on the event thread to clear the worker, stop the timer and tell the
                // listener.
                if (!closed.get()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Speaker.this.close(); // closing if encountered unexpected error
                            if (listener != null) {
                                listener.speakerStateChanged();
                            }
                        }
                    });
                }
                threadNumber.decrementAndGet();
                if (dataLine != null) {
                    dataLine.close();
                }
            }
        }

        private void changeVolume() {
            double volume = setVolume;
            // Muting ramps down to zero instead of cutting off, and unmuting ramps back up to
            // setVolume.
            if (muted) {
                volume = 0;
            }

            if (currentVolume > volume + volumeStepPerSample) {
                currentVolume -= volumeStepPerSample;
            } else if (currentVolume > volume - volumeStepPerSample){
                currentVolume = volume;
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
            // Zero means run has not started. Otherwise the worker is stalled after bufferLength
            // plus TIMEOUT ms since the last completed read, for example 1100 ms with a 100 ms
            // buffer.
            return la != 0 && System.currentTimeMillis() - la > bufferLength + TIMEOUT;
        }
    }

    public interface Listener {

        void speakerStateChanged();
    }
}
