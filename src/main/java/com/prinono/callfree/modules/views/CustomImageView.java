/*
 * An image view for attachment pictures that sizes itself to match the picture's aspect ratio.
 */
package com.prinono.callfree.modules.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The picture of an attachment in a message bubble: keeps the picture's aspect ratio within the
 * space the bubble gives it.
 */
public class CustomImageView extends AppCompatImageView {

    public CustomImageView(Context context) {
        this(context, null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Lets the view change its bounds to the drawable's proportions, within whatever maximum
        // size its layout allows.
        setAdjustViewBounds(true);
    }
}
