package com.fenvetro.media.audio;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.MediaPacket;
import com.fenvetro.media.MediaProcessor;
import com.fenvetro.media.playback.model.MediaPacketType;
import com.fenvetro.media.playback.model.MediaRunningListener;
import com.fenvetro.media.playback.model.delayer.AbstractDelayedDataStream;
import com.fenvetro.media.voice.VoiceChunk;

import java.util.List;

/**
 * Audio processor for the audio stream. Implements the interface {@link MediaProcessor} for the audio stream.
 * The main function of an {@code AudioProcessor} is to track when it's time to call {@link #execute}
 * to process the audio packets. In order to do that the class extends the functionality of the
 * {@link AbstractDelayedDataStream} and overrides the method {@link #store} insisting on storing
 * not more than {@code maxBufferedDuration} milliseconds.
 *
 * Unless fast forwarding, audio packets are processed via {@link MediaRunningListener#processAudio}.
 */
public class AudioProcessor extends AbstractDelayedDataStream<MediaPacket> implements MediaProcessor {
    private static final Logging log = Logging.getLogging(AudioProcessor.class);
    static { log.configureDebugEnabled(false); }
    private final long maxBufferedDuration;
    private final MediaRunningListener listener;
    private final Object lock = new Object();

    /**
     * Creates an instance of {@code AudioProcessor} and sets its parameters by the given values.
     * @param maxBufferedDuration The maximum duration of the data which can be stored
     * @param listener The {@link MediaRunningListener} which receives the processed audio
     */
    public AudioProcessor(long maxBufferedDuration, MediaRunningListener listener) {
        this.maxBufferedDuration = maxBufferedDuration;
        this.listener = listener;
    }

    @Override public MediaPacketType getType() {
        return MediaPacketType.AUDIO;
    }

    @Override public void preload(MediaPacket packet) {
        // audio packets need no preload
    }

    @Override public void store(MediaPacket packet) {
        synchronized (lock) {
            super.store(packet);
            // Blocks the producer while the buffered span, from the next queued packet's start to
            // this packet's end, exceeds maxBufferedDuration. For example, with a limit of 3000, a
            // packet ending at 10000 waits until the next queued start reaches 7000.
            while (isLongerThan(1) && packet.getEndTime() - nextPacketStart() > maxBufferedDuration)
                try {
                    // Woken by execute, resetStart and close; the loop re-checks the condition
                    // after every wake-up.
                    lock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns early, leaving the packet already
                    // stored.
                    Thread.currentThread().interrupt();
                    return;
                }
        }
    }

    @Override public boolean execute(long toTime, boolean fastForward) {
        synchronized (lock) {
            List<MediaPacket> packets = take(toTime);
            // Wakes blocked store calls right after taking, since removing packets may bring the
            // buffer under the limit.
            lock.notifyAll();
            // In fast forward the taken packets are dropped and never reach the listener.
            if (!fastForward) {
                packets.forEach(this::execute);
            }
            // True whenever packets were due up to toTime, even if they were skipped for fast
            // forward.
            return !packets.isEmpty();
        }
    }

    private void execute(MediaPacket packet) {
        if (log.debugEnabled())
            log.debug("processing audio packet: " + packet);
        listener.processAudio(VoiceChunk.fromByteArray(packet.getData()));
    }

    @Override public void resetStart(long toTime) {
        synchronized (lock) {
            super.resetStart(toTime);
            // Waiting store calls re-evaluate the buffer limit against the new start.
            lock.notifyAll();
        }
    }

    @Override public void close() {
        log.info("close");
        // The listener is closed first, outside the lock. Clearing the queue and notifying then
        // releases any store blocked on the limit.
        listener.closeAudio();
        synchronized (lock) {
            clearQueue();
            lock.notifyAll();
        }
    }
}
