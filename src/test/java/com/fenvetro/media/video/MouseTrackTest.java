/*
 * Checks VideoMouseCodec and MouseEventsProcessor. The codec writes its event list with times
 * relative to its position, and readFrom rebases them on the position it is given; a bad magic or
 * version raises VideoCodecException. The processor queues the events of a packet interval, adds
 * interpolated points between moving events that are close in time, and skips events outside the
 * interval.
 */
package com.fenvetro.media.video;

import com.fenvetro.media.video.codec.VideoCodecException;
import com.fenvetro.media.video.codec.VideoMouseCodec;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MouseTrackTest {

    @Test
    public void eventsRoundTripRelativeToThePosition() throws Exception {
        VideoMouseCodec codec = new VideoMouseCodec();
        codec.setPosition(10_000);
        // The events fall 20 ms and 950 ms after position 10_000, so when read at 50_000 they
        // become 50020 and 50950. MOUSE1_PRESSED shows as 256 in the expected text.
        codec.getList().add(new MouseEvent(5, 7, MouseEvent.MOUSE1_PRESSED, 10_020));
        codec.getList().add(new MouseEvent(-3, 400, 0, 10_950));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        codec.writeTo(new DataOutputStream(bytes));

        List<MouseEvent> read = new ArrayList<>();
        VideoMouseCodec.readFrom(in(bytes.toByteArray()), read, 50_000); // placed at another position
        assertEquals("[5,7,256@50020, -3,400,0@50950]", describe(read));

        byte[] badMagic = bytes.toByteArray();
        // Flipping one bit of the first byte spoils the magic; the test treats byte 4 as the
        // version and sets it to 1.
        badMagic[0] ^= 1;
        byte[] badVersion = bytes.toByteArray();
        badVersion[4] = 1;
        for (byte[] broken : new byte[][] {badMagic, badVersion}) {
            try {
                VideoMouseCodec.readFrom(in(broken), read, 0);
                fail();
            } catch (VideoCodecException expected) {
            }
        }
    }

    @Test
    public void gapsAreFilledWithInterpolatedEvents() {
        MouseEventsProcessor processor = new MouseEventsProcessor();
        // From (0,0)@1000 to (100,50)@1100 the expected fill takes steps of a third, truncated:
        // 100/3 = 33, 50/3 = 16 and 100 ms / 3 = 33. That gives (33,16)@1033 and (66,32)@1066,
        // both carrying the first event's flags.
        processor.enqueue(List.of(new MouseEvent(0, 0, 1, 1000), new MouseEvent(100, 50, 2, 1100)), 1000, 1100);
        // the next batch goes on from the last event; a still mouse and a long gap are not filled
        processor.enqueue(List.of(new MouseEvent(100, 50, 2, 1200), new MouseEvent(0, 0, 2, 9000)), 1200, 9000);
        assertEquals("[0,0,1@1000, 33,16,1@1033, 66,32,1@1066, 100,50,2@1100, 100,50,2@1200, 0,0,2@9000]",
                describe(new ArrayList<>(processor.getEventQueue())));
        processor.clear();
        // events outside the packet's interval are skipped
        processor.enqueue(List.of(new MouseEvent(1, 1, 0, 9000), new MouseEvent(9, 9, 0, 9100),
                new MouseEvent(5, 5, 0, 9300)), 9100, 9200);
        assertEquals("[9,9,0@9100]", describe(new ArrayList<>(processor.getEventQueue())));
    }

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Formats each event as x,y,flags@pos, so a whole list compares as one string.
     */
    private static String describe(List<MouseEvent> events) {
        List<String> described = new ArrayList<>();
        for (MouseEvent e : events)
            described.add(e.getX() + "," + e.getY() + "," + e.getFlags() + "@" + e.getPos());
        return described.toString();
    }
}
