/*
 * Hosts the compose screen's input pages and switches between them. onFinishInflate adds the pages
 * from a separate layout and has the attachment grid forward its choices to the same listener that
 * setInputListener later gives the emoji and clipboard pages. showPanel makes exactly one page
 * visible and refreshes the clipboard when that page is chosen. It then resizes the container and
 * pages to targetHeight before showing the container. The height starts as the keyboardHeight
 * dimension, and a value passed to setTargetHeight takes effect on the next applyTargetHeight or
 * showPanel.
 */
package com.prinono.callfree.modules.msg.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.keyboard.emoji.EmojiContainerView;
import com.textfun.text.free.call.R;

/**
 * The compose screen's input panel (layout attachment_view_container, pages from
 * attachment_view_panels): the emoji/art/emoticon/symbol keyboard, the attachment grid and the
 * clipboard, one shown at a time at the keyboard's height.
 * Everything the panels pick is passed to the KeyboardActionListener.
 */
public class AttachmentViewContainer extends LinearLayout {

    public enum ViewType {
        Emoji_View,
        Attachment_View,
        Clipboard_View
    }

    /**
     * Receives what the panels produce: EMOJI/EMOTICON/SYMBOL/ART/CLIPBOARD with a String or a code
     * point, ACTION with a key code (-5 delete, -3 keyboard), ATTACHMENT with a KeyboardAction.
     */
    public interface KeyboardActionListener {
        void onAction(ContactPermissions.ActionCode code, Object value);
    }

    /** What the attachment grid asks for, such as (ATTACHMENT, SHOW_CLIPBOARD). */
    public interface InputActionListener {
        void onAttachmentSelected(ContactPermissions.ActionCode code, ContactPermissions.KeyboardAction action);
    }

    private View emojiPanel;
    private EmojiContainerView emojiContainer;
    private AttachmentPopup attachmentPopup;
    private ClipBoardView clipBoardView;
    private KeyboardActionListener inputListener;
    /**
     * Height in pixels shared by the container and its emoji and clipboard pages.
     */
    private int targetHeight;

    public AttachmentViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        targetHeight = getResources().getDimensionPixelSize(R.dimen.keyboardHeight);
    }

    /** The three pages come from attachment_view_panels. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attaching to this container (third argument true) adds the panels as its children, which
        // is why the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.attachment_view_panels, this, true);
        emojiPanel = findViewById(R.id.emoji_panel);
        emojiContainer = (EmojiContainerView) findViewById(R.id.emoji_container);
        attachmentPopup = (AttachmentPopup) findViewById(R.id.attachment_popup);
        clipBoardView = (ClipBoardView) findViewById(R.id.clipboard_view);
        attachmentPopup.setInputActionListener(new InputActionListener() {
            @Override
            public void onAttachmentSelected(ContactPermissions.ActionCode code, ContactPermissions.KeyboardAction action) {
                // The listener may still be unset when the grid is tapped; choices made before
                // setInputListener are dropped.
                if (inputListener != null) {
                    inputListener.onAction(code, action);
                }
            }
        });
        // The emoji keyboard's bottom row opens the attachment grid (emoji settings, signature,
        // clipboard); the clipboard's back key returns to it.
        findViewById(R.id.attachment_grid_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(ViewType.Attachment_View);
            }
        });
    }

    /**
     * Must be called after inflation, because it passes the listener to the emoji and clipboard
     * pages that onFinishInflate looks up; both pages also receive the primary color.
     */
    public void setInputListener(KeyboardActionListener listener) {
        inputListener = listener;
        int color = getResources().getColor(R.color.primary_color);
        emojiContainer.setKeyboardActionListener(listener, color);
        clipBoardView.setInputActionListener(listener, color);
    }

    public void showPanel(ViewType viewType) {
        // Every page's visibility is set on each call, so switching pages never leaves two
        // visible.
        emojiPanel.setVisibility(viewType == ViewType.Emoji_View ? VISIBLE : GONE);
        attachmentPopup.setVisibility(viewType == ViewType.Attachment_View ? VISIBLE : GONE);
        clipBoardView.setVisibility(viewType == ViewType.Clipboard_View ? VISIBLE : GONE);
        if (viewType == ViewType.Clipboard_View) {
            // Reloads the clips each time the clipboard page is opened, so clips recorded while it
            // was hidden appear.
            clipBoardView.refreshItems();
        }
        applyTargetHeight();
        setVisibility(VISIBLE);
    }

    public void setTargetHeight(int height) {
        targetHeight = height;
    }

    public int getTargetHeight() {
        return targetHeight;
    }

    /** Sizes the panel and its pages to the target height. */
    public void applyTargetHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // New layout params are written only when the height differs, which avoids a needless
        // relayout. With no params yet, the container itself is not resized, but its pages still
        // are.
        if (params != null && params.height != targetHeight) {
            params.height = targetHeight;
            setLayoutParams(params);
        }
        emojiContainer.setTargetHeight(targetHeight);
        clipBoardView.setTargetHeight(targetHeight);
    }

    public void doConfigurationChanged(Configuration configuration) {
        // Only the emoji page receives configuration changes; the target height is not recomputed
        // here.
        emojiContainer.doConfigurationChanged(configuration);
    }

    /** The clipboard page, refreshed whenever the compose screen records a new clip. */
    public ComposeMessageActivity.ClipCallback getClipChangedListener() {
        // The clipboard view itself is the callback, so notifying it reaches the page directly.
        return clipBoardView;
    }
}
