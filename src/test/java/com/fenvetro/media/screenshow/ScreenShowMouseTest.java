/*
 * Paints ScreenShowMouse and ScreenShowMouseClick into transparent ARGB images and checks single
 * pixels. The flags combine a java.awt.Cursor type with button bits. The tests expect the image
 * matching the type to be drawn, red button marks near the hot spot, scale to enlarge the drawing,
 * and an unknown type to fall back to the default arrow with hot spot (0,0). Placement by hot spot
 * is read back through getLocation.
 */
package com.fenvetro.media.screenshow;

import com.fenvetro.gui.cursor.CursorInfo;
import org.junit.Test;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.BufferedImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScreenShowMouseTest {

    /**
     * Opaque red as an ARGB int; the button marks are expected in this colour.
     */
    private static final int RED = 0xffff0000;

    @Test
    public void paintsTheCursorOfTheIdAndThePressedButton() {
        ScreenShowMouse pressed = new ScreenShowMouse();
        pressed.setFlags(Cursor.HAND_CURSOR | ScreenShowMouse.MOUSE1_PRESSED);
        BufferedImage image = paint(pressed);
        int hand = CursorInfo.HAND.getImage().getRGB(0, 0);
        assertEquals(hand, image.getRGB(2, 2));
        // the button marks sit at the hot spot, at most 8 pixels in: (5, 0) for the hand
        assertEquals(RED, image.getRGB(5, 0));
        assertEquals(RED, image.getRGB(20, 15));
        // (21,16) lies just past the mark that ends at (20,15), so it must still be fully
        // transparent.
        assertEquals(0, image.getRGB(21, 16));

        ScreenShowMouse released = new ScreenShowMouse();
        released.setFlags(Cursor.CROSSHAIR_CURSOR);
        // At scale 2 the test expects the crosshair's top-left colour at (31,31) and transparency
        // at (33,33).
        released.setScale(2);
        image = paint(released);
        assertEquals(CursorInfo.CROSSHAIR.getImage().getRGB(0, 0), image.getRGB(31, 31));
        assertEquals(0, image.getRGB(33, 33));
        released.setHotSpotLocation(100, 50);
        // A hot spot at (100,50) gives a location of (84,34), so at this scale the component sits
        // 16 pixels left of and 16 pixels above its hot spot.
        assertEquals(new Point(84, 34), released.getLocation());

        ScreenShowMouse unknown = new ScreenShowMouse();
        // 99 matches none of the predefined Cursor type constants.
        unknown.setFlags(99);
        assertEquals("the default arrow", CursorInfo.DEFAULT.getImage().getRGB(0, 0), paint(unknown).getRGB(0, 0));
        assertEquals(new Point(0, 0), unknown.getHotSpot());
    }

    @Test
    public void aClickEffectIsDrawnForHalfASecond() throws Exception {
        ScreenShowMouseClick click = new ScreenShowMouseClick();
        click.setSize(25, 25);
        // The click effect follows the time since construction, so this sleep lands the paint
        // partway through its half second.
        Thread.sleep(250); // a ring of about 12 pixels in mid grey
        BufferedImage image = new BufferedImage(25, 25, BufferedImage.TYPE_INT_ARGB);
        click.paint(image.getGraphics());
        int drawn = 0;
        for (int x = 0; x < 25; x++)
            for (int y = 0; y < 25; y++)
                if (image.getRGB(x, y) != 0)
                    drawn++;
        // More than 10 non-transparent pixels out of 625 shows that the ring was drawn.
        assertTrue(drawn > 10);
    }

    private static BufferedImage paint(ScreenShowMouse mouse) {
        // A new ARGB image is fully transparent, so a pixel value of 0 means nothing was painted
        // there.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        mouse.paint(image.getGraphics());
        return image;
    }
}
