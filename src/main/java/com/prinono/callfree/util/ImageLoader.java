/*
 * One static call that hands a URI and a target view to Glide, which loads the image
 * asynchronously and swaps in the placeholder and error images.
 */
package com.prinono.callfree.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads images from web or resource addresses into views, through Glide.
 */
public class ImageLoader {

    /** Shows placeholderRes while loading and errorRes when the image cannot be had. */
    public static void loadImage(Context context, String uri, ImageView view, int placeholderRes, int errorRes) {
        // With no context or no view nothing is requested, and the view is left as it was.
        if (context == null || view == null) {
            return;
        }
        Glide.with(context).load(uri).placeholder(placeholderRes).error(errorRes).into(view);
    }
}
