/*
 * A LinearLayout that tints the rating bar with id rate_us_star_bar once its children are
 * inflated. Layer 0 of the bar's progress drawable becomes dark gray, and layers 1 and 2 become
 * rate_us_star_color. The tint runs in onFinishInflate, so it happens only when the layout is
 * inflated from XML with that child present.
 */
package com.prinono.callfree.external.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.textfun.text.free.call.R;

public class RateUsLayout extends LinearLayout {
    public RateUsLayout(Context context) {
        super(context);
    }


    /**
     * Tints the layers of the star bar for the "Rate US" UI.
     */
    private void tintStars() {
        // Requires the child to exist and its progress drawable to be a LayerDrawable with at
        // least three layers; otherwise the cast or getDrawable(2) throws.
        AppCompatRatingBar r = (AppCompatRatingBar) findViewById(R.id.rate_us_star_bar);
        LayerDrawable stars = (LayerDrawable) r.getProgressDrawable();
        // For a RatingBar the layers are background, secondary progress and progress. Wrapping
        // lets the tint take effect on older platform versions too.
        Drawable back = DrawableCompat.wrap(stars.getDrawable(0));
        DrawableCompat.setTint(back,
                ContextCompat.getColor(getContext().getApplicationContext(),
                        android.R.color.darker_gray));
        DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(1)),
                ContextCompat.getColor(getContext().getApplicationContext(),
                        R.color.rate_us_star_color));
        DrawableCompat.setTint(DrawableCompat.wrap(stars.getDrawable(2)),
                ContextCompat.getColor(getContext().getApplicationContext(),
                        R.color.rate_us_star_color));
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must follow super.onFinishInflate, since findViewById only finds the children after
        // inflation.
        tintStars();
    }

    public RateUsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateUsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
