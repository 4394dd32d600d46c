/*
 * Draws a bar that marks which page of the current emoji category is shown. setCategoryPageId
 * stores the page count, page index and scroll offset and calls invalidate, and onDraw then splits
 * the width into one slot per page and fills the slot at index plus offset.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.textfun.text.free.call.R;

public class EmojiCategoryPageIndicatorView extends LinearLayout {
    private final Paint paint = new Paint();
    private int pageCount = 0;
    private int pageId = 0;
    private float pageOffset = 0F;

    public EmojiCategoryPageIndicatorView(Context context) {
        this(context, null);
    }

    public EmojiCategoryPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.emoji_category_page_id_view_foreground));
        // A layout without a background skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With zero or one page there is nothing to point at, so no bar is drawn and the width is
        // never split by a page count of zero.
        if (pageCount <= 1) {
            canvas.drawColor(Color.TRANSPARENT);
            // nothing to draw
        } else {
            final float h = getHeight();
            final float w = getWidth() / (float) pageCount;
            // The fractional offset slides the bar between slots while a page is dragged. Example:
            // width 300 and 3 pages give w = 100; page 1 with offset 0.5 puts the bar from x = 150
            // to 250, over the top two thirds of the height.
            final float x = pageId * w + pageOffset * w;
            final float y = h * 0.66f;
            canvas.drawRect(x, 0, x + w, y, paint);
        }
    }

    public void setCategoryPageId(int n, int i, float p) {
        pageCount = n;
        pageId = i;
        pageOffset = p;
        invalidate();
    }
}
