package com.seltanix.androidgames.framework;

/** An image loaded by Graphics.newPixelmap. */
public interface Pixelmap {
    /**
     * Frees the image's pixels; it must not be drawn afterwards.
     */
    void dispose();
}
