/*
 * Stacks a centre-cropped ImageView and a centred TextView in a FrameLayout, and clips the whole
 * view to an oval through its outline. The outline provider uses the view's current width and
 * height, which gives a circle when the view is square and an ellipse otherwise. setClipToOutline
 * keeps both children inside that shape. Callers set initials through getTextView, and
 * setImageBitmap switches to a photo by clearing that text.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A round contact avatar: a photo clipped to a circle, with a text view on top for initials.
 */
public class CircularContactView extends FrameLayout {

    private final ImageView imageView;
    private final TextView textView;

    public CircularContactView(Context context) {
        this(context, null);
    }

    public CircularContactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularContactView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first so it lies beneath the text view, which draws on top.
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Shows the photo and clears any initials.
     */
    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // Initials would otherwise be drawn over the photo.
        textView.setText(null);
    }
}
