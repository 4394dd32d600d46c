/*
 * Hosts four input panels (emoji, art, emoticons, symbols) and a bottom row of buttons that
 * switches between them. onFinishInflate looks up the panels and buttons, tags each button and
 * attaches its listener, then shows the emoji panel. Tab clicks make one panel visible, hide the
 * other three and recolor the tab backgrounds. The keyboard button passes its tag to the keyboard
 * action listener, and the delete button sends a delete key once per press and then repeatedly
 * from a background thread while it is held. Setters that touch the panels or the button row only
 * work after inflation has finished.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.common.theme.ActivityLife;
import com.prinono.callfree.modules.ads.ContactPermissions.ActionCode;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.keyboard.art.ArtView;
import com.prinono.callfree.modules.msg.keyboard.symbol.SymbolView;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

public final class EmojiContainerView extends LinearLayout implements View.OnClickListener, ActivityLife {
    private EmojiView emojiView;
    private ArtView artView;
    private EmoticonsPalettesView emoticonsView;
    private SymbolView symbolView;
    private View buttonGroup;
    private int unselectedBgColor = 0;
    private int selectedBgColor = 0;
    private AttachmentViewContainer.KeyboardActionListener keyboardListener;
    /**
     * Filled in tag order 0 to 3 by onFinishInflate, so a list index equals the tab tag that
     * setBtnImgAndBg compares against.
     */
    private ArrayList<ImageView> tabButtons = new ArrayList<ImageView>();
    private TabClickListener tabClickListener;
    /**
     * Built in the constructor, before inflation, so onFinishInflate can attach it to the delete
     * button and setBottomBg can pass it a color.
     */
    public final RepeatTouchListener repeatTouchListener;
    private static final int[] selectedIcons = {R.drawable.ic_emoji_container_emoji, R.drawable.ic_emoji_container_art, R.drawable.ic_emoji_container_textface,
            R.drawable.ic_emoji_container_symbol};
    private static final int[] normalIcons = {
            R.drawable.ic_emoji_container_emoji_btn_normal,
            R.drawable.ic_emoji_container_art_btn_normal,
            R.drawable.ic_emoji_container_textface_btn_normal,
            R.drawable.ic_emoji_container_symbol_btn_normal};

    /**
     * Switches panels by the Integer tag 0 to 3 that onFinishInflate puts on each tab button; any
     * other tag does nothing.
     */
    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            int tag = (int) view.getTag();
            switch (tag) {
                case 0:
                    showEmoji();
                    break;
                case 1:
                    showArt();
                    break;
                case 2:
                    showEmoticons();
                    break;
                case 3:
                    showSymbol();
                    break;
            }
        }
    }

    public EmojiContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        repeatTouchListener = new RepeatTouchListener(context);
    }

    @Override
    public void doCreate() {

    }

    @Override
    public void doStart() {

    }

    @Override
    public void doResume() {

    }

    @Override
    public void doPause() {

    }

    @Override
    public void doStop() {

    }

    @Override
    public void doDestroy() {


    }

    /**
     * Turns a held delete button into repeated delete keys. A press highlights the button, sends
     * one delete at once and starts a RepeatThread; release or cancel restores the background and
     * stops the thread.
     */
    private static class RepeatTouchListener implements OnTouchListener {

        /**
         * Read from integer resources and compared with the elapsed milliseconds counted by
         * RepeatThread, which sleeps repeatInterval between steps.
         */
        private final long startTimeout;
        private final long repeatInterval;
        private RepeatThread repeatThread;
        private AttachmentViewContainer.KeyboardActionListener keyboardListener;
        /**
         * Zero means no custom color was set, so a release falls back to the no_drawable resource
         * instead of a color.
         */
        private int bgColor = 0;

        public RepeatTouchListener(Context context) {
            Resources resource = context.getResources();
            startTimeout = resource.getInteger(R.integer.config_key_repeat_start_timeout);
            repeatInterval = resource.getInteger(R.integer.config_key_repeat_interval);
        }

        /**
         * The cancelled flag is checked before each step, and cancel does not interrupt the
         * thread, so a cancelled thread can still finish its current sleep before it exits.
         */
        private class RepeatThread extends Thread {
            public boolean cancelled = false;

            public void cancel() {
                cancelled = true;
            }

            public void run() {
                // repeats the delete key for at most 30 seconds
                for (int i = 0, count = 1, l = 30000; i < l && !cancelled; i += repeatInterval, count++) {
                    if (i > startTimeout) {
                        fireKey(count);
                    }
                    try {
                        Thread.sleep(repeatInterval);
                    } catch (InterruptedException e) {

                    }

                }
            }
        }

        /**
         * Drops the reference after cancelling so that the next press starts a new thread.
         */
        private synchronized void stopRepeat() {
            repeatThread.cancel();
            repeatThread = null;
        }

        /**
         * Cancels a thread still running from an earlier press before starting a new one, so two
         * presses do not leave two threads sending deletes. Both methods lock the listener, so
         * start and stop cannot overlap.
         */
        private synchronized void startRepeat() {
            if (repeatThread != null) {
                stopRepeat();
            }
            repeatThread = new RepeatThread();
            repeatThread.start();
        }

        /**
         * Called on the UI thread for the first delete and on the repeat thread afterwards, so the
         * listener's onAction runs on whichever thread calls this.
         */
        public void fireKey(int l) {
            if (keyboardListener != null) {
                // -5: delete key code
                keyboardListener.onAction(ActionCode.ACTION, -5);
            }
        }

        public void setListener(AttachmentViewContainer.KeyboardActionListener keyboardActionListener) {
            this.keyboardListener = keyboardActionListener;
        }

        protected void setBgColor2(int bgColor2) {
            this.bgColor = bgColor2;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int me = event.getAction();
            switch (me) {
                // Returning true on the down event makes the view deliver the matching up or
                // cancel event here, which stops the repeat.
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.color.emoji_container_bottom_btn_selected_bg);
                    fireKey(0);
                    startRepeat();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (bgColor != 0) {
                        v.setBackgroundColor(bgColor);
                    } else {
                        v.setBackgroundResource(R.drawable.no_drawable);
                    }
                    stopRepeat();
                    return true;
                default:
                    return false;
            }
        }

    }

    /**
     * Changes only the tab backgrounds. The tab whose index equals the given tag gets
     * selectedBgColor and the others get unselectedBgColor; a color of 0 means unset and falls
     * back to a color resource.
     */
    private void setBtnImgAndBg(int currentSelectedTag) {
        ImageView iv;
        for (int i = 0, l = tabButtons.size(); i < l; i++) {
            iv = tabButtons.get(i);
            if (i == currentSelectedTag) {
                if (selectedBgColor != 0) {
                    iv.setBackgroundColor(selectedBgColor);
                } else {
                    iv.setBackgroundResource(R.color.emoji_container_focus_bg);
                }
            } else {
                if (unselectedBgColor != 0) {
                    iv.setBackgroundColor(unselectedBgColor);
                } else {
                    iv.setBackgroundResource(R.color.main_bg_color);
                }
            }
        }
    }

    /**
     * artView is still null until inflation has finished, hence the check.
     */
    public void resetArt() {
        if (artView != null)
            artView.refreshPager();
    }

    /**
     * Each show method makes one panel visible, sets the other three to GONE and passes its own
     * tab tag to setBtnImgAndBg.
     */
    public void showArt() {
        artView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        emoticonsView.setVisibility(GONE);
        symbolView.setVisibility(GONE);
        setBtnImgAndBg(1);
    }

    public void showEmoji() {
        emojiView.setVisibility(VISIBLE);
        artView.setVisibility(GONE);
        emoticonsView.setVisibility(GONE);
        symbolView.setVisibility(GONE);
        setBtnImgAndBg(0);
    }

    public void showEmoticons() {
        emoticonsView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        artView.setVisibility(GONE);
        symbolView.setVisibility(GONE);
        setBtnImgAndBg(2);
    }

    public void showSymbol() {
        symbolView.setVisibility(VISIBLE);
        emojiView.setVisibility(GONE);
        artView.setVisibility(GONE);
        emoticonsView.setVisibility(GONE);
        setBtnImgAndBg(3);
    }


    /**
     * Used by the keyboard button, whose tag is -3: the Integer tag is sent as the action code,
     * and views without an Integer tag are ignored.
     */
    @Override
    public void onClick(View view) {
        Object o = view.getTag();
        if (o instanceof Integer) {
            int tag = ((Integer) o).intValue();
            if (keyboardListener != null) {
                keyboardListener.onAction(ActionCode.ACTION, tag);
            }
        }
    }

    /**
     * Panels must be found before showEmoji runs, because it sets the visibility of all four, and
     * tabButtons must be filled before that call recolors the tabs.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ImageView iv;
        tabClickListener = new TabClickListener();
        emojiView = (EmojiView) findViewById(R.id.emoji_view);
        artView = (ArtView) findViewById(R.id.art_view);
        emoticonsView = (EmoticonsPalettesView) findViewById(R.id.emoticon_keyboard_view);
        symbolView = (SymbolView) findViewById(R.id.symbol_view);
        buttonGroup = findViewById(R.id.button_group);
        // Applies a bottom color that was stored before inflation; when none was set the layout's
        // own background stays.
        if (unselectedBgColor != 0) {
            buttonGroup.setBackgroundColor(unselectedBgColor);
        }
        iv = (ImageView) findViewById(R.id.delete_btn);
        // key codes sent to the keyboard action listener
        iv.setTag(-5);
        iv.setOnTouchListener(repeatTouchListener);
        iv = (ImageView) findViewById(R.id.keyboard_btn);
        iv.setTag(-3);
        iv.setOnClickListener(this);
        iv = (ImageView) findViewById(R.id.emoji_btn);
        iv.setTag((Integer) 0);
        iv.setOnClickListener(tabClickListener);
        tabButtons.add(iv);
        iv = (ImageView) findViewById(R.id.art_btn);
        iv.setTag((Integer) 1);
        iv.setOnClickListener(tabClickListener);
        tabButtons.add(iv);
        iv = (ImageView) findViewById(R.id.emoticon_btn);
        iv.setTag((Integer) 2);
        iv.setOnClickListener(tabClickListener);
        tabButtons.add(iv);
        iv = (ImageView) findViewById(R.id.symbol_btn);
        iv.setTag((Integer) 3);
        iv.setOnClickListener(tabClickListener);
        tabButtons.add(iv);
        // The emoji panel is the one shown first.
        showEmoji();
        resetArt();
    }

    /**
     * The parent must be a RelativeLayout, otherwise the cast of the layout params fails.
     */
    public void setTargetHeight(int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        params.height = height;
        this.setLayoutParams(params);
        this.requestLayout();
    }

    /**
     * Does not change the stored tab colors, so the next tab switch recolors the tabs with the
     * colors from setBottomBg or the resource defaults.
     */
    public void setBgColor(int bg) {
        this.setBackgroundColor(bg);
        buttonGroup.setBackgroundColor(bg);
    }

    public void setBgDrawable(Drawable bg) {
        this.setBackgroundDrawable(bg);
    }

    /**
     * If both colors are 0 nothing changes; if only one is 0, setBtnImgAndBg uses the resource
     * color for that state. The delete button's color is also handed to the repeat listener so
     * that a release restores this color. Afterwards the tab backgrounds are recolored with tab 0
     * marked as selected.
     */
    public void setBottomBg(int unselectedColor, int selectedColor) {
        if (unselectedColor == 0 && selectedColor == 0) {
            return;
        }
        unselectedBgColor = unselectedColor;
        buttonGroup.setBackgroundColor(unselectedColor);
        selectedBgColor = selectedColor;
        ImageView iv = (ImageView) findViewById(R.id.delete_btn);
        if (iv != null) {
            iv.setBackgroundColor(unselectedColor);
            repeatTouchListener.setBgColor2(unselectedColor);
        }
        iv = (ImageView) findViewById(R.id.keyboard_btn);
        if (iv != null) {
            iv.setBackgroundColor(unselectedColor);
        }
        setBtnImgAndBg(0);
    }

    public void setEnableTheme(boolean enabled) {

    }

    /**
     * Needs the four panels from onFinishInflate; the same listener and guide state are passed on
     * to each panel and to the delete repeat listener.
     */
    public void setKeyboardActionListener(AttachmentViewContainer.KeyboardActionListener listener, int guideDisplayState) {
        keyboardListener = listener;
        repeatTouchListener.setListener(keyboardListener);
        emojiView.setKeyboardActionListener(listener, guideDisplayState);
        artView.setKeyboardActionListener(listener, guideDisplayState);
        emoticonsView.setKeyboardActionListener(listener, guideDisplayState);
        symbolView.setKeyboardActionListener(listener, guideDisplayState);
    }

    /**
     * Forwards the change only to direct children of content_frame that implement ActivityLife.
     */
    @Override
    public void doConfigurationChanged(Configuration newConfig) {
        FrameLayout frameLayoutChild = (FrameLayout) findViewById(R.id.content_frame);
        View view = null;
        int totalPage = frameLayoutChild.getChildCount();
        for (int i = 0; i < totalPage; i++) {
            view = frameLayoutChild.getChildAt(i);
            if (view instanceof ActivityLife) {
                ((ActivityLife) view).doConfigurationChanged(newConfig);
            }
        }
    }

}
