package com.fenvetro.media.util;

import java.awt.image.BufferedImage;

/**
 * The <code>AnimatedImage</code> represents an animated image that contains list of ordered {@code BufferedImage}s.
 */
public class AnimatedImage {
    private final BufferedImage[] images;

    /**
     * Constructs new instance of <code>AnimatedImage</code>.
     * 
     * @param images - images
     */
    public AnimatedImage(BufferedImage[] images) {
        // The array is cloned, so later changes to the caller's array do not change the frames.
        // The images themselves are shared.
        this.images = images.clone();
    }

    /**
     * Returns number of images in animation.
     * 
     * @return number of images in animation
     */
    public int getImagesNumber() {
        return images.length;
    }

    /**
     * Returns image by its number.
     * 
     * @param number - image number
     * @return image
     */
    public BufferedImage getImage(int number) {
        // Throws ArrayIndexOutOfBoundsException unless number is between 0 and getImagesNumber() -
        // 1.
        return images[number];
    }
}
