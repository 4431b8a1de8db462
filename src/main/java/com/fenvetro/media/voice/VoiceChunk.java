/*
 * Holds one encoded voice fragment sent from a user to a chat, with its encoding format and a
 * captioned flag, and converts it to and from a compact byte form. The nested Aggregator reads the
 * frame layout inside the payload. That layout is a frame count, then for VBR formats a version
 * number and a size and duration header per frame, and for other formats frames of equal size. It
 * merges runs of consecutive chunks into longer ones and hands single frames to a Visitor.
 * toByteArray, fromByteArray and readParams all rely on the same field order.
 */
package com.fenvetro.media.voice;

import com.fenvetro.io.ByteArrayInput;
import com.fenvetro.io.ByteArrayOutput;
import com.fenvetro.logging.Logging;
import com.fenvetro.qd.util.ByteArrayDataInput;
import com.fenvetro.qd.util.CompactInt;
import com.fenvetro.tos.s2t.data.MediaData;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VoiceChunk extends MediaData implements Serializable {

    // ========== Fields ==========

    private static final Logging log = Logging.getLogging(VoiceChunk.class);
    private static final long serialVersionUID = -8765135468768768387L;

    public static final int CHUNK_LENGTH = 100;
    public static final int BUFFER_LENGTH = 10000;
    public static final int HISTORY_DELAY = 15000;
    /**
     * Upper bound on the span from the first chunk's start to the last chunk's end inside one
     * aggregated chunk, in the same units as chunk time and duration.
     */
    public static final int MAX_AGGREGATED_VOICE_CHUNK_DURATION = 300_000;

    /**
     * Written after the frame count in every VBR payload built by aggregate; unpackVbr rejects any
     * payload that carries another value.
     */
    public static final int VBR_VERSION = 1;

    /**
     * Encoded payload; when read by Aggregator it starts with a compact frame count followed by
     * the frames.
     */
    private final byte[] data; // in format
    private final VoiceFormat format;
    private final boolean captioned;

    // ========== Constructors ==========

    public VoiceChunk(byte[] data, VoiceFormat format, long time, long duration, int userId, int chatId) {
        this(data, format, time, duration, userId, chatId, false);
    }

    /**
     * Only toCaptioned, fromByteArray and aggregate reach this constructor, so the public
     * constructor always creates uncaptioned chunks.
     */
    private VoiceChunk(byte[] data, VoiceFormat format, long time, long duration, int userId, int chatId, boolean captioned) {
        super(time, duration, userId, chatId);
        this.data = data;
        this.format = format;
        this.captioned = captioned;
    }

    // ========== Factory methods ==========

    public static VoiceChunk toCaptioned(VoiceChunk vc) {
        // The copy holds the same data array as the source, not a clone, so a change to one
        // payload shows in the other.
        return new VoiceChunk(vc.getData(), vc.getFormat(), vc.getTime(), vc.getDuration(), vc.getUserId(),
            vc.getChatId(), true);
    }

    // ========== Instance methods ==========

    public byte[] getData() {
        return data;
    }

    public VoiceFormat getFormat() {
        return format;
    }

    public boolean isCaptioned() {
        return captioned;
    }

    public String toString() {
        return time + ", duration: " + duration + "; from u#" + userId + " to c#" + chatId + " format: " + format +
            (captioned ? " captioned" : "") + "; data: " + Arrays.toString(data) + " bytes";
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof VoiceChunk))
            return false;

        if (!super.equals(o))
            return false;

        VoiceChunk that = (VoiceChunk) o;

        // Payloads compare by content, so chunks with equal bytes in different arrays are equal;
        // hashCode uses Arrays.hashCode to stay consistent with this.
        return captioned == that.captioned
            && Arrays.equals(data, that.data)
            && Objects.equals(format, that.format);
    }

    public int hashCode() {
        return Objects.hash(super.hashCode(), Arrays.hashCode(data), format, captioned);
    }

    /**
     * Field order here is user id, chat id, format ordinal, time, duration, captioned flag,
     * payload length and payload. fromByteArray reads the same order and readParams reads the
     * first four fields, so any change must be made in all three.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutput out = new ByteArrayOutput();
            CompactInt.writeInt(out, userId);
            CompactInt.writeInt(out, chatId);
            CompactInt.writeInt(out, format.ordinal());
            CompactInt.writeLong(out, time);
            CompactInt.writeLong(out, duration);
            out.writeBoolean(captioned);
            CompactInt.writeInt(out, data.length);
            out.write(data);
            return out.toByteArray();
        } catch (IOException e) {
            throw new InternalError(e.getMessage());
        }
    }

    public static VoiceChunk fromByteArray(byte[] bytes) {
        try {
            ByteArrayInput in = new ByteArrayInput(bytes);
            int userId = CompactInt.readInt(in);
            int chatId = CompactInt.readInt(in);
            VoiceFormat format = VoiceFormat.findByOrdinal(CompactInt.readInt(in));
            long time = CompactInt.readLong(in);
            long duration = CompactInt.readLong(in);
            boolean captioned = in.readBoolean();
            int length = CompactInt.readInt(in);
            // Rejects a negative length, or one larger than the bytes left after the header,
            // before allocating; e.g. a 40-byte input whose header ends at position 12 accepts at
            // most 28.
            if (length < 0 || length > bytes.length - in.getPosition())
                throw new IOException("Invalid voice data length " + length);
            byte[] data = new byte[length];
            in.readFully(data);
            return new VoiceChunk(data, format, time, duration, userId, chatId, captioned);
        } catch (IOException e) {
            throw new InternalError(e.getMessage());
        }
    }


    // ========== Auxiliary classes ==========

    public static class ChunkParam {
        public int user_id;
        public long time;
    }

    /**
     * Reads only the leading user id and time of a serialized chunk into a reusable ChunkParam,
     * stepping over chat id and format, and leaves the stream just after the time field.
     */
    public static void readParams(ByteArrayDataInput in, ChunkParam chunkParam) {
        try {
            chunkParam.user_id = CompactInt.readInt(in);
            CompactInt.readInt(in); // chat id, skipped
            CompactInt.readInt(in); // format, skipped
            chunkParam.time = CompactInt.readLong(in);
        } catch (IOException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Receives frames one at a time; offset and count locate a frame inside the chunk's own
     * payload array rather than a copy. The aggregation visitors throw if visitSilence is called.
     */
    public interface Visitor {
        void visitVoice(byte[] bytes, int offset, int count, long duration);
        void visitSilence(int samples);
    }

    /**
     * Keeps one reusable input buffer and one output buffer as fields that all its methods share,
     * so an instance must not be used by two threads at once or re-entered from inside a visitor.
     */
    public static class Aggregator {

        private final ByteArrayInput bai = new ByteArrayInput();
        private final ByteArrayOutput bao = new ByteArrayOutput();

        public void unpackVoice(VoiceChunk chunk, Visitor visitor) {
            // GSM payloads are skipped without any visitor call.
            if (chunk.getFormat() == VoiceFormat.GSM_8K)
                return;
            if (!chunk.getFormat().isVbr()) {
                unpackCbr(chunk, visitor);
            } else {
                unpackVbr(chunk, visitor);
            }
        }

        private void unpackCbr(VoiceChunk chunk, Visitor visitor) {
            try {
                bai.setBuffer(chunk.getData());
                int frames = bai.readCompactInt();
                // A count of zero or less, or more frames than payload bytes remain, is logged and
                // the chunk is dropped without visiting anything.
                if (frames <= 0 || frames > chunk.getData().length - bai.getPosition()) {
                    log.error("Broken VoiceChunk");
                    return;
                }
                // Frames are taken to be equal in size and duration. With 60 payload bytes after
                // the count, 3 frames and a duration of 300, each visit gets 20 bytes and duration
                // 100; bytes left over from the integer division are not visited.
                int frameSize = (chunk.getData().length - bai.getPosition()) / frames;
                int pos = bai.getPosition();
                long duration = chunk.getDuration() / frames;
                for (int i = 0; i < frames; i++, pos += frameSize) {
                    visitor.visitVoice(chunk.getData(), pos, frameSize, duration);
                }
            } catch (IOException e) {
                throw new InternalError(e.getMessage());
            } finally {
                bai.setBuffer(null);
            }
        }

        private void unpackVbr(VoiceChunk chunk, Visitor visitor) {
            try {
                bai.setBuffer(chunk.getData());
                int frames = bai.readCompactInt();
                // After the count, a VBR payload carries a version, then for each frame its size,
                // its duration and its bytes.
                int version = bai.readCompactInt();
                if (version != VBR_VERSION) {
                    log.error("Broken chunk or not supported VBR aggregation version " + version);
                    return;
                }
                for (int i = 0; i < frames; i++) {
                    int frameSize = bai.readCompactInt();
                    long duration = bai.readCompactLong();

                    int pos = bai.getPosition();
                    // A frame size that runs past the end of the payload stops the walk; frames
                    // already visited stay delivered.
                    if (bai.skipBytes(frameSize) != frameSize) {
                        log.error("Broken VoiceChunk");
                        return;
                    }
                    visitor.visitVoice(chunk.getData(), pos, frameSize, duration);
                }
            } catch (IOException e) {
                throw new RuntimeException("Unexpected", e);
            } finally {
                bai.setBuffer(null);
            }
        }

        /**
         * Groups consecutive chunks in list order and merges each group with aggregate; a
         * one-chunk list is returned as it is, without re-encoding.
         */
        public List<VoiceChunk> aggregateVoice(List<VoiceChunk> chunks) {
            if (chunks.isEmpty())
                return Collections.emptyList();
            if (chunks.size() == 1)
                return Collections.singletonList(chunks.get(0));
            List<VoiceChunk> aggregatedChunks = new ArrayList<>();
            VoiceFormat format = null;
            long startTime = chunks.get(0).getTime();
            long endTime = 0;
            int ptr = 0;
            int i = 0;
            for (; i < chunks.size(); i++) {
                VoiceChunk chunk = chunks.get(i);
                // A new group starts when the format changes, when the next chunk begins after the
                // previous one ends, or when it would end past startTime plus the maximum span.
                // For example, chunks spanning 0-100, 100-200 and 250-350 give two groups, because
                // 250 comes after 200.
                if (format != null && (format != chunk.getFormat() || endTime < chunk.getTime() || (startTime + MAX_AGGREGATED_VOICE_CHUNK_DURATION) < chunk.getEndTime())) {
                    aggregatedChunks.add(aggregate(chunks.subList(ptr, i), format.isVbr()));
                    ptr = i;
                    startTime = chunk.getTime();
                }
                format = chunk.getFormat();
                endTime = chunk.getEndTime();
            }
            if (format != null) {
                aggregatedChunks.add(aggregate(chunks.subList(ptr, i), format.isVbr()));
            }
            return aggregatedChunks;
        }

        /**
         * Builds one payload from all frames in the group. It takes the first chunk's format,
         * time, user, chat and captioned flag, and sums the group's durations.
         */
        private VoiceChunk aggregate(List<VoiceChunk> chunks, boolean isVbr) {
            try {
                VoiceChunk first = chunks.get(0);
                bao.clear();

                // All frame counts are read before any frame is copied, because the combined count
                // must lead the new payload and the count reads and unpack calls share the same
                // input buffer.
                int num = 0;
                for (VoiceChunk chunk : chunks) {
                    num += getFramesNumber(chunk.getData());
                }
                bao.writeCompactInt(num);
                if (isVbr) {
                    bao.writeCompactInt(VBR_VERSION);
                }

                long duration = 0;
                for (VoiceChunk chunk : chunks) {
                    if (isVbr) {
                        // Each frame is copied with its own size and duration header, so frames of
                        // different lengths keep their boundaries.
                        unpackVbr(chunk, new VoiceChunk.Visitor() {
                            public void visitVoice(byte[] data, int off, int len, long duration) {
                                try {
                                    bao.writeCompactInt(len);
                                    bao.writeCompactLong(duration);
                                    bao.write(data, off, len);
                                } catch (IOException e) {
                                    throw new RuntimeException("Unexpected", e);
                                }
                            }

                            public void visitSilence(int samples) {
                                throw new RuntimeException("Unexpected");
                            }
                        });
                    } else {
                        // For CBR only raw frame bytes are appended, so a later unpackCbr divides
                        // the whole merged body evenly by the total count. This matches the source
                        // frames only when every chunk in the group used the same frame size.
                        unpackCbr(chunk, new VoiceChunk.Visitor() {
                            public void visitVoice(byte[] data, int off, int len, long duration) {
                                try {
                                    bao.write(data, off, len);
                                } catch (IOException e) {
                                    throw new RuntimeException("Unexpected", e);
                                }
                            }

                            public void visitSilence(int samples) {
                                throw new RuntimeException("Unexpected");
                            }
                        });
                    }
                    duration += chunk.getDuration();
                }
                // Copies out only the written part of the output buffer, since that buffer is
                // cleared and reused on the next aggregate call.
                byte[] data = new byte[bao.getPosition()];
                System.arraycopy(bao.getBuffer(), 0, data, 0, bao.getPosition());
                return new VoiceChunk(data, first.getFormat(), first.getTime(), duration, first.getUserId(),
                    first.getChatId(), first.isCaptioned());
            } catch (IOException e) {
                throw new InternalError(e.getMessage());
            }
        }

        /**
         * Reads just the leading compact frame count, which begins both CBR and VBR payloads.
         */
        private int getFramesNumber(byte[] data) {
            try {
                bai.setBuffer(data);
                return bai.readCompactInt();
            } catch (IOException e) {
                throw new InternalError(e.getMessage()); // should never happen
            } finally {
                bai.setBuffer(null);
            }
        }
    }
}
