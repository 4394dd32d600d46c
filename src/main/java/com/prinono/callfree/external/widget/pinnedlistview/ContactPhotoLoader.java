/*
 * Decodes a contact photo in two passes over its content URI. The first pass reads only the image
 * bounds, and the second decodes with a power-of-two sample size chosen from them. I/O, permission
 * and bad-URI errors are logged and give null, as does a resolver that returns no stream.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a contact photo from its content URI, scaled down to about the requested size.
 */
public final class ContactPhotoLoader {
    private static final String TAG = "ContactPhotoLoader";

    private ContactPhotoLoader() {
    }

    /**
     * Returns null when the URI is empty or the photo can't be read.
     */
    public static Bitmap loadPhoto(Context context, String photoUri, int size) {
        if (context == null || TextUtils.isEmpty(photoUri)) {
            return null;
        }
        Uri uri = Uri.parse(photoUri);
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            int sample = 1;
            if (size > 0) {
                // Doubles the sample while one more halving still leaves both sides at least size.
                // For example, 1000x800 at size 200 gives sample 4 and a 250x200 bitmap. A size of
                // 0 or less keeps sample 1.
                while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) {
                    sample *= 2;
                }
            }
            // A fresh stream is opened next because the bounds pass consumed the first one.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "can't load " + photoUri + ": " + e);
            return null;
        }
    }
}
