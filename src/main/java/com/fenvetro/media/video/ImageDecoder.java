package com.fenvetro.media.video;

import java.awt.Graphics;

/**
 * The <code>ImageDecoder</code> is the intreface that represents image decoder for video.
 */
public interface ImageDecoder {
    /**
     * Notifies image decoder about start of image update.
     */
    public void beginUpdate();

    /**
     * Notifies image decoder about end of image update.
     */
    public void endUpdate();

    /**
     * Returns width of image.
     * 
     * @return width of image.
     */
    public int getWidth();

    /**
     * Returns height of image.
     * 
     * @return height of image.
     */
    public int getHeight();

    /**
     * Draws image with specified scale.
     * 
     * @param g - graphics for drawing
     * @param x - left-most x-coordinate for drawing
     * @param y - top-most y-coordinate for drawing
     * @param scale - scale of drawing
     */
    public void draw(Graphics g, int x, int y, double scale);
}
