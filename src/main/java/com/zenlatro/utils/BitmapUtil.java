/*
 * Resizes a bitmap with one scale factor for both axes, so its aspect ratio holds.
 */
package com.zenlatro.utils;

import android.graphics.Bitmap;

public class BitmapUtil {
    /**
     * Scales src keeping its aspect ratio: fill false fits it inside width x height, fill true
     * makes it cover width x height.
     */
    public static Bitmap getBitmap(Bitmap src, int width, int height, boolean fill) {
        float scaleX = (float) width / src.getWidth();
        float scaleY = (float) height / src.getHeight();
        float scale = fill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        // Rounded up and never below 1: 200x100 into 50x50 fits at 0.25 as 50x25, or fills at 0.5
        // as 100x50.
        int w = Math.max(1, (int) Math.ceil(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.ceil(src.getHeight() * scale));
        return Bitmap.createScaledBitmap(src, w, h, true);
    }
}
