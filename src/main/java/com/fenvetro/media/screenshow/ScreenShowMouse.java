/*
 * Draws a remote mouse cursor as a Swing component. The low byte of flags selects a cursor image
 * through CursorInfo, and bits 8 to 10 mark pressed buttons. A button's overlay stays visible
 * until 750 ms after the last time its bit was seen set. setFlags and each repaint stamp the press
 * times, and paintComponent draws the scaled cursor with any active overlays. setHotSpotLocation
 * moves the component so the scaled hotspot lands on a given point. The shared overlay images are
 * loaded once, when the class is initialized.
 */
package com.fenvetro.media.screenshow;

import com.fenvetro.gui.cursor.CursorInfo;
import com.fenvetro.logging.Logging;
import com.fenvetro.media.util.ImageLoaderClient;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Component that handles mouse cursor data.
 */
public class ScreenShowMouse extends JComponent implements ImageLoaderClient {

    private static final Logging log = Logging.getLogging(ScreenShowMouse.class);
    /**
     * Milliseconds a button overlay keeps being drawn after its pressed bit was last observed.
     */
    private static final long BUTTON_HOLD = 750L;

    public static final BufferedImage mouseImage;
    public static final BufferedImage button1Image;
    public static final BufferedImage button2Image;
    public static final BufferedImage button3Image;

    /**
     * Button bits sit above the low byte, because flags & 0xFF is read as the cursor id passed to
     * CursorInfo.findById.
     */
    public static final int MOUSE1_PRESSED = 1<<8;
    public static final int MOUSE2_PRESSED = 1<<9;
    public static final int MOUSE3_PRESSED = 1<<10;
    public static final int WHEEL_UP = 1<<11;
    public static final int WHEEL_DOWN = 1<<12;

    /**
     * Last System.currentTimeMillis value at which each button bit was seen set. Each stays zero
     * until the first press, so its overlay does not show.
     */
    private long button1Time;
    private long button2Time;
    private long button3Time;
    private int flags;

    private double scale = 1;

    /**
     * Creates screen show mouse object.
     */
    public ScreenShowMouse() {
        // Fixed initial 40x40 bounds for the cursor and its overlays.
        setSize(new Dimension(40, 40));
    }

    @Override
    public void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        AffineTransform t = new AffineTransform();
        t.scale(scale, scale);
        AffineTransformOp op = new AffineTransformOp(t, AffineTransformOp.TYPE_BICUBIC);

        CursorInfo info = CursorInfo.findById(flags & 0xFF);
        Point hotspot = info.getHotSpot();
        // The overlay offset is the hotspot clamped to 8 px per axis, e.g. hotspot (3,12) gives
        // (3,8). It is passed as an unscaled drawImage position.
        int iconx = Math.min(8, hotspot.x);
        int icony = Math.min(8, hotspot.y);

        g.drawImage(info.getImage(), op, 0, 0);

        long time = System.currentTimeMillis();
        // Restamping on every paint keeps a held button visible: while its bit stays set, its time
        // never falls outside the hold window.
        updateButtonTimes(time);

        // The base mouse icon is drawn once if any button is inside the hold window. Each active
        // button's overlay is then layered on top of it.
        if (time - button1Time <= BUTTON_HOLD || time - button2Time <= BUTTON_HOLD || time - button3Time <= BUTTON_HOLD)
            g.drawImage(mouseImage, op, iconx, icony);
        if (time - button1Time <= BUTTON_HOLD)
            g.drawImage(button1Image, op, iconx, icony);
        if (time - button2Time <= BUTTON_HOLD)
            g.drawImage(button2Image, op, iconx, icony);
        if (time - button3Time <= BUTTON_HOLD)
            g.drawImage(button3Image, op, iconx, icony);
        g.dispose();
    }

    /**
     * Replaces the whole flag word, cursor id and button bits together, and stamps the current
     * time for each button bit that is set.
     */
    public void setFlags(int flags) {
        this.flags = flags;
        updateButtonTimes(System.currentTimeMillis());
    }

    private void updateButtonTimes(long time) {
        if ((flags & MOUSE1_PRESSED) != 0)
            button1Time = time;
        if ((flags & MOUSE2_PRESSED) != 0)
            button2Time = time;
        if ((flags & MOUSE3_PRESSED) != 0)
            button3Time = time;
    }

    public Point getHotSpot() {
        CursorInfo info = CursorInfo.findById(flags & 0xFF);
        return info.getHotSpot();
    }

    public void setHotSpotLocation(int x, int y) {
        Point hotspot = getHotSpot();
        // Subtracts the scaled hotspot so the hotspot pixel lands on (x,y). E.g. scale 2, hotspot
        // (4,6) and point (100,100) give location (92,88). The int cast truncates toward zero.
        setLocation((int) (x - scale * hotspot.x), (int) (y - scale * hotspot.y));
    }

    static {
        log.configureDebugEnabled(false);
        mouseImage = loadImage("icons/mouseIcon.png");
        button1Image = loadImage("icons/mouseIconButton1.png");
        button2Image = loadImage("icons/mouseIconButton2.png");
        button3Image = loadImage("icons/mouseIconButton3.png");
    }

    /**
     * The resource path is resolved relative to this class's package. On IOException the error is
     * logged and null is returned, so class initialization still completes.
     */
    private static BufferedImage loadImage(String path) {
        try {
            return ImageIO.read(ScreenShowMouse.class.getResource(path));
        } catch (IOException e) {
            log.error("Error loading resource: " + path, e);
            return null;
        }
    }

    /**
     * Sets the scaling to be used on rendered image.
     * @param scale must be positive
     */
    public void setScale(double scale) {
        // Used by paintComponent for the image transform and by setHotSpotLocation for the offset,
        // so call it before positioning.
        this.scale = scale;
    }
}
