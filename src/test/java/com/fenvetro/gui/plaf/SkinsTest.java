/*
 * Checks two custom Swing UI delegates by painting components into offscreen images and testing
 * pixel colours. The slider test builds a SpriteSliderUI from solid-colour images, so the track
 * and each thumb state can be found by colour alone. It then drives hover and press with mouse
 * events built by send. The combo box test runs once non-editable and once editable, checks the
 * border, corner, label or arrow pixels, then shows the popup and checks its list colours and
 * border. Painting needs a nonzero size, since paint makes an image the component's size.
 */
package com.fenvetro.gui.plaf;

import org.junit.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.IllegalComponentStateException;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicComboPopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SkinsTest {

    /**
     * Four different colours, so any pixel tells which image was drawn there.
     */
    private static final Color TRACK = Color.GRAY, BASE = Color.BLUE, HOVERED = Color.GREEN, PRESSED = Color.RED;

    @Test
    public void sliderIsSizedAndPaintedFromItsImages() {
        JSlider slider = new JSlider(0, 100, 50);
        SpriteSliderUI ui = new SpriteSliderUI(slider, image(100, 10, TRACK), image(10, 20, BASE),
                image(10, 20, HOVERED), image(10, 20, PRESSED));
        slider.setUI(ui);
        // Preferred size comes from the images: width 100 from the track, height 20 from the
        // thumb.
        assertEquals(new Dimension(100, 20), slider.getPreferredSize());
        // Without a size, paint would try to build a zero-sized BufferedImage, which throws.
        slider.setSize(slider.getPreferredSize());
        BufferedImage painted = paint(slider);
        // Pixel (1, 10) is the left edge at half height, away from a centred thumb, so it must be
        // track.
        assertEquals(TRACK.getRGB(), painted.getRGB(1, 10));
        // thumbX scans row 1, which lies inside the 20-pixel-high thumb.
        int thumb = thumbX(painted, BASE);
        // Value 50 of 0..100 on a 100-pixel track with a 10-pixel thumb puts the thumb near x 45;
        // the 30..60 bounds leave room for insets.
        assertTrue("thumb in the middle: " + thumb, thumb > 30 && thumb < 60);

        Rectangle thumbRect = new Rectangle(thumb, 0, 10, 20);
        // Moving onto the thumb's centre must repaint it with the hovered image at the same x.
        send(slider, MouseEvent.MOUSE_MOVED, thumbRect.x + 5, 10);
        assertEquals(thumb, thumbX(paint(slider), HOVERED));
        // x 95 is past any thumb starting below 60 and 10 wide, so the thumb returns to its base
        // image.
        send(slider, MouseEvent.MOUSE_MOVED, 95, 10);
        assertEquals(thumb, thumbX(paint(slider), BASE));
        // A press then a one-pixel drag may move the thumb, so only the presence of the pressed
        // colour is checked.
        send(slider, MouseEvent.MOUSE_PRESSED, thumbRect.x + 5, 10);
        send(slider, MouseEvent.MOUSE_DRAGGED, thumbRect.x + 6, 10);
        assertTrue(thumbX(paint(slider), PRESSED) >= 0);
    }

    @Test
    public void comboBoxPaintsItsLabelAndCornerAndColoursItsPopup() {
        // Editable and non-editable boxes lay out differently, so both are painted.
        for (boolean editable : new boolean[] {false, true}) {
            JComboBox<String> box = new JComboBox<>(new String[] {"first", "second"});
            box.setEditable(editable);
            box.setUI(new CornerComboBoxUI());
            assertTrue(box.getPreferredSize().height >= 20);
            box.setSize(100, 20);
            // doLayout places the child components before painting, since nothing else lays them
            // out here.
            box.doLayout();
            BufferedImage painted = paint(box);
            assertEquals(Color.GRAY.getRGB(), painted.getRGB(0, 10)); // the border
            if (!editable) {
                // In the 100x20 box, (97, 18) is near the bottom right corner.
                assertEquals("the corner", Color.GRAY.getRGB(), painted.getRGB(97, 18));
                assertEquals(Color.BLACK.getRGB(), painted.getRGB(90, 5));
                // More than 10 white pixels between x 2 and 60 show the selected item's text was
                // drawn.
                assertTrue("the label", count(painted, Color.WHITE, 2, 60) > 10);
            } else {
                // An editable box shows an arrow instead, found as grey pixels in the right-hand
                // 20 columns.
                assertTrue("the arrow", count(painted, Color.GRAY, 80, 99) > 10);
            }

            box.setBackground(Color.YELLOW);
            // The cast expects the popup to be the combo box's first accessible child.
            BasicComboPopup popup = (BasicComboPopup) box.getAccessibleContext().getAccessibleChild(0);
            try {
                popup.show();
            } catch (IllegalComponentStateException | HeadlessException headless) {
                // nothing is on a screen here: the colours are set before the popup is placed
            }
            // The list follows the background set on the box after the UI was installed.
            assertEquals(Color.YELLOW, popup.getList().getBackground());
            assertEquals(Color.WHITE, popup.getList().getForeground());
            assertSame(box.getBorder(), popup.getBorder());
        }
    }

    /**
     * Returns the first x on row 1 whose ARGB exactly equals the colour, or -1 if none.
     */
    private static int thumbX(BufferedImage painted, Color color) {
        for (int x = 0; x < painted.getWidth(); x++)
            if (painted.getRGB(x, 1) == color.getRGB())
                return x;
        return -1;
    }

    /**
     * Counts matches in columns fromX..toX inclusive, skipping the top and bottom rows where the
     * border lies.
     */
    private static int count(BufferedImage painted, Color color, int fromX, int toX) {
        int n = 0;
        for (int x = fromX; x <= toX; x++)
            for (int y = 1; y < painted.getHeight() - 1; y++)
                if (painted.getRGB(x, y) == color.getRGB())
                    n++;
        return n;
    }

    /**
     * Moves carry no modifiers; presses and drags carry the button-1-down mask, so the UI sees a
     * held button.
     */
    private static void send(JComponent c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static BufferedImage image(int width, int height, Color color) {
        // ARGB images filled opaquely give back exactly color.getRGB() from getRGB.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return image;
    }

    private static BufferedImage paint(JComponent c) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        c.paint(image.getGraphics());
        return image;
    }
}
