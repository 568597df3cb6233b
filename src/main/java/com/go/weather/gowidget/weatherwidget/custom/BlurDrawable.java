/*
 * Each draw rebuilds the blur from the unchanged source bitmap. blur copies its pixels into an int
 * array, boxBlur runs once along rows into a buffer and once along columns back, and the result
 * becomes a new bitmap drawn at the canvas origin with SRC transfer. setBlurRadius, setAlpha and
 * setColorFilter only store a value and invalidate, so the work happens on the next draw. toBitmap
 * turns any Drawable into a bitmap the constructor can take.
 */
package com.go.weather.gowidget.weatherwidget.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap box-blurred with the blur radius (in pixels). The blurred pixels replace what
 * is under them, so drawing it onto its own bitmap blurs that bitmap in place and keeps its alpha.
 */
public class BlurDrawable extends Drawable {
    /**
     * Size used for drawables without an intrinsic size (a plain colour or gradient).
     */
    private static final int DEFAULT_SIZE = 64;

    private final Bitmap bitmap;
    /**
     * The filter flag smooths the bitmap if the canvas transform scales it.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float blurRadius = 0f;

    public BlurDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // SRC replaces the destination pixels, alpha included, instead of blending over them. The
        // paint's alpha and colour filter still apply.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Renders the drawable into a new ARGB bitmap of its intrinsic size (64 x 64 px when it has
     * none).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setBlurRadius(float blurRadius) {
        this.blurRadius = blurRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is rounded, so 2.4 gives 2 and 2.5 gives 3. The bitmap is drawn at (0, 0) at
        // its own size, whatever the bounds are, and a new bitmap is allocated on every draw.
        canvas.drawBitmap(blur(bitmap, Math.round(blurRadius)), 0f, 0f, paint);
    }

    /**
     * A horizontal then a vertical box blur; edge pixels are repeated past the borders.
     */
    private static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Needs width times height ints; a 1000 x 1000 bitmap takes 4 MB here and the same again
        // for the buffer.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            // Rows go from pixels into the buffer, then columns go from the buffer back into
            // pixels, so pixels ends up holding the final result. A radius of 0 or less leaves the
            // copy unchanged.
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Each output channel is the floored mean of window = 2r+1 samples along the line, summed
     * afresh for every pixel. For example, with radius 1 and row alphas 0, 255, 255, the first
     * pixel averages 0, 0, 255 (the edge pixel repeated) and gets 85.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                long a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Clamping repeats the edge pixel for samples that fall outside the line.
                    int p = Math.min(length - 1, Math.max(0, i + k));
                    int color = horizontal ? in[line * width + p] : in[p * width + line];
                    // The unsigned shift keeps alpha in 0..255. The other channels are masked,
                    // which removes any sign bits the signed shift brings in.
                    a += (color >>> 24) & 0xff;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                }
                // Each mean is at most 255, so the four shifted channels never overlap.
                int value = (int) (a / window) << 24 | (int) (r / window) << 16 | (int) (g / window) << 8 | (int) (b / window);
                if (horizontal) {
                    out[line * width + i] = value;
                } else {
                    out[i * width + line] = value;
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT is reported because the source or the blurred edges may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
