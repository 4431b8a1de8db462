package com.fenvetro.media.data;

import com.fenvetro.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This packet is sent when one of the videos in a session stops being broadcasted.
 */
public class VideoStoppedPacket extends DataPacket {
    /**
     * Id of the stream that stopped, sent as a single compact int after the type id.
     */
    private final int streamId;

    public VideoStoppedPacket(int streamId) {
        super(Type.VIDEO_STOPPED);
        this.streamId = streamId;
    }

    public int getStreamId() {
        return streamId;
    }

    /**
     * The method reads compact integer from {@code in}
     * and returns the new packet with this streamId.
     * @param in the {@link DataInput} which is the source the integer id
     * @return new {@link VideoStoppedPacket}
     * @throws IOException when the reading of the integer errors
     */
    public static VideoStoppedPacket read(DataInput in) throws IOException {
        // Must read exactly what write emits; any extra or missing field shifts the rest of the
        // body.
        int streamId = IOUtil.readCompactInt(in);
        return new VideoStoppedPacket(streamId);
    }

    /**
     * Overrides {@link DataPacket#write(DataOutput)}.
     * The method writes compact integer into {@code out} of this streamId.
     * @param out the {@link DataOutput} to which the data are written
     * @throws IOException when writing of the integer errors
     */
    @Override
    public void write(DataOutput out) throws IOException {
        IOUtil.writeCompactInt(out, streamId);
    }
}
