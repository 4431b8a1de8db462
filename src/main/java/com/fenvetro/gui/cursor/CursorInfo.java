/*
 * Pairs each standard AWT cursor type id with a hot spot and an image that each constant loads
 * while the enum initialises. The image path is "cursors/" plus the lower-cased constant name plus
 * ".png", relative to CursorInfo, so HAND reads "cursors/hand.png". findById maps a type id back
 * to its constant.
 */
package com.fenvetro.gui.cursor;

import com.fenvetro.media.util.ImageLoader;
import com.fenvetro.media.util.ImageLoaderClient;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Images and hot spots of the predefined cursors, by their {@link Cursor} type id.
 */
public enum CursorInfo implements ImageLoaderClient {
    DEFAULT(Cursor.DEFAULT_CURSOR, 0, 0),
    CROSSHAIR(Cursor.CROSSHAIR_CURSOR, 8, 8),
    TEXT(Cursor.TEXT_CURSOR, 8, 8),
    WAIT(Cursor.WAIT_CURSOR, 8, 8),
    SW_RESIZE(Cursor.SW_RESIZE_CURSOR, 8, 8),
    SE_RESIZE(Cursor.SE_RESIZE_CURSOR, 8, 8),
    NW_RESIZE(Cursor.NW_RESIZE_CURSOR, 8, 8),
    NE_RESIZE(Cursor.NE_RESIZE_CURSOR, 8, 8),
    N_RESIZE(Cursor.N_RESIZE_CURSOR, 8, 8),
    S_RESIZE(Cursor.S_RESIZE_CURSOR, 8, 8),
    W_RESIZE(Cursor.W_RESIZE_CURSOR, 8, 8),
    E_RESIZE(Cursor.E_RESIZE_CURSOR, 8, 8),
    HAND(Cursor.HAND_CURSOR, 5, 0),
    MOVE(Cursor.MOVE_CURSOR, 8, 8);

    private final int id;
    private final Point hotSpot;
    private final BufferedImage image;

    CursorInfo(int id, int hotSpotX, int hotSpotY) {
        this.id = id;
        this.hotSpot = new Point(hotSpotX, hotSpotY);
        // Runs once per constant during class initialisation, so all fourteen images load on first
        // use of the enum.
        this.image = ImageLoader.loadImage(CursorInfo.class, "cursors/" + name().toLowerCase() + ".png");
    }

    /**
     * @return the cursor of that type id, or the default arrow for an unknown one
     */
    public static CursorInfo findById(int id) {
        // Linear scan over the constants; an id that none of them matches falls back to DEFAULT.
        for (CursorInfo info : values())
            if (info.id == id)
                return info;
        return DEFAULT;
    }

    public Point getHotSpot() {
        // Returns a copy, so a caller that moves the point cannot change the shared hot spot.
        return new Point(hotSpot);
    }

    public BufferedImage getImage() {
        return image;
    }
}
