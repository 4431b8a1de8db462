package com.fenvetro.media.data;

import com.fenvetro.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Associates a stream id with a display name and is encoded under the PRESENTER_NAME type id. The
 * body is a compact int id followed by a UTF string.
 */
public class VideoStreamNamePacket extends DataPacket {
    private final int streamId;
    private final String streamName;

    public VideoStreamNamePacket(int streamId, String streamName) {
        super(Type.PRESENTER_NAME);
        this.streamId = streamId;
        this.streamName = streamName;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getStreamName() {
        return streamName;
    }

    /**
     * The method reads compact integer from {@code in} stream,
     * follows it with UTF-string
     * and returns the new packet with this streamId and this streamName.
     * @param in the {@link DataInput} which is the source the integer id
     * @return new {@link VideoStreamNamePacket}
     * @throws IOException when the reading of the integer or the string errors
     */
    public static VideoStreamNamePacket read(DataInput in) throws IOException {
        int streamId = IOUtil.readCompactInt(in);
        // Read order must match write: the id first, then the name, or both fields are misread.
        String streamName = IOUtil.readUTFString(in);
        return new VideoStreamNamePacket(streamId, streamName);
    }

    /**
     * Overrides {@link DataPacket#write(DataOutput)}.
     * The method writes compact integer into {@code out} of this streamId
     * and after that writes UTF string {@code out} of this streamName.
     * @param out the {@link DataOutput} to which the data are written
     * @throws IOException when writing of the integer or the string errors
     */
    @Override
    public void write(DataOutput out) throws IOException {
        IOUtil.writeCompactInt(out, streamId);
        // Written after the id to mirror the order that read expects.
        IOUtil.writeUTFString(out, streamName);
    }
}
