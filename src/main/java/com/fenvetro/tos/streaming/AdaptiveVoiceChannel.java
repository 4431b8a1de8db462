/*
 * Mixes decoded voice chunks into a fixed-size sample buffer whose first slot corresponds to
 * startTime, then hands out leading fragments of it. process decodes each chunk through a
 * per-format decoder and adds its samples at the position derived from the chunk time. extract or
 * shiftTo then remove audio from the front and move startTime forward. dataEndTime marks the end
 * of written data, and mismatchSamplesCount carries drift across contiguous chunks.
 */
package com.fenvetro.tos.streaming;

import com.fenvetro.logging.Logging;
import com.fenvetro.media.voice.VoiceChunk;
import com.fenvetro.media.voice.VoiceDataSource;
import com.fenvetro.media.voice.VoiceFormat;
import com.fenvetro.media.voice.codec.UpsamplingWrapper;
import com.fenvetro.media.voice.codec.VoiceCodecException;
import com.fenvetro.media.voice.codec.VoiceCodecFactory;
import com.fenvetro.media.voice.codec.VoiceDecoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * <b>This class not thread safe!</b>
 */
public class AdaptiveVoiceChannel implements VoiceDataSource {

    private static final Logging log = Logging.getLogging(AdaptiveVoiceChannel.class);

    private static final BufferVisitor IDLE_VISITOR = offsetMillis -> {
    };

    /**
     * Slot 0 corresponds to startTime; samples from overlapping chunks are summed into the same
     * slots.
     */
    private final int[] buffer;

    private final int sampleRate;

    private final long maxFragmentDurationMillis;

    private final Map<String, VoiceDecoder> decoders = new HashMap<>();

    private final VoiceChunk.Aggregator aggregator = new VoiceChunk.Aggregator();
    private final AdaptiveVoiceChunkVisitor visitor = new AdaptiveVoiceChunkVisitor();

    private long startTime;
    private long dataEndTime;

    /**
     * Decoded minus expected samples over the current run of contiguous chunks. A positive value
     * means the decoder produced more than the timestamps imply, and later chunks are written that
     * much further along.
     */
    private int mismatchSamplesCount;

    public AdaptiveVoiceChannel(long startTime, int sampleRate, long totalSizeMillis) {
        this(startTime, sampleRate, totalSizeMillis, totalSizeMillis);
    }

    public AdaptiveVoiceChannel(long startTime, int sampleRate, long totalSizeMillis, long maxFragmentDurationMillis) {
        this.startTime = startTime;
        this.sampleRate = sampleRate;
        this.maxFragmentDurationMillis = maxFragmentDurationMillis;
        this.dataEndTime = startTime;
        // Adds one millisecond of samples beyond the nominal size; for example, 16 extra slots at
        // 16000 Hz give a 2000 ms channel 32016 slots.
        int maxExcessiveSamples = (int) (sampleRate / 1000L);
        int bufferSize = maxExcessiveSamples + AudioUtils.millisToSamples(totalSizeMillis, sampleRate);
        buffer = new int[bufferSize];
    }

    public void process(VoiceChunk chunk) {
        if (chunk.getTime() < startTime) {
            log.warn(String.format("C#%d: chunk is late by %d ms", chunk.getChatId(), startTime - chunk.getTime()));
            return;
        }

        // A chunk that doesn't start exactly at dataEndTime breaks the drift chain, so the count
        // restarts. If the chunk is at least maxFragmentDurationMillis past startTime, the buffer
        // is cleared and restarted at the chunk time; for example, with startTime 1000 and a
        // maximum of 500, a chunk at 1500 triggers a reset.
        if (dataEndTime != chunk.getTime()) {
            mismatchSamplesCount = 0;
            if (log.debugEnabled()) {
                log.debug(String.format("C#%d: time gap of %d ms between buffer end %d and chunk start %d",
                        chunk.getChatId(), chunk.getTime() - dataEndTime, dataEndTime, chunk.getTime()));
            }
            if (allowedPositionReached(chunk.getTime())) {
                resetTo(chunk.getTime());
            }
        }

        int bufferPosition = getBufferPosition(chunk.getTime());

        visitor.prepare(chunk, bufferPosition + mismatchSamplesCount);
        aggregator.unpackVoice(chunk, visitor);
        dataEndTime = chunk.getEndTime();
        int samplesDecoded = visitor.getSamplesDecoded();
        int samplesExpected = getBufferPosition(chunk.getEndTime()) - getBufferPosition(chunk.getTime());
        // Example at 8000 Hz: a 20 ms chunk expects 160 samples. If the decoder produced 168, the
        // count grows by 8 and the next contiguous chunk starts 8 slots later.
        mismatchSamplesCount += samplesDecoded - samplesExpected;
    }

    public void resetTo(long newStartTime) {
        Arrays.fill(buffer, 0);
        startTime = newStartTime;
        dataEndTime = newStartTime;
        mismatchSamplesCount = 0;
        log.debug(String.format("Cleared and set start to %d", newStartTime));
    }

    /**
     * Returns empty only for a zero size. An empty buffer still yields a dump with no samples, and
     * a negative size throws.
     */
    public Optional<AudioDump> extract(long fragmentSizeMillis) {
        DumpingVisitor visitor = new DumpingVisitor();
        extract(fragmentSizeMillis, visitor);
        return Optional.ofNullable(visitor.getAudioDump());
    }

    public void shiftTo(long offsetMillis) {
        extract(offsetMillis, IDLE_VISITOR);
    }

