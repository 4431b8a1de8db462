package com.fenvetro.media.util;

/**
 * Marker class for image loader.
 * Loads image from the package of the class that extends this interface.
 */
public interface ImageLoaderClient {}
