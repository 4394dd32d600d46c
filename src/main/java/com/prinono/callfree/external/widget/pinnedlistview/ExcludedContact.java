/*
 * Holds one contact number with picker flags and an optional cached PNG of a generated head.
 * getPhotoDrawable decodes that PNG into a new BitmapDrawable on every call. It returns the given
 * fallback when nothing usable is stored.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * One phone number of a device contact, as shown in the pinned-header contact lists.
 */
public class ExcludedContact {

    public String name;
    /** The number with all whitespace removed. */
    public String number;
    /** The contact's photo thumbnail URI, or null. */
    public String photoUri;
    /** Whether the row is ticked in a picker. */
    public boolean checked;
    /** Whether the contact is taken as a recipient (set from checked when the pick is read). */
    public boolean selected;

    /** PNG bytes of a generated head, kept so later binds skip drawing it again. */
    private byte[] photoBytes;

    public byte[] getPhotoBytes() {
        return photoBytes;
    }

    public void setPhotoBytes(byte[] photoBytes) {
        this.photoBytes = photoBytes;
    }

    /**
     * The stored head as a drawable, or fallback when none is stored or it can't be decoded.
     */
    public Drawable getPhotoDrawable(Context context, Drawable fallback) {
        if (photoBytes == null) {
            return fallback;
        }
        // A null decode result means the bytes are not a readable image, so the fallback is used
        // instead of an empty drawable.
        Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        if (bitmap == null) {
            return fallback;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
