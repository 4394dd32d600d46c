/*
 * Draws a drawable resource into an ARGB bitmap at its intrinsic size, rotates that bitmap with a
 * Matrix and returns it as a new BitmapDrawable.
 */
package com.android.contacts.common.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * The drawable resourceId turned by angle degrees (e.g. an incoming-call arrow turned 180
     * degrees to point out).
     */
    public static Drawable getRotatedDrawable(Resources resources, int resourceId, float angle) {
        Drawable source = resources.getDrawable(resourceId);
        // A drawable without an intrinsic size reports -1, which createBitmap rejects, so each
        // side is at least 1 pixel.
        int width = Math.max(1, source.getIntrinsicWidth());
        int height = Math.max(1, source.getIntrinsicHeight());
        Bitmap original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(original);
        source.setBounds(0, 0, width, height);
        source.draw(canvas);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The result is sized to the rotated bounds, so a 90-degree turn swaps width and height;
        // filtering smooths the resampled pixels.
        Bitmap rotated = Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(resources, rotated);
    }
}
