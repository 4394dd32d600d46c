/*
 * Pairs each title placement with an android.view.Gravity flag; START and END also centre
 * vertically, and getGravityInt returns the combined flag.
 */
package com.prinono.callfree.external.widget.dialog;

import android.view.Gravity;

/**
 * Horizontal placement of a {@link CustomDialog} title.
 */
public enum DialogGravity {
    START(Gravity.START | Gravity.CENTER_VERTICAL),
    CENTER(Gravity.CENTER),
    END(Gravity.END | Gravity.CENTER_VERTICAL);

    private final int gravity;

    DialogGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getGravityInt() {
        return gravity;
    }
}
