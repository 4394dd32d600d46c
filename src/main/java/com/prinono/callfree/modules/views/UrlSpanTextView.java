/*
 * An emoji text view whose touch result depends on two flags and on linkHit. linkHit is set by the
 * nested movement method when a touch lands on a ClickableSpan. onTouchEvent clears linkHit, lets
 * TextView run the movement method, then returns linkHit, so the view claims only touches on
 * links. The movement method highlights a link on press and runs it on release.
 */
package com.prinono.callfree.modules.views;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconTextView;

/**
 * Message text with emoji and tappable links that leaves every other touch to the row it sits
 * in: with {@link LinkTouchMovementMethod} a touch is consumed only when it hits a link.
 * setUseLocalTouchEvent(true) gives plain TextView touch handling (text without links);
 * setBlockTouch(true) ignores all touches (the row is in selection mode).
 */
public class UrlSpanTextView extends EmojiconTextView {

    private boolean blockTouch;
    /**
     * Starts as true, so plain TextView touch handling applies until setUseLocalTouchEvent(false)
     * is called.
     */
    private boolean useLocalTouchEvent = true;
    /**
     * Package-private so LinkTouchMovementMethod can set it. It is only meaningful during a single
     * onTouchEvent call.
     */
    boolean linkHit;

    public UrlSpanTextView(Context context) {
        super(context);
    }

    public UrlSpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrlSpanTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBlockTouch(boolean blockTouch) {
        this.blockTouch = blockTouch;
    }

    public void setUseLocalTouchEvent(boolean useLocalTouchEvent) {
        this.useLocalTouchEvent = useLocalTouchEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blockTouch) {
            return false;
        }
        if (useLocalTouchEvent) {
            return super.onTouchEvent(event);
        }
        // Cleared before each event so that a hit from an earlier touch cannot carry over.
        linkHit = false;
        super.onTouchEvent(event);
        // Returning false for a press off any link hands the gesture to the parent. Returning true
        // for a press on a link keeps the release coming to this view.
        return linkHit;
    }

    @Override
    public boolean hasFocusable() {
        // Links must not make the row lose its own click handling.
        return false;
    }

    /**
     * Runs a link on tap and reports the hit to the UrlSpanTextView; touches elsewhere are not
     * consumed.
     */
    public static class LinkTouchMovementMethod extends LinkMovementMethod {
        /**
         * One shared instance serves every view, since the class keeps no other state.
         */
        private static LinkTouchMovementMethod instance;

        public static LinkTouchMovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkTouchMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts the touch to layout coordinates by subtracting padding and adding
                // scroll. For example, x 100 with total left padding 16 and scrollX 0 gives 84.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                Layout layout = widget.getLayout();
                if (layout == null) {
                    return false;
                }
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // A zero-length range at the offset finds the spans that cover that character.
                ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else {
                        // On press the link's text is selected, which highlights it until release.
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    if (widget instanceof UrlSpanTextView) {
                        ((UrlSpanTextView) widget).linkHit = true;
                    }
                    return true;
                }
                // With no link under the touch, any highlight is removed and Touch gets the event
                // for scrolling, but the event is reported as not consumed.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
            // Moves and all other actions only scroll the text.
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
