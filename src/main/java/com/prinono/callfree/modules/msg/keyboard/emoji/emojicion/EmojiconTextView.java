/*
 * A read-only text view that passes every non-empty text through EmojiconSpans before display,
 * over the range given by emojiStart and emojiLimit. Size changes set the current text again so
 * spans are rebuilt. Measuring, gravity changes and setText catch index exceptions. For
 * SpannedString text they retry with a copy that drops its first StyleSpan when it holds more than
 * one.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji.emojicion;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prinono.callfree.Styleables;
import com.prinono.callfree.external.views.FontStyleable;

public class EmojiconTextView extends TextView implements FontStyleable {

    private int emojiconSize;
    /**
     * With emojiStart 0 and emojiLimit -1, the span pass covers the whole text.
     */
    private int emojiStart = 0;
    private int emojiLimit = -1;
    private int emojiStyle = 2;
    private int fontStyle = -1;

    public EmojiconTextView(Context context) {
        super(context);
        initAttributes(null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        if (attrs == null) {
            // Without attributes the emoji height matches the current text size and no font
            // attributes are read.
            emojiconSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.Emojicon);
            emojiconSize = (int) a.getDimension(0, getTextSize());
            emojiStyle = 2;
            a.recycle();
            initFontAttributes(attrs);
        }
        // Setting the text again sends it through the overridden setText, so spans use the size
        // just set.
        setText(getText());
    }

    public void initFontAttributes(AttributeSet attrs) {
        // Only called from initAttributes with non-null attrs.
        TypedArray array = getContext().obtainStyledAttributes(attrs, Styleables.TextFontView);
        fontStyle = array.getInt(0, -1);
        array.getInt(1, -1);
        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException e) {
            final CharSequence text = getText();
            if (text instanceof SpannedString) {
                SpannedString spanText = (SpannedString) text;
                SpannableStringBuilder ssb = new SpannableStringBuilder(spanText);
                StyleSpan[] spans;
                spans = spanText.getSpans(0, spanText.length(), StyleSpan.class);
                // A copy is edited because SpannedString cannot change; a lone StyleSpan is kept.
                if (spans.length > 1) {
                    ssb.removeSpan(spans[0]);
                }
                super.setText(ssb);
                // The retry is not wrapped, so a second failure propagates.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        // TextView.setText(CharSequence) forwards to the two-argument setText, so this reaches the
        // override below and rebuilds spans at the new size.
        super.setText(getText());
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (ArrayIndexOutOfBoundsException e) {
            final CharSequence text = getText();
            if (text instanceof SpannedString) {
                SpannedString spanText = (SpannedString) text;
                SpannableStringBuilder ssb = new SpannableStringBuilder(spanText);
                StyleSpan[] spans;
                spans = spanText.getSpans(0, spanText.length(), StyleSpan.class);
                if (spans.length > 1) {
                    ssb.removeSpan(spans[0]);
                }
                super.setText(ssb);
                super.setGravity(gravity);
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {

        // Empty or null text skips the span pass and is set as it is.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // The spans are applied to a copy, so the caller's text keeps its own spans.
            EmojiconSpans.applyEmojiconsRange(getContext(), builder, emojiconSize, emojiStart, emojiLimit, emojiStyle);
            text = builder;
        }

        try {
            super.setText(text, type);
        } catch (IndexOutOfBoundsException ioobe) {
            if (text instanceof SpannedString) {
                SpannedString spanText = (SpannedString) text;
                SpannableStringBuilder ssb = new SpannableStringBuilder(spanText);
                StyleSpan[] spans;
                spans = spanText.getSpans(0, spanText.length(), StyleSpan.class);
                if (spans.length > 1) {
                    ssb.removeSpan(spans[0]);
                }
                super.setText(ssb, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored only; the next setText uses it.
     */
    public void setmEmojiStyle(int emojiStyle) {
        this.emojiStyle = emojiStyle;
    }
}
