/*
 * Blurs a bitmap in two separable passes: doBlur reads the pixels into an array, mean averages a
 * window along each row into a second array, then along each column of that array back into the
 * first, and the result is written to the bitmap. The input itself is written only when reuse is
 * allowed and it is mutable; otherwise a mutable ARGB_8888 copy is.
 */
package com.zenlatro.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class FastBlur {
    /**
     * Box blur over the given radius: each pixel becomes the mean of its row neighbours, then of its
     * column neighbours. Works in place when reuse is allowed, else on a copy.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // setPixels needs a mutable bitmap, hence the copy for immutable input.
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
                : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // A separate buffer, so the row pass reads only unblurred pixels.
        int[] rows = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                rows[y * w + x] = mean(pixels, y * w, 1, w, x, radius);
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                pixels[y * w + x] = mean(rows, x, w, h, y, radius);
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Mean colour of the line's pixels within radius of index i; the line starts at start and steps
     * by step for length pixels.
     */
    private static int mean(int[] pixels, int start, int step, int length, int i, int radius) {
        int a = 0, r = 0, g = 0, b = 0, n = 0;
        // The window is clamped at the ends, so edge pixels average fewer neighbours: radius 2 at
        // index 0 takes indices 0 to 2 and n is 3.
        for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
            int c = pixels[start + k * step];
            a += Color.alpha(c);
            r += Color.red(c);
            g += Color.green(c);
            b += Color.blue(c);
            n++;
        }
        // n is at least 1 because index i itself always lies inside the window; the division
        // truncates each channel.
        return Color.argb(a / n, r / n, g / n, b / n);
    }
}
