/*
 * Scales the duration of each scroll started through the five-argument startScroll by a settable
 * factor and leaves the rest of Scroller unchanged.
 */
package com.prinono.callfree.external.widget.autoscrollvp;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {

    private double scale = 1f;

    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * Set the factor by which the duration will change
     */
    public void setScale(double scale) {
        this.scale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The scaled value is cast to int, so 250 ms at scale 1.5 becomes 375 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scale));
    }

}
