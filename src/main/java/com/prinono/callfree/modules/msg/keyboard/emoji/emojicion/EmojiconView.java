/*
 * A text view that shows one emoji image, picked by emojiId rather than by the text, over the
 * first code point of whatever text it holds. Each non-empty setText copies the text and adds that
 * span. setmEmojiId and setEmojiconSize set the current text again to rebuild it. The span is
 * added only when the style is not 2 and an id is set, so with the default style and empty id the
 * text shows unchanged. Measuring, gravity changes and setText retry on index exceptions with a
 * SpannedString copy that drops its first StyleSpan when it holds more than one.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji.emojicion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prinono.callfree.Styleables;
import com.prinono.callfree.modules.msg.keyboard.emoji.EmojiDrawableLoader;

public class EmojiconView extends TextView {

    private int emojiconSize;
    private int emojiStyle = 2;
    /**
     * Empty until setmEmojiId is called, which keeps the span off.
     */
    private String emojiId = "";

    public EmojiconView(Context context) {
        super(context);
        initAttributes(null);
    }

    public EmojiconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EmojiconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void applyEmojiconSpan(SpannableStringBuilder ssb) {
        // Style 2 turns the image off even when an id is set.
        if (emojiStyle == 2) {
            return;
        }

        if (TextUtils.isEmpty(emojiId)) {
            return;
        }

        Drawable drawable = null;
        // A loader failure counts as a missing image and leaves the text without a span.
        try {
            drawable = EmojiDrawableLoader.getInstance(getContext()).getDrawable(emojiId);
        } catch (Exception e) {
            drawable = null;
        }

        if (drawable != null) {
            // setText only passes non-empty text here, so index 0 exists; a leading U+1F600 gives
            // count 2, and the span covers both of its chars.
            int codePoint =  Character.codePointAt(ssb, 0);
            int count = Character.charCount(codePoint);
            ssb.setSpan(new EmojiconSpan(getContext(), drawable, emojiconSize), 0, count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void initAttributes(AttributeSet attrs) {
        if (attrs == null) {
            // Without attributes the emoji height matches the current text size.
            emojiconSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.Emojicon);
            emojiconSize = (int) a.getDimension(0, getTextSize());

            emojiStyle = 2;
            a.recycle();
        }
        // Setting the text again sends it through the overridden setText with the size just read.
        setText(getText());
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
                if (spans.length > 1) {
                    // A copy is edited because SpannedString cannot change; a lone StyleSpan is
                    // kept.
                    ssb.removeSpan(spans[0]);
                }
                super.setText(ssb);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        // This reaches the two-argument setText override, so the span is rebuilt at the new size.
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
        // Empty or null text gets no span and is set as it is.
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            applyEmojiconSpan(builder);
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
        }
    }

    public void setmEmojiId(String emojiId) {
        this.emojiId = emojiId;
        // The current text is set again through the override, so the image for the new id is
        // applied.
        super.setText(getText());
    }

    public void setmEmojiStyle(int emojiStyle, boolean shouldRefresh) {
        // Only the style is stored; the text is not set again here, so the new style shows at the
        // next setText, setmEmojiId or setEmojiconSize call.
        this.emojiStyle = emojiStyle;
    }

}
