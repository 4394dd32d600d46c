/*
 * Static bitmap helpers with no shared state. One picks a decode sample size from measured bounds,
 * one hands drawables to CallUtils, and one encodes a bitmap to PNG.
 */
package com.prinono.callfree.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers: sampling for decoding, drawing a drawable, PNG bytes.
 */
public class BitmapUtils {

    /** The largest power of two that keeps the decoded size at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // options must already hold outWidth and outHeight, usually from a bounds-only decode.
        // Example: 4000x3000 with 1000x750 wanted gives halves of 2000x1500. Sizes 1 and 2 pass
        // the loop test and 4 fails it (500 < 1000), so the result is 4 and the decoded image is
        // 1000x750. An image no larger than requested keeps 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return CallUtils.drawableToBitmap(drawable);
    }

    /** The bitmap as PNG bytes; null for no bitmap. */
    public static byte[] toPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
