/*
 * Shows conversation messages as sent or received bubbles, inflating a new row on each getView
 * call and styling its text view from appearance settings cached in fields. loadAppearanceSettings
 * fills those fields from SettingsStore at construction and again on every notifyDataSetChanged,
 * so changed settings show only after that call. getView applies font, size, bubble drawable and
 * colors when the custom flag is on, otherwise the first bubble style, and then binds the row.
 * Rows sent to the scrap heap, and visible rows in clearMessages, drop their thumbnail click
 * listeners.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.common.theme.font.FontItem;
import com.google.gson.Gson;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.modules.msg.adapter.item.MessageListItem;
import com.prinono.callfree.modules.views.UrlSpanTextView;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

public class MessageBubbleAdapter extends BaseAdapter {

    ListView listView;
    /**
     * The constructor replaces this with the caller's list, so the adapter shares it, and
     * clearMessages empties the caller's list too.
     */
    List<MessageItem> messages = new ArrayList<>();
    
    // Appearance settings
    private boolean useCustomSettings = false;
    private int bubbleStyleIndex;
    private int sendBubbleColor;
    private int receiveBubbleColor;
    private int sendTextColor;
    private int receiveTextColor;
    private String appFontJson;
    private String fontFilePath;
    private float textSize;
    
    Context context;

    /**
     * Settings are loaded before context is assigned; that works because loading uses only
     * SettingsStore.
     */
    public MessageBubbleAdapter(Context context, List<MessageItem> messages, ListView listView) {
        loadAppearanceSettings();
        this.context = context;
        this.messages = messages;
        this.listView = listView;

        // Clears the thumbnail click listener of each row view the list moves to its scrap heap.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view instanceof MessageListItem) {
                    ((MessageListItem) view).clearThumbnailClickListener();
                }
            }
        });
    }

    private void loadAppearanceSettings() {
        SettingsStore settingsStore = SettingsStore.getInstance();
        // When the flag is false the other fields keep whatever an earlier load left, but getView
        // reads them only when the flag is true.
        useCustomSettings = settingsStore.getBoolean("pref_key_use_custom_settings", false);
        
        if (useCustomSettings) {
            bubbleStyleIndex = settingsStore.getInt("pref_bubble_style_index", 0);
            sendTextColor = settingsStore.getInt("pref_compose_send_text_sms_color", -1); // -1 for white
            // Unlike the other colors this defaults to black; getView still maps the stored values
            // -1 to black and -2 to white.
            receiveTextColor = settingsStore.getInt("pref_compose_rece_text_sms_color", Color.BLACK);
            sendBubbleColor = settingsStore.getInt("pref_bubble_background_color", -1);
            receiveBubbleColor = settingsStore.getInt("pref_rece_bubble_background_color", -1);
            textSize = settingsStore.getFloat("pref_compose_send_text_size", 0.0F);
            appFontJson = settingsStore.getString("pref_key_use_app_font", null);
            fontFilePath = settingsStore.getString("pref_key_select_font_file", null);
            
            // Validate bubble style index
            if (bubbleStyleIndex < 0 || bubbleStyleIndex > 8) {
                // getView uses the index straight into the BubbleStyleResources arrays, so values
                // outside 0 to 8 fall back to style 0.
                bubbleStyleIndex = 0;
            }
        }
    }

    public void clearMessages() {
        if (listView != null) {
            // The loop runs to the item count, but getChildAt is indexed by visible child and
            // returns null past the last one, so extra indices fail the instanceof check.
            int childCount = getCount();
            for (int i = 0; i < childCount; i++) {
                View view = listView.getChildAt(i);
                if (view instanceof MessageListItem) {
                    ((MessageListItem) view).clearThumbnailClickListener();
                }
            }
        }
        if (messages != null) {
            messages.clear();
        }
    }

    @Override
    public MessageItem getItem(int position) {
        return messages.get(position);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, so ids cannot tell rows apart.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MessageItem messageItem = getItem(position);

        // convertView is never reused: each call inflates a new send or receive layout.
        int layoutRes = messageItem.isSent() ? R.layout.message_list_item_send : R.layout.message_list_item_recv;
        LayoutInflater li = LayoutInflater.from(context);
        View newView = li.inflate(layoutRes, parent, false);

        UrlSpanTextView urlSpanTextView = (UrlSpanTextView) newView.findViewById(R.id.text_view);
        ImageView sendTypeIndicator = (ImageView) newView.findViewById(R.id.send_type_indicator);
        
        // Apply appearance settings
        if (useCustomSettings) {
            // Apply font
            if (!TextUtils.isEmpty(appFontJson)) {
                // The stored JSON names a package and an asset path, and the typeface is loaded
                // from that package's assets. Bad JSON, a missing package or a missing asset
                // leaves the layout's typeface.
                try {
                    Gson gson = new Gson();
                    FontItem fontItem = gson.fromJson(appFontJson, FontItem.class);
                    Typeface font = Typeface.createFromAsset(
                            context.createPackageContext(fontItem.mPackageName, Context.CONTEXT_IGNORE_SECURITY).getAssets(),
                            fontItem.mFilePath);
                    urlSpanTextView.setTypeface(font);
                } catch (Exception e) {
                    // Ignore font loading errors
                }
            }
            
            // Apply font file
            if (!TextUtils.isEmpty(fontFilePath)) {
                try {
                    // Applied after the app font, so when both settings are stored the font file
                    // wins.
                    Typeface customFont = Typeface.createFromFile(fontFilePath);
                    urlSpanTextView.setTypeface(customFont);
                } catch (RuntimeException e) {
                    // Ignore font loading errors
                }
            }
            
            // Apply text size
            if (textSize > 0) {
                // The stored value is used as pixels; 0, which is also the default when nothing is
                // stored, keeps the layout's size.
                urlSpanTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            
            // Apply bubble background and colors
            if (messageItem.isSent()) {
                // Send message bubble
                urlSpanTextView.setBackgroundResource(BubbleStyleResources.sendBubbleIds[bubbleStyleIndex]);
                // The default of -1 is the ARGB value of white, so sent text is white unless a
                // color is stored.
                urlSpanTextView.setTextColor(sendTextColor);
                if (sendBubbleColor != -1) {
                    // -1 means no tint and the drawable keeps its own colors; SRC_IN paints the
                    // chosen color over the drawable's opaque pixels, keeping the bubble's shape.
                    urlSpanTextView.getBackground().setColorFilter(sendBubbleColor, PorterDuff.Mode.SRC_IN);
                }
            } else {
                // Receive message bubble
                urlSpanTextView.setBackgroundResource(BubbleStyleResources.receiveBubbleIds[bubbleStyleIndex]);
                
                // Handle special receive color values
                int finalReceiveTextColor;
                // Example: stored -1 shows black, -2 shows white, and any other value such as
                // 0xFF336699 is used as the color itself.
                if (receiveTextColor == -1) {
                    finalReceiveTextColor = Color.BLACK;
                } else if (receiveTextColor == -2) {
                    finalReceiveTextColor = Color.WHITE;
                } else {
                    finalReceiveTextColor = receiveTextColor;
                }
                urlSpanTextView.setTextColor(finalReceiveTextColor);
                
                if (receiveBubbleColor != -1) {
                    urlSpanTextView.getBackground().setColorFilter(receiveBubbleColor, PorterDuff.Mode.SRC_IN);
                }
            }
        } else {
            // Apply default appearance
            if (messageItem.isSent()) {
                // Without custom settings both sides use style 0 with the layouts' own text colors
                // and sizes.
                urlSpanTextView.setBackgroundResource(BubbleStyleResources.sendBubbleIds[0]);
            } else {
                urlSpanTextView.setBackgroundResource(BubbleStyleResources.receiveBubbleIds[0]);
            }
        }

        // add top padding if the first message is a received message
        if (!messageItem.isSent() && position == 0) {
            // Only a received message in the first row gets this extra top space; setPadding also
            // sets the left, right and bottom padding to zero.
            int padding_top = context.getResources().getDimensionPixelSize(R.dimen.msg_list_item_recv_paddingtop);
            newView.setPadding(0, padding_top, 0, 0);
        }

        if (newView instanceof MessageListItem) {
            MessageListItem v = (MessageListItem) newView;
            // Binding runs after styling; the send type indicator is hidden on every row that is a
            // MessageListItem.
            v.bind(messageItem, false, position);
            sendTypeIndicator.setVisibility(View.GONE);
        }
        return newView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reload appearance settings before refreshing
        loadAppearanceSettings();
        // Settings are reloaded before the base call notifies the list, so the rows it redraws use
        // the new values.
        super.notifyDataSetChanged();
    }
}
