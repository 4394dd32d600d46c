/*
 * Shows popup messages as swipeable pages, newest first, and reports page changes and taps to one
 * listener. The list messages is what the inner adapter pages over. Additions and removals change
 * the list, then call notifyDataSetChanged, which relies on getItemPosition matching each page
 * view's tag against the list to keep or drop views. currentIndex tracks the selected page; the
 * page-change listener and removals update it, and getActiveMessage and the listener callbacks
 * read it.
 */
package com.prinono.callfree.modules.msg.popup;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconTextView;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

public class SmsPager extends ViewPager {
    public interface SmsChangeListener {
        void onMessagesChanged(PopupMessage message, int total, int current);

        void onMessageClicked(PopupMessage message, int index);
    }

    /**
     * Result codes returned by removeMessage and removeCurrent.
     */
    public static int REMOVED = 0;
    public static int NOT_REMOVED = 1;
    public static int BUSY = 2;
    Context context;
    List<PopupMessage> messages = new ArrayList<PopupMessage>();
    SmsChangeListener smsChangeListener;
    MessagePagerAdapter adapter;
    /**
     * Index into messages of the selected page; getActiveMessage reads it with no bounds check.
     */
    int currentIndex;
    private volatile boolean removing = false;
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (smsChangeListener != null) {
                smsChangeListener.onMessageClicked(getActiveMessage(), currentIndex);
            }
        }
    };

    public SmsPager(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public void addMessage(PopupMessage pm) {
        // Inserting at the front shifts every existing message's index up by one, and
        // setCurrentItem(0) then selects the new message.
        messages.add(0, pm);
        getAdapter().notifyDataSetChanged();
        setCurrentItem(0);
    }

    void init(Context context) {
        this.context = context;
        adapter = new MessagePagerAdapter();
        setAdapter(adapter);
        setOnPageChangeListener(new PageChangeListener());
    }

    void notifySmsChanged() {
        if (smsChangeListener != null) {
            smsChangeListener.onMessagesChanged(getActiveMessage(), messages.size(), currentIndex);
        }
    }

    public int removeCurrent() {
        return removeMessage(currentIndex);
    }

    public synchronized int removeMessage(int position) {
        if (removing) {
            return BUSY;
        }

        int size = messages.size();
        // A sole remaining message is never removed, and neither is a position outside 0 to
        // size-1.
        if (size <= 1) {
            return NOT_REMOVED;
        }

        if (position >= size || position < 0) {
            return NOT_REMOVED;
        }

        removing = true;
        // Removing an earlier page shifts the current page down, unless the current page is the
        // last one. Example: with five messages, current 3, removing 1 makes current 2.
        if (position < currentIndex) {
            if (currentIndex != messages.size() - 1) {
                --currentIndex;
            }
        }
        messages.remove(position);
        // For the removed message's view, getItemPosition now returns POSITION_NONE, so the pager
        // destroys that view.
        getAdapter().notifyDataSetChanged();
        notifySmsChanged();
        removing = false;
        return REMOVED;
    }

    public class PageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            currentIndex = index;
            if (smsChangeListener != null) {
                smsChangeListener.onMessagesChanged(getActiveMessage(), messages.size(), currentIndex);
            }
        }
    }

    final class MessagePagerAdapter extends PagerAdapter {

        public MessagePagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Detaches the shared clickListener from a page view that is being discarded.
            view.findViewById(R.id.sms_body).setOnClickListener(null);
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // The tag is the message set in instantiateItem. Returning its current index keeps
            // views across inserts and removals, and POSITION_NONE drops views whose message is
            // gone.
            Object objTag = ((View) object).getTag();
            for (int i = 0; i < messages.size(); i++) {
                if (objTag.equals(messages.get(i))) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "" + position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PopupMessage pm = messages.get(position);
            View view = createPageView(pm);
            container.addView(view);
            view.setTag(pm);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

    }

    View createPageView(PopupMessage pm) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_sms_item, null);
        EmojiconTextView body = (EmojiconTextView) view.findViewById(R.id.sms_body);
        TextView tv = (TextView) view.findViewById(R.id.sms_timestamp);

        SettingsStore pref = SettingsStore.getInstance();
        int currVers = Build.VERSION.SDK_INT;
        // The emoji style is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException.
        int emojiStyle = Integer.parseInt(pref.getString("kbd_emoji_style", "0"));
        body.setmEmojiStyle(emojiStyle);
        body.setText(pm.getBody());
        body.setOnClickListener(clickListener);

        // kk gives hours 1 to 24 rather than 0 to 23.
        String mDateFormat = "yyyy-MM-dd kk:mm";
        tv.setText(DateFormat.format(mDateFormat, pm.getDate()));
        return view;
    }

    public PopupMessage getActiveMessage() {
        // Throws IndexOutOfBoundsException if no message has been added yet.
        return messages.get(currentIndex);
    }

    public void setSmsChangeListener(SmsChangeListener smsChangeListener) {
        this.smsChangeListener = smsChangeListener;
    }
}