    /**
     * The visitor runs before the buffer is shifted or cleared and before startTime changes, so it
     * sees the fragment's original samples and start time.
     */
    private void extract(long fragmentSizeMillis, BufferVisitor visitor) {
        if (log.debugEnabled()) {
            log.debug("\trequested shift with offset " + fragmentSizeMillis);
        }
        if (fragmentSizeMillis < 0) {
            throw new IllegalArgumentException("Attempted to shift backwards");
        } else if (fragmentSizeMillis == 0) {
            return;
        }
        long targetEndTime = startTime + fragmentSizeMillis;

        // When the request reaches or passes the data end, only the written data is handed out and
        // the buffer restarts at the requested end. For example, at 8000 Hz with startTime 1000
        // and dataEndTime 1500, extracting 600 ms yields 500 ms (4000 samples) and moves startTime
        // to 1600.
        if (targetEndTime >= this.dataEndTime) {
            long bufferDataLength = this.dataEndTime - this.startTime;
            visitor.visitBuffer(bufferDataLength);
            this.resetTo(targetEndTime);
            return;
        }

        int offsetSamples = AudioUtils.millisToSamples(fragmentSizeMillis, sampleRate);
        if (log.debugEnabled()) {
            log.debug(String.format("\tis to split at %d sample of total %d", offsetSamples, getBufferPosition(this.dataEndTime)));
        }

        visitor.visitBuffer(fragmentSizeMillis);

        // Move the remaining samples to the front and clear the freed tail
        int remainedLength = buffer.length - offsetSamples;
        System.arraycopy(buffer, offsetSamples, buffer, 0, remainedLength);
        Arrays.fill(buffer, remainedLength, buffer.length, 0);

        // With startTime 1000, dataEndTime 1500 and 200 ms requested at 8000 Hz, 1600 samples go
        // to the visitor and startTime becomes 1200, while dataEndTime stays 1500.
        this.startTime += fragmentSizeMillis;
        this.dataEndTime = Math.max(startTime, dataEndTime);
    }

    public boolean isPayloadReached() {
        return allowedPositionReached(dataEndTime);
    }

    public boolean allowedPositionReached(long targetTime) {
        return targetTime >= startTime + maxFragmentDurationMillis;
    }

    public int[] copySamples() {
        int samplesCount = getBufferPosition(dataEndTime) - getBufferPosition(this.startTime);
        int[] data = new int[samplesCount];
        System.arraycopy(buffer, 0, data, 0, samplesCount);
        return data;
    }

    private int getBufferPosition(long time) {
        long timeOffset = time - this.startTime;
        return AudioUtils.millisToSamples(timeOffset, sampleRate);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isEmpty() {
        return dataEndTime <= startTime;
    }

    @Override
    public int readSamples(int[] samples, int off, int len) {
        System.arraycopy(buffer, 0, samples, off, len);
        return len;
    }

    protected VoiceDecoder getDecoder(VoiceFormat format) {
        // One decoder per format name is created lazily and reused for all later chunks of that
        // format. Formats at another rate are wrapped in UpsamplingWrapper to reach the channel
        // rate.
        return decoders.computeIfAbsent(format.name(), formatName -> {
            VoiceDecoder decoder = VoiceCodecFactory.createDecoder(format);
            if (format.getSampleRate() != sampleRate) {
                decoder = new UpsamplingWrapper(decoder, format.getSampleRate(), sampleRate);
            }
            return decoder;
        });
    }

    private interface BufferVisitor {
        void visitBuffer(long offsetMillis);
    }

    private class AdaptiveVoiceChunkVisitor implements VoiceChunk.Visitor {
        private int[] samples;
        private VoiceDecoder decoder;
        private int position;
        private int samplesDecoded;

        void prepare(VoiceChunk chunk, int position) {
            this.decoder = getDecoder(chunk.getFormat());
            this.position = position;
            this.samplesDecoded = 0;
        }

        @Override
        public void visitVoice(byte[] data, int off, int len, long duration) {
            try {
                decoder.decode(data, off, len);
                int samplesDecoded = decoder.getDecodedSamplesNumber();
                // Scratch array reused across packets, grown to the larger of double its size or
                // the needed size when a packet decodes to more samples.
                if (samples == null) {
                    samples = new int[samplesDecoded];
                }
                if (samples.length < samplesDecoded) {
                    samples = new int[Math.max(samples.length * 2, samplesDecoded)];
                }
                decoder.getDecodedSamples(samples, 0);
                for (int i = 0; i < samplesDecoded; i++) {
                    // Samples before the buffer start are dropped but still counted as decoded.
                    if (position >= 0) {
                        buffer[position] += samples[i];
                    }
                    position++;
                }
                this.samplesDecoded += samplesDecoded;
            } catch (VoiceCodecException e) {
                log.error("Decoder error", e);
            }
        }

        /**
         * If the aggregator reports silence for a chunk, process throws.
         */
        @Override
        public void visitSilence(int duration) {
            throw new UnsupportedOperationException();
        }

        public int getSamplesDecoded() {
            return samplesDecoded;
        }
    }

    private class DumpingVisitor implements BufferVisitor {
        private AudioDump audioDump;

        @Override
        public void visitBuffer(long offsetMillis) {
            int shiftPosition = AudioUtils.millisToSamples(offsetMillis, sampleRate);
            int[] data = new int[shiftPosition];
            System.arraycopy(buffer, 0, data, 0, shiftPosition);
            audioDump = new AudioDump(startTime, offsetMillis, sampleRate, data);
        }

        public AudioDump getAudioDump() {
            return audioDump;
        }
    }
}
