package com.fenvetro.media.data;

import com.fenvetro.io.IOUtil;
import com.fenvetro.media.playback.model.MediaPacketType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.stream.Collectors;

/**
 * A packet with the instructions about which types of data below to visualise
 */
public class StreamTypesChangedPacket extends DataPacket {
    /**
     * Bit mask in which bit n set means the MediaPacketType whose getId() is n is present.
     */
    private final int streamTypes;

    public StreamTypesChangedPacket(int streamTypes) {
        super(Type.STREAM_TYPES_CHANGED);
        this.streamTypes = streamTypes;
    }

    /**
     * Decodes the mask in enum declaration order. Set bits with no matching type are ignored, and
     * a zero mask gives an empty list.
     */
    public Collection<MediaPacketType> getStreamTypes() {
        return EnumSet.allOf(MediaPacketType.class).stream()
            .filter(type -> isBitSet(streamTypes, type.getId()))
            .collect(Collectors.toList());
    }

    /**
     * The method reads compact integer from {@code in}
     * and returns the new packet with this streamTypes.
     * @param in the {@link DataInput} which is the source the integer id
     * @return new {@link StreamTypesChangedPacket}
     * @throws IOException when the reading of the integer errors
     */
    public static StreamTypesChangedPacket read(DataInput in) throws IOException {
        int streamTypes = IOUtil.readCompactInt(in);
        return new StreamTypesChangedPacket(streamTypes);
    }

    /**
     * For example, types with ids 0 and 2 encode as 1 | 4 = 5, and duplicates change nothing. Ids
     * must be 0 to 31: an int shift uses only the low five bits, so id 32 would collide with id 0.
     */
    public static int encodeStreamTypes(Collection<MediaPacketType> types) {
        int result = 0;
        for (MediaPacketType type : types) {
            result |= 1 << type.getId();
        }
        return result;
    }

    /**
     * Overrides {@link DataPacket#write(DataOutput)}.
     * The method writes compact integer into {@code out} of this streamTypes.
     * @param out the {@link DataOutput} to which the data are written
     * @throws IOException when writing of the integer errors
     */
    @Override
    public void write(DataOutput out) throws IOException {
        IOUtil.writeCompactInt(out, streamTypes);
    }

    /**
     * Checks is bit set
     * @param streamTypes source integer
     * @param n checked bit number
     * @return is bit set
     */
    private static boolean isBitSet(int streamTypes, int n) {
        int pow = 1 << n;
        return (streamTypes & pow) == pow;
    }
}
