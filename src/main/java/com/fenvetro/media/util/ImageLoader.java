package com.fenvetro.media.util;

import com.fenvetro.logging.Logging;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/**
 * The <code>ImageLoader</code> is the utility class that loads images from resources.
 */
public class ImageLoader {
    private static final Logging log = Logging.getLogging(ImageLoader.class);

    /**
     * Loads animated image from resources.
     * 
     * @param clazz - class for loading
     * @param prefix - source path prefix
     * @param suffix - source path suffix
     * @param start - start number in file path
     * @param num - number of files to load
     * @return - animated image
     */
    public static AnimatedImage loadAnimatedImage(Class<? extends ImageLoaderClient> clazz, String prefix, String suffix, int start, int num) {
        // Loads the numbers start to start + num - 1. For example, prefix "f", suffix ".png",
        // start 1 and num 3 load f1.png, f2.png and f3.png. A negative num throws
        // NegativeArraySizeException.
        BufferedImage[] images = new BufferedImage[num];
        for(int i = start; i < start + num; i++)
            images[i - start] = loadImage(clazz, prefix + i + suffix);
        return new AnimatedImage(images);
    }

    /**
     * Loads image from resources.
     * 
     * @param clazz - class for loading
     * @param imagePath - path to the image
     * @return - image
     */
    public static BufferedImage loadImage(Class<? extends ImageLoaderClient> clazz, String imagePath) {
        try {
            // The path is resolved relative to clazz's package unless it starts with "/". A
            // missing resource gives a null URL, and ImageIO.read then throws, which is caught
            // below.
            BufferedImage image = ImageIO.read(clazz.getResource(imagePath));
            log.info("loaded " + imagePath);
            return image;
        } catch (Throwable e) {
            log.error("Error loading resource: " + imagePath, e);
            throw new RuntimeException(e);
        }
    }

    private ImageLoader() {}
}
