/*
 * Splits the view's padded height into equal slots, one per letter, draws each letter centred in
 * its slot and maps a touch's y to a slot index. choose holds the slot under the finger, which is
 * drawn bold in the choose colour. choose changes only when the finger enters a new slot, and each
 * change tells the listener the letter, its index and the slot's centre y. Lifting the finger or
 * cancelling resets choose to -1 and hides the tips.
 */
package com.prinono.callfree.modules.views.quicksidebarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A vertical strip of index letters; touching or sliding over it reports the letter under the
 * finger to the {@link OnQuickSideBarTouchListener}.
 */
public class QuickSideBarView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> letters = new ArrayList<>(Arrays.asList(
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z", "#"));
    private OnQuickSideBarTouchListener listener;
    /**
     * -1 means no letter is chosen.
     */
    private int choose = -1;
    private final float textSize;
    private final int textColor;
    private final int chooseColor;

    public QuickSideBarView(Context context) {
        this(context, null);
    }

    public QuickSideBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickSideBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics());
        textColor = getResources().getColor(R.color.quick_side_bar_text_color);
        chooseColor = getResources().getColor(R.color.quick_side_bar_choose_color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
    }

    /**
     * Copies the entries into the bar's own list, so later changes to the caller's list do not
     * affect the bar. A null list leaves the bar empty.
     */
    public void setLetters(List<String> letters) {
        this.letters.clear();
        if (letters != null) {
            this.letters.addAll(letters);
        }
        // The choice is reset because its index may not exist in the new list.
        choose = -1;
        invalidate();
    }

    public List<String> getLetters() {
        return letters;
    }

    public void setOnQuickSideBarTouchListener(OnQuickSideBarTouchListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        // Example: height 560 with top and bottom padding of 10 and 27 letters gives 540 / 27 = 20
        // px per letter. An empty list gives 0.
        return letters.isEmpty() ? 0 : (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / letters.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float x = getWidth() / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == choose ? chooseColor : textColor);
            paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            float centerY = getPaddingTop() + itemHeight * i + itemHeight / 2;
            // ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down and centres the glyphs on centerY.
            canvas.drawText(letters.get(i), x, centerY - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty()) {
            return false;
        }
        float y = event.getY();
        float itemHeight = itemHeight();
        // Continuing the example, y 55 gives (55 - 10) / 20 = 2.25, which truncates to slot 2, the
        // letter C. A slot height of 0 gives -1, so nothing is chosen.
        int index = itemHeight <= 0 ? -1 : (int) ((y - getPaddingTop()) / itemHeight);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                if (listener != null) {
                    listener.setTipsVisible(false);
                }
                invalidate();
                break;
            default:
                // Only a new slot within range is reported, so sliding within one letter does not
                // repeat the callback.
                if (index != choose && index >= 0 && index < letters.size()) {
                    choose = index;
                    if (listener != null) {
                        listener.showLetterTip(letters.get(index), index,
                                getPaddingTop() + itemHeight * index + itemHeight / 2);
                    }
                    invalidate();
                }
                // The tips are shown only on press, after the first letter tip has been set.
                if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                    listener.setTipsVisible(true);
                }
                break;
        }
        // Claiming every event keeps the moves and the release coming to this view.
        return true;
    }
}
