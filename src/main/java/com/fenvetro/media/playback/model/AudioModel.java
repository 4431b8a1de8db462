/*
 * Drives voice playback at 48 kHz: a VoiceChunkProcessor feeds a Speaker, and open and close start
 * and stop both along with a Swing timer that reopens the speaker every three seconds while the
 * model is open. The speaker is muted when the user mutes or when the stream play rate is anything
 * but 1.0. Volume is scaled into the speaker's 0 to 3 range. Mute and volume changes notify the
 * registered AudioListeners, but play rate changes do not.
 */
package com.fenvetro.media.playback.model;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.voice.VoiceChunkProcessor;
import com.fenvetro.media.voice.dev.Speaker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Timer;

public class AudioModel {

    /**
     * Model volume 1.0 maps to speaker level 3.0, so setVolume(0.5) sets 1.5 and getVolume then
     * returns 1.5 / 3 = 0.5.
     */
    private static final double MAX_SPEAKER_VOLUME_LEVEL = 3.0;

    private static final int PLAYBACK_SAMPLE_RATE = 48_000;
    private static final Logging log = Logging.getLogging(AudioModel.class);

    static {
        log.configureDebugEnabled(true);
    }

    private final VoiceChunkProcessor processor = new VoiceChunkProcessor(PLAYBACK_SAMPLE_RATE);
    private final Speaker speaker = new Speaker(processor, PLAYBACK_SAMPLE_RATE, 250);

    private final Set<AudioListener> listeners = new HashSet<>();
    private boolean closed = true;
    private boolean muted = false;

    /**
     * Starts at 0.0, so until streamPlayRateChanged(1.0) arrives, setMuted keeps the speaker
     * silent even when muted is false.
     */
    private double playRate = 0.0;

    // "Watch-dog" timer and adapter to restart speaker in case of any problems
    private final Timer speakerWatchDog = new Timer(3000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!closed) {
                speaker.open();
            }
        }
    });

    public void addListener(AudioListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AudioListener listener) {
        listeners.remove(listener);
    }

    public void open() {
        processor.open();
        speaker.open();
        speakerWatchDog.start();
        closed = false;
    }

    public void close() {
        speaker.close();
        processor.close();
        speakerWatchDog.stop();
        closed = true;
    }

    public void flush() {
        processor.flush();
        speaker.flush();
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        // Speaker mute combines both conditions, while isMuted reports only the user's flag.
        speaker.setMuted(muted || playRate != 1.0);
        fireAudioModelUpdated();
    }

    public double getVolume() {
        return speaker.getVolume() / MAX_SPEAKER_VOLUME_LEVEL;
    }

    public void setVolume(double volume) {
        speaker.setVolume(volume * MAX_SPEAKER_VOLUME_LEVEL);
        fireAudioModelUpdated();
    }

    public void streamPlayRateChanged(double newPlayRate) {
        if (log.debugEnabled()) {
            log.debug("streamPlayRateChanged(" + newPlayRate + ")");
        }
        this.playRate = newPlayRate;
        // mute when not at 1.0 play rate
        speaker.setMuted(muted || playRate != 1.0);
    }

    private void fireAudioModelUpdated() {
        // Iterates a HashSet, so notification order is unspecified and a listener added twice is
        // called only once.
        for (AudioListener listener : listeners) {
            listener.audioModelUpdated();
        }
    }

    public VoiceChunkProcessor getProcessor() {
        return processor;
    }

}
