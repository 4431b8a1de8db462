/*
 * Round-trips each data packet type through toByteArray and DataPacket.parse, casting the result
 * to the expected subclass and comparing its fields. A byte array with an unrecognised type parses
 * to null instead of throwing.
 */
package com.fenvetro.media.data;

import com.fenvetro.media.playback.model.MediaPacketType;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DataPacketTest {

    @Test
    public void everyTypeRoundTrips() throws Exception {
        VideoStreamNamePacket name = (VideoStreamNamePacket) DataPacket.parse(new VideoStreamNamePacket(3, "Zoë").toByteArray());
        assertEquals(3, name.getStreamId());
        assertEquals("Zoë", name.getStreamName());
        assertEquals(4, ((VideoStoppedPacket) DataPacket.parse(new VideoStoppedPacket(4).toByteArray())).getStreamId());
        assertEquals(5, ((VideoSwitchRequestedPacket) DataPacket.parse(new VideoSwitchRequestedPacket(5).toByteArray())).getNewStreamId());
        // The list goes through encodeStreamTypes, and the decoded list must equal it in the same
        // order.
        List<MediaPacketType> types = List.of(MediaPacketType.VIDEO, MediaPacketType.CLOSED_CAPTIONS);
        StreamTypesChangedPacket changed = (StreamTypesChangedPacket) DataPacket.parse(
                new StreamTypesChangedPacket(StreamTypesChangedPacket.encodeStreamTypes(types)).toByteArray());
        assertEquals(types, changed.getStreamTypes());
    }

    @Test
    public void anUnknownTypeParsesToNull() throws Exception {
        // The test expects a leading byte of 11 to match no packet type.
        assertNull(DataPacket.parse(new byte[] {11, 0}));
    }
}
