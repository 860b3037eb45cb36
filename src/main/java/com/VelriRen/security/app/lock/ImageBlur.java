/*
 * fastblur copies a Bitmap to mutable ARGB_8888, reads all its pixels into one array, and runs
 * blurLines along rows and then along columns, so each output pixel is the mean of a square around
 * it. drawableToBitmap is separate and renders any Drawable into a Bitmap.
 */
package com.VelriRen.security.app.lock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageBlur {

    /**
     * A box blur over rows, then columns, with running sums; returns a blurred copy.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurLines(pixels, w, h, 1, w, radius);
        // The column pass reads the row pass's output, so averaging twice gives the mean over a
        // (2r+1) by (2r+1) square, clipped at the edges.
        blurLines(pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Each line is copied to line[] first because results go back into pixels while later
     * positions still need the original values. Example with length 5 and radius 1: the windows
     * are cells 0-1, 0-2, 1-3, 2-4 and 3-4.
     */
    private static void blurLines(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++)
                line[i] = pixels[start + i * step];
            long[] sum = new long[4];
            int count = 0;
            for (int i = 0; i < Math.min(radius, length); i++, count++)
                add(sum, line[i], 1);
            for (int i = 0; i < length; i++) {
                if (i + radius < length) {
                    add(sum, line[i + radius], 1);
                    count++;
                }
                if (i - radius - 1 >= 0) {
                    add(sum, line[i - radius - 1], -1);
                    count--;
                }
                // Each channel, alpha included, is divided by the real window size, so clipped
                // edge windows still give a true mean.
                pixels[start + i * step] = (int) (sum[0] / count) << 24 | (int) (sum[1] / count) << 16
                        | (int) (sum[2] / count) << 8 | (int) (sum[3] / count);
            }
        }
    }

    private static void add(long[] sum, int color, int sign) {
        for (int c = 0; c < 4; c++)
            sum[c] += sign * ((color >>> (24 - 8 * c)) & 0xFF);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
