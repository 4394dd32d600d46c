/*
 * An image span that draws a given drawable at a fixed pixel height, with its width scaled in
 * proportion.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji.emojicion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

class EmojiconSpan extends DynamicDrawableSpan {
    private Drawable drawable;
    /**
     * Target height in pixels; the width is derived from it on each getDrawable call.
     */
    private final int size;

    public EmojiconSpan(Context context, Drawable drawable, int size ) {
        this.drawable = drawable;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        // keep the drawable's aspect ratio at the given height
        final float width = drawable.getIntrinsicHeight() > 0 &&
                drawable.getIntrinsicWidth() > 0 ? (float) drawable
                .getIntrinsicWidth()
                / drawable.getIntrinsicHeight() * size : size;
        // For example, a drawable with an intrinsic size of 64x32 and a size of 20 gets width 64 /
        // 32 * 20 = 40, while a drawable with no intrinsic size becomes a 20x20 square.
        drawable.setBounds(0, 0, (int) width, size);
        return drawable;
    }
}
