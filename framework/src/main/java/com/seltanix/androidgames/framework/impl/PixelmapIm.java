/*
 * Wraps a decoded Bitmap for GraphicsIm; dispose recycles it, after which it must not be drawn.
 */
package com.seltanix.androidgames.framework.impl;

import android.graphics.Bitmap;

import com.seltanix.androidgames.framework.Pixelmap;

public class PixelmapIm implements Pixelmap {
    final Bitmap bitmap;

    public PixelmapIm(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void dispose() {
        bitmap.recycle();
    }
}
