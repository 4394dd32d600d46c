/*
 * Shows one stored message as a list row. The text, date and selection views are looked up once
 * when inflation finishes. bind then fills them from a MessageItem for the current list mode and
 * keeps the item, so the adapter can read it back with getMessageItem until unbind clears it.
 */
package com.prinono.callfree.modules.msg.adapter.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.textfun.text.free.call.R;

/**
 * Row of the notices list: the notice text, its time and, while selecting, a check mark.
 */
public class PushListItemView extends LinearLayout {

    private TextView textView;
    private TextView dateView;
    private ImageView selectIndicator;
    private MessageItem messageItem;

    public PushListItemView(Context context) {
        super(context);
    }

    public PushListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All three views must exist in the inflated layout; bind uses them without null checks,
        // so it only works after onFinishInflate has run.
        textView = (TextView) findViewById(R.id.push_text);
        dateView = (TextView) findViewById(R.id.push_date);
        selectIndicator = (ImageView) findViewById(R.id.push_select_indicator);
    }

    public void bind(MessageItem item, ContactPermissions.ItemMode mode) {
        messageItem = item;
        CharSequence text = item.getCachedText();
        // Prefers the item's cached text and falls back to the raw body when no cached text is
        // set.
        textView.setText(text != null ? text : item.body);
        dateView.setText(item.timestamp);
        if (mode == ContactPermissions.ItemMode.edit) {
            selectIndicator.setVisibility(View.VISIBLE);
            // In edit mode a selected item shows ic_selected_circle_small and an unselected one
            // the white variant; outside edit mode the mark is GONE, so it takes no room in the
            // row.
            selectIndicator.setImageResource(item.isSelected()
                    ? R.drawable.ic_selected_circle_small : R.drawable.ic_selected_circle_white_small);
        } else {
            selectIndicator.setVisibility(View.GONE);
        }
    }

    public MessageItem getMessageItem() {
        return messageItem;
    }

    public void unbind() {
        // Only drops the item reference; the views keep showing the last bound content until bind
        // runs again.
        messageItem = null;
    }
}
