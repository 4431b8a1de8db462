/*
 * Routes incoming voice chunks to one decoding channel per user and mixes all channel outputs into
 * a single sample stream read through readSamples. A channel whose format no longer matches, or
 * that stays idle too long, goes to a free pool. From there it is handed to a later user of the
 * same format; otherwise the factory makes a new channel. Chunks are decoded on one background
 * thread created by open, and process does nothing before open or after close. A Swing timer
 * started in open frees idle channels.
 */
package com.fenvetro.media.voice;

import com.fenvetro.logging.Logging;
import com.fenvetro.tos.util.NamedThreadFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.Timer;

/**
 * Combine stream of voice chunks into output stream of audible samples.
 */
public class VoiceChunkProcessor implements VoiceDataSource {

    // ========== Fields ==========

    private static final Logging log = Logging.getLogging(VoiceChunkProcessor.class);
    /**
     * Serves as both the cleanup timer period and the idle limit, so an idle channel is freed at
     * the first tick after its idle time passes 5000 ms.
     */
    private static final int CHANNEL_TIMEOUT = 5000; // in milliseconds
    private static final ThreadFactory threadFactory = new NamedThreadFactory("voice-processor-", true);

    private final int sampleRate;
    private final Map<Integer, VoiceChannel> channels = new HashMap<Integer, VoiceChannel>();
    private final List<VoiceChannel> free_channels = new ArrayList<VoiceChannel>();
    private final VoiceMixer mixer = new VoiceMixer();
    private final List<Integer> speaking_user_ids = new ArrayList<Integer>();

    private VoiceChannelFactory factory = VoiceChannelFactory.DEFAULT;
    private ExecutorService exec;

    // ========== Static constructors ==========

    static {
        log.configureDebugEnabled(false);
    }

    // ========== Constructors ==========

    public VoiceChunkProcessor(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    // ========== Accessor methods ==========

    public int getSampleRate() {
        return sampleRate;
    }

    public void setVoiceChannelFactory(VoiceChannelFactory factory) {
        this.factory = factory;
    }

    // ========== Implementation ==========

    public void process(final VoiceChunk chunk) {
        if (isClosed())
            return;

        // The channel is chosen on the caller's thread and decoding runs on the single-thread
        // executor, so chunks for one user are decoded in the order they were submitted.
        final VoiceChannel channel = getChannel(chunk.getUserId(), chunk.getFormat());
        exec.execute(new Runnable() {
            public void run() {
                channel.process(chunk);
            }
        });
    }

    /**
     * A user whose format changes loses the old channel to the free pool and gets one matching the
     * new format, which is also added to the mixer.
     */
    private VoiceChannel getChannel(int user_id, VoiceFormat format) {
        VoiceChannel channel = channels.get(user_id);
        if (channel != null && channel.getFormat() == format)
            return channel;
        if (channel != null)
            freeChannel(channel);
        channel = getFreeChannel(format);
        channels.put(user_id, channel);
        mixer.addSource(channel);
        return channel;
    }

    private VoiceChannel getFreeChannel(VoiceFormat format) {
        // Scans from the end so that removing the match does not shift the entries still to be
        // checked.
        for (int i = free_channels.size() - 1; i >= 0; i--)
            if (free_channels.get(i).getFormat().equals(format))
                return free_channels.remove(i);
        return factory.createVoiceChannel(format, sampleRate);
    }

    public int readSamples(int[] samples, int off, int len) throws IOException {
        return mixer.readSamples(samples, off, len);
    }

    /**
     * Unlike reset, flushes every channel before moving all of them to the free pool and detaching
     * them from the mixer.
     */
    public void flush() {
        for (VoiceChannel channel : channels.values())
            channel.flush();
        mixer.reset();
        free_channels.addAll(channels.values());
        channels.clear();
    }

    public void open() {
        log.debug("Opening...");
        cleanup_timer.start();
        exec = Executors.newSingleThreadExecutor(threadFactory);
    }

    public void close() {
        log.debug("Closing...");
        if (exec != null) {
            exec.shutdown();
            exec = null;
        }
        cleanup_timer.stop();
        mixer.reset();
        channels.clear();
        free_channels.clear();
    }

    private boolean isClosed() {
        return exec == null;
    }

    /**
     * Drops all channels and the free pool without flushing them; the executor and the timer keep
     * running.
     */
    public void reset() {
        channels.clear();
        free_channels.clear();
        mixer.reset();
    }

    /**
     * Returns the same list object on every call, refilled each time, so callers must copy it to
     * keep a result.
     */
    public List<Integer> getSpeakingUserIds() {
        speaking_user_ids.clear();
        for (Map.Entry<Integer, VoiceChannel> entry : channels.entrySet()) {
            int user_id = entry.getKey();
            VoiceChannel channel = entry.getValue();
            if (channel.isAudible())
                speaking_user_ids.add(user_id);
        }
        return speaking_user_ids;
    }

    private void freeChannel(VoiceChannel channel) {
        mixer.removeSource(channel);
        free_channels.add(channel);
        channel.flush();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(free_channels.size()).append(" free channels").append('\n');
        for (Map.Entry<Integer, VoiceChannel> entry : channels.entrySet()) {
            sb.append("--- channel #").append(entry.getKey()).append(" ---").append('\n');
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

    // Periodically frees channels that stayed idle longer than CHANNEL_TIMEOUT
    private final Timer cleanup_timer = new Timer(CHANNEL_TIMEOUT, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            for (Iterator<VoiceChannel> it = channels.values().iterator(); it.hasNext();) {
                VoiceChannel channel = it.next();
                // Removal goes through the iterator because freeChannel leaves the channels map
                // untouched, and removing through the map during iteration would fail.
                if (channel.getIdleTime() > CHANNEL_TIMEOUT) {
                    freeChannel(channel);
                    it.remove();
                }
            }
        }
    });
}
