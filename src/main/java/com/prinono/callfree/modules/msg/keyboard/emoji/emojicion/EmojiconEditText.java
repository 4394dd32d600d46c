/*
 * An editable text field that reruns the emoji image span pass over its whole text on every text
 * change and on every size change. The span height comes from layout attributes or from the text
 * size. It also deletes the code point before the cursor and inserts emoji strings by handing its
 * editable buffer and a copy of the current text to KeyboardLayoutHelper. With the style value 2,
 * which the field starts with and initAttributes sets again, the span pass returns without
 * touching the text.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji.emojicion;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.prinono.callfree.Styleables;
import com.prinono.callfree.external.views.FontStyleable;
import com.prinono.callfree.modules.misc.KeyboardLayoutHelper;

public class EmojiconEditText extends EditText implements FontStyleable {

    /**
     * Pixel height given to each emoji span; the one-argument constructor takes the current text
     * size and the others read it from attributes.
     */
    protected int emojiconSize;
    protected int emojiStyle = 2;
    private int fontStyle = -1;

    public EmojiconEditText(Context context) {
        super(context);
        this.emojiconSize = (int) getTextSize();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.Emojicon);
        // Index 0 of the Emojicon attribute set is read as a dimension, falling back to the text
        // size when it is absent.
        emojiconSize = (int) a.getDimension(0, getTextSize());

        emojiStyle = 2;

        a.recycle();
        // Setting the text again fires onTextChanged, so spans are reapplied now that the size is
        // known.
        setText(getText());
        initFontAttributes(attrs);
    }

    private void updateEmojicons() {
        EmojiconSpans.applyEmojicons(getContext(), getText(), emojiconSize, emojiStyle);
    }

    public void deleteEmojicon() {
        int count = 1;
        // A code point above U+FFFF takes two UTF-16 chars, so a cursor right after U+1F600
        // deletes 2 chars; the -1 returned at the start of the text is not supplementary and keeps
        // count at 1.
        if (Character.isSupplementaryCodePoint(getCodePointBeforeCursor())) {
            count = 2;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(getText());
        KeyboardLayoutHelper.deleteCharsFromBuilder(getEditableText(), sb, count, 0);
    }

    public void insertEmojicon(CharSequence emojiStr) {
        StringBuilder sb = new StringBuilder();
        sb.append(getText());
        KeyboardLayoutHelper.replaceText(getEditableText(), sb, emojiStr, 1);
    }

    public void initFontAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, Styleables.TextFontView);
            fontStyle = array.getInt(0, -1);
            array.getInt(1, -1);
            array.recycle();
        }
    }

    /**
     * The code point just before the cursor; returns -1 when the cursor is at the start.
     */
    public int getCodePointBeforeCursor() {
        // getSelectionStart is -1 when there is no selection, so the check below covers that case
        // as well as a cursor at position 0.
        int cursor = getSelectionStart();
        if (cursor < 1) {
            return -1;
        }
        return Character.codePointBefore(getText(), cursor);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Runs on every edit, and the span pass clears and rebuilds spans over the whole text, not
        // only the changed range.
        updateEmojicons();
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        updateEmojicons();
    }

    /**
     * Only stores the style; it takes effect at the next text change or setEmojiconSize call.
     */
    public void setmEmojiStyle(int emojiStyle) {
        this.emojiStyle = emojiStyle;
    }
}
