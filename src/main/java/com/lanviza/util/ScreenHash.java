package com.lanviza.util;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Frame-change check: keeps the size and a hash of the pixels of one frame, so a later frame
 * drawn into the same reused bitmap can be compared with it.
 */
public final class ScreenHash {
    private final int width;
    private final int height;
    private final int hash;

    public ScreenHash(Bitmap bitmap) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.hash = hashPixels(bitmap);
    }

    public boolean hasChanged(Bitmap bitmap) {
        return bitmap.getWidth() != width || bitmap.getHeight() != height || hashPixels(bitmap) != hash;
    }

    private static int hashPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Arrays.hashCode(pixels);
    }
}
