package com.fenvetro.media.data;

import com.fenvetro.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The packet signifies a request from client to open video at the specified streamId
 */
public class VideoSwitchRequestedPacket extends DataPacket {
    /**
     * Id of the stream the client asks to open, sent as a single compact int after the type id.
     */
    private final int newStreamId;

    public VideoSwitchRequestedPacket(int streamId) {
        super(Type.VIDEO_SWITCH_REQUESTED);
        this.newStreamId = streamId;
    }

    /**
     * The method reads compact integer from {@code in}
     * and returns the new packet with this streamId.
     * @param in the {@link DataInput} which is the source the integer id
     * @return new {@link VideoSwitchRequestedPacket}
     * @throws IOException when the reading of the integer errors
     */
    public static VideoSwitchRequestedPacket read(DataInput in) throws IOException {
        // Must mirror write in order and encoding, otherwise parse misreads the body.
        int streamId = IOUtil.readCompactInt(in);
        return new VideoSwitchRequestedPacket(streamId);
    }

    public int getNewStreamId() {
        return newStreamId;
    }

    /**
     * Overrides {@link DataPacket#write(DataOutput)}.
     * The method writes compact integer into {@code out} of this streamId.
     * @param out the {@link DataOutput} to which the data are written
     * @throws IOException when writing of the integer errors
     */
    @Override
    public void write(DataOutput out) throws IOException {
        IOUtil.writeCompactInt(out, newStreamId);
    }
}
