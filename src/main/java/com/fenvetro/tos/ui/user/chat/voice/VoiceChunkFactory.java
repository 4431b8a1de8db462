package com.fenvetro.tos.ui.user.chat.voice;

import com.fenvetro.io.IOUtil;
import com.fenvetro.logging.Logging;
import com.fenvetro.media.voice.VoiceChunk;
import com.fenvetro.media.voice.VoiceFormat;
import com.fenvetro.media.voice.codec.VoiceCodecException;
import com.fenvetro.media.voice.codec.VoiceCodecFactory;
import com.fenvetro.media.voice.codec.VoiceEncoder;
import com.fenvetro.qd.util.ByteArrayDataOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;

/**
 * A factory class for voice chunks. It encodes raw PCM data into chunks of arbitrary length.
 * Ordering of time stamps of produced voice chunks is guaranteed. This factory doesn't guarantee
 * the ordering of generated audio samples.
 */
public class VoiceChunkFactory {
    @NonNls
    private static final Logging log = Logging.getLogging(VoiceChunkFactory.class);

    private static final long ASYNC_THRESHOLD = 1000; // in ms

    private final VoiceFormat format;
    private final VoiceEncoder encoder;

    private final List<VoiceChunk> chunks = new ArrayList<VoiceChunk>();
    private final VoiceChunk.Aggregator aggregator = new VoiceChunk.Aggregator();

    private byte[] buffer = new byte[0];

    private long startTime;
    private long samplesRecorded;
    private long statsDuration;
    private int statsSize;

    private static final long STATS_TIMEOUT = 20000L;
    private ByteArrayDataOutput out = new ByteArrayDataOutput();

    public VoiceChunkFactory(VoiceFormat format) {
        this.format = format;
        encoder = VoiceCodecFactory.createEncoder(format);
    }

    /**
     * A kind of heart-beat method. Should be called regularly with server time.
     * Server time might be asynchronous to time stored in samples.
     * But this deviation mustn't exceed {@link #ASYNC_THRESHOLD} ms
     * if server time was never set getVoiceChunk will not operate
     *
     * @param time server time in ms, 0 if currently time fetch from server is failed or not executed
     */
    public void setTime(long time) {
        // Expected time of the next sample, derived from samples encoded so far; e.g. 16000
        // samples at 8000 Hz add 2000 ms to startTime.
        long recordingTime = startTime + (samplesRecorded * 1000) / format.getSampleRate();
        long timeDelta = Math.abs(recordingTime - time);
        if (time != 0) //if the server's time is 0 something is going wrong and we mustn't make this change
            if (startTime == 0 || timeDelta > ASYNC_THRESHOLD) {
                if (log.debugEnabled() && startTime != 0) {
                    log.debug("Time shifted: " + (time - recordingTime));
                }
                startTime = time;
                samplesRecorded = 0;
            }
    }

    /**
     * Extracts voice chunk from PCM sound.
     * Also performs streaming chunk aggregation
     *
     * @param samples source PCM audio
     * @param off     offset of first sample to read
     * @param len     number of samples to read
     * @param user_id user id for voice chunk
     * @param chat_id chat id for voice chunk
     * @return the first aggregated chunk, or null if none was produced
     */

    public VoiceChunk getVoiceChunk(int[] samples, int off, int len, int user_id, int chat_id) {
        // Zero means setTime never received a valid server time, so no timestamps can be produced
        // yet.
        if (startTime == 0) {
            log.warn("Server time not available");
            return null;
        }
        // The list is reused across calls.
        chunks.clear();
        /*
         * Split PCM stream into chunks of length, acceptable by encoder
         */
        for (int i = off; i < off + len; i += encoder.getFrameSize()) {
            try {
                List<VoiceChunk> atomicChunks = createAtomicChunks(samples, i, user_id, chat_id);
                chunks.addAll(atomicChunks);
            } catch (VoiceCodecException e) {
                // A failing frame is logged and skipped; the remaining frames are still encoded.
                log.error("Codec error", e);
            }
        }
        /*
         * Stream mode chunk aggregation
         */
        List<VoiceChunk> aggregated = aggregator.aggregateVoice(chunks);
        // Only the first aggregated chunk is returned.
        return aggregated.isEmpty() ? null : aggregated.get(0);
    }

    private List<VoiceChunk> createAtomicChunks(int[] samples, int off, int user_id, int chat_id) throws VoiceCodecException {
        List<VoiceChunk> chunks = new ArrayList<VoiceChunk>();
        try {
            encoder.encode(samples, off, encoder.getFrameSize());
        } catch (VoiceCodecException e) {
            log.error(e.getMessage(), e);
            return chunks;
        }
        int encodedSize = encoder.getEncodedDataByteSize();
        // One encoded frame may yield zero or several packets; drain them all until the encoder
        // reports zero bytes.
        while (encodedSize != 0) {
            if (buffer.length < encodedSize) {
                // The buffer only grows, at least doubling, and is reused across calls.
                buffer = new byte[Math.max(2 * buffer.length, encodedSize)];
            }
            encoder.getEncodedData(buffer, 0);
            try {
                long chunkTime = startTime + (samplesRecorded * 1000) / format.getSampleRate();
                samplesRecorded += encoder.getEncodedDurationInSamples();
                // Duration is the difference of two rounded millisecond times, so rounding never
                // accumulates across chunks: at 8000 Hz, 160 samples give 20 ms.
                long chunkDuration = (startTime + (samplesRecorded * 1000) / format.getSampleRate()) - chunkTime;

                // header: chunk count, plus size and duration for variable bitrate formats
                out.clear();
                // Each packet holds exactly one chunk.
                IOUtil.writeCompactInt(out, 1 << 0); // numChunks
                // Variable bitrate chunks also carry their byte size and duration; fixed rate ones
                // carry only the count.
                if (format.isVbr()) {
                    IOUtil.writeCompactInt(out, 1); //chunk number
                    IOUtil.writeCompactInt(out, encodedSize);
                    IOUtil.writeCompactLong(out, chunkDuration);
                }

                addToStats(chunkDuration, encodedSize);

                out.write(buffer, 0, encodedSize);
                // Copy out, because out is cleared and reused for the next packet.
                byte[] data = new byte[out.getPosition()];
                System.arraycopy(out.getBuffer(), 0, data, 0, out.getPosition());
                chunks.add(new VoiceChunk(data, format, chunkTime, chunkDuration, user_id, chat_id));
            } catch (IOException e) {
                // Writing to an in-memory output is not expected to throw.
                throw new RuntimeException("Unexpected", e);
            }
            encodedSize = encoder.getEncodedDataByteSize();
        }
        return chunks;
    }

    private void addToStats(long chunkDuration, int encodedSize) {
        statsDuration += chunkDuration;
        statsSize += encodedSize;
        if (statsDuration >= STATS_TIMEOUT) {
            log.info("Current audio stream bitrate is " + (int) ((8.0 * statsSize) / statsDuration * 1000) + " Kbps");
            // Counters restart after each report, so one line is logged per 20 s of audio.
            statsDuration = 0;
            statsSize = 0;
        }
    }

    public int getEncoderFrameSize() {
        return encoder.getFrameSize();
    }
}
