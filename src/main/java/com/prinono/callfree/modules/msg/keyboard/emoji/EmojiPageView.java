/*
 * Shows one page of emoji in a grid and reports taps to the keyboard action listener. setPageType,
 * setRecentManager, setEmojiColor and setKeyboardActionListener store settings, and setEmojiArray
 * then builds the grid adapter. Each item is either a hex code-point string, shown as the decoded
 * character, or any other string, shown as plain text. A tap sends the code point or the text and
 * records the item in the recent store. Page type 0 is the recent page, which shows the recent
 * store's list in place of the given array.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.prinono.callfree.modules.ads.ContactPermissions.ActionCode;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextSplitUtils;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconView;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

public class EmojiPageView extends LinearLayout {
    /**
     * Type 0 is the recent page; types 0 and 2 also get the larger text size from
     * emoji_page_text_size.
     */
    private int pageType = 1;
    private int emojiColor;
    private String[] emojis;
    private EmojiView.RecentEmojiManager recentStore = null;
    private GridView gridView;
    private AttachmentViewContainer.KeyboardActionListener keyboardListener;

    /**
     * Keeps the icon lookup on a recycled cell so that findViewById runs once per cell.
     */
    class EmojiViewHolder {
        EmojiconView icon;
    }

    final class EmojiAdapter extends BaseAdapter {
        String[] items = null;

        public EmojiAdapter(String[] list) {
            items = list;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final EmojiViewHolder vh;
            if (convertView == null) {
                vh = new EmojiViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.emoji_icon, null, false);
                vh.icon = (EmojiconView) convertView.findViewById(R.id.icon);
                convertView.setTag(vh);
            } else {
                vh = (EmojiViewHolder) convertView.getTag();

            }
            String src = (String) getItem(position);
            String text = "";
            // The parse result is not used: it only checks the item. If it throws
            // NumberFormatException, the item is shown as plain text with an empty emoji id.
            try {
                TextSplitUtils.parseHexCodePoint(src);
                text = TextSplitUtils.decodeCodePoints(src);
                src = TextSplitUtils.getPrimaryText(src);
            } catch (NumberFormatException ex) {
                // not a code point: show the item as plain text
                text = src;
                src = "";
            }

            // The emoji style is read from settings every time a cell is bound, with default "0";
            // Integer.decode throws NumberFormatException on a value that is not a number.
            SettingsStore settings = SettingsStore.getInstance();
            int sdkInt = Build.VERSION.SDK_INT;
            String emojiStyle = settings.getString("kbd_emoji_style", "0");
            vh.icon.setmEmojiStyle(Integer.decode(emojiStyle), false);
            vh.icon.setmEmojiId(src);
            vh.icon.setText(text);
            vh.icon.setTextColor(emojiColor);

            if (pageType == 2 || pageType == 0) {
                vh.icon.setTextSize(getResources().getInteger(R.integer.emoji_page_text_size));
            }

            // A new listener is set on every bind so that a recycled cell reports the position it
            // shows now, not the one it was created for.
            convertView.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (keyboardListener == null) return;
                    EmojiconView icon = (EmojiconView) v.findViewById(R.id.icon);
                    String emojiStr = (String) getItem(position);
                    String text = "";
                    // -4 marks an item that is not a code point. Such an item is sent as text
                    // instead of as a code point.
                    int codePointInt = -4;
                    try {
                        codePointInt = TextSplitUtils.parseHexCodePoint(emojiStr);
                        text = TextSplitUtils.decodeCodePointsOrNull(emojiStr);
                    } catch (NumberFormatException ex){
                        text = emojiStr;
                        codePointInt = -4;
                    }
                    // A code-point item is sent as an int and any other item as text.
                    if (codePointInt == -4) {
                        keyboardListener.onAction(ActionCode.EMOJI, text);
                    } else {
                        keyboardListener.onAction(ActionCode.EMOJI, codePointInt);
                    }
                    //store the emoji to recent emojis tab
                    if (pageType == 0) {
                        recentStore.queueRecent(emojiStr);
                    } else {
                        recentStore.addRecent(emojiStr);
                    }
                }
            });

            return convertView;
        }
    }

    public EmojiPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the adapter from the current recent list. It does nothing on other pages or before
     * a recent manager is set, and it needs gridView, which only setEmojiArray assigns.
     */
    public void refreshRecent() {
        // page type 0 is the recent emojis page
        if (pageType == 0 && recentStore != null) {
            ArrayList<String> recent = recentStore.getRecentList();
            String[] recentArr = recent.toArray(new String[recent.size()]);
            gridView.setAdapter(new EmojiAdapter(recentArr));
        }

    }

    /**
     * On the recent page with a recent manager set, the given array is replaced by the recent
     * list; otherwise it is shown as given. Page type and recent manager must be set before this
     * call, since both are read here.
     */
    public void setEmojiArray(String[] emojiArray) {
        emojis = emojiArray;
        if (pageType == 0) {
            if (recentStore != null) {
                ArrayList<String> recent = recentStore.getRecentList();
                emojis = recent.toArray(new String[recent.size()]);
            }
        } else {
            emojis = emojiArray;
        }

        gridView = (GridView) findViewById(R.id.emoji_gridview);
        gridView.setAdapter(new EmojiAdapter(emojis));
    }

    public void setEmojiColor(int color) {
        this.emojiColor = color;
    }

    public void setKeyboardActionListener(AttachmentViewContainer.KeyboardActionListener emojiKeyboardToolsView) {
        this.keyboardListener = emojiKeyboardToolsView;
    }

    /**
     * Only takes effect on grid content built afterwards, so it should come before setEmojiArray.
     */
    public void setPageType(int pagerTypeOthers) {
        this.pageType = pagerTypeOthers;
    }

    public void setRecentManager(EmojiView.RecentEmojiManager recentEmojiManager) {
        this.recentStore = recentEmojiManager;
    }

}
