/*
 * Checks that ClosedCaptions and ScreenShowFrame survive a toByteArray and fromByteArray round
 * trip, including non-ASCII caption text and a frame whose mouse data was removed. Also checks
 * that fromByteArray throws IllegalArgumentException for a changed version byte or an oversized
 * image length.
 */
package com.fenvetro.tos.data;

import com.fenvetro.tos.s2t.data.ClosedCaptions;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FrameAndCaptionBytesTest {

    @Test
    public void captionsAndFramesRoundTrip() {
        ClosedCaptions captions = ClosedCaptions.fromByteArray(new ClosedCaptions(1_700_000_000_000L, 1500, "héllo", 2, 9).toByteArray());
        assertEquals("héllo", captions.getText());
        assertEquals(1_700_000_000_000L, captions.getTime());
        assertEquals(1500, captions.getDuration());
        assertEquals(2, captions.getUserId());
        assertEquals(9, captions.getChatId());

        // A negative coordinate and a button word that ORs MOUSE1_PRESSED with 1 check that signed
        // values and flag bits both come back unchanged.
        short[] mouse = {10, -20, ScreenShowFrame.MOUSE1_PRESSED | 1};
        ScreenShowFrame frame = new ScreenShowFrame(2, 9, 5000, 1000, new byte[] {1, 2, 3}, mouse);
        ScreenShowFrame back = ScreenShowFrame.fromByteArray(frame.toByteArray());
        assertEquals(frame, back);
        // The image and mouse arrays are also compared element by element, apart from the frame
        // equality check.
        assertArrayEquals(frame.getImageData(), back.getImageData());
        assertArrayEquals(mouse, back.getMouseData());

        // The stripped frame is re-serialized so that an empty mouse array is shown to round-trip
        // as length zero.
        ScreenShowFrame withoutMouse = ScreenShowFrame.fromByteArray(ScreenShowFrame.removeMouseData(frame).toByteArray());
        assertEquals(0, withoutMouse.getMouseData().length);
        assertArrayEquals(frame.getImageData(), withoutMouse.getImageData());
    }

    @Test
    public void badVersionsAndSizesAreRejected() {
        byte[] bytes = new ScreenShowFrame(2, 9, 5000, 1000, new byte[] {1, 2, 3}, new short[0]).toByteArray();
        byte[] badVersion = bytes.clone();
        badVersion[0] = 2;
        byte[] tooLarge = bytes.clone();
        // Setting this byte to 100 declares far more image bytes than the three present.
        tooLarge[7] = 100; // the image size, after version, user, chat, time and duration (2 bytes each)
        // Each corrupted copy must throw, and fail() is reached only if parsing succeeds.
        for (byte[] broken : new byte[][] {badVersion, tooLarge}) {
            try {
                ScreenShowFrame.fromByteArray(broken);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
