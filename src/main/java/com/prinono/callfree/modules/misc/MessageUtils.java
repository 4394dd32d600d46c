/*
 * Static helpers for a messaging screen: formatting message times, building a compose intent for a
 * number, describing a text-message row from a cursor, checking alphanumeric addresses, toggling
 * an auto-mode preference with its notification, and showing a discard-draft confirmation.
 * Timestamps gain detail as they age: the same day shows the time, the same year shows the date,
 * and other years show the date with the year. getTextMessageDetails reads fixed cursor column
 * indexes, so the cursor's projection must match that order.
 */
package com.prinono.callfree.modules.misc;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prinono.callfree.calllog.util.AddressUtils;
import com.prinono.callfree.calllog.provider.ThreadIdHelper;
import com.prinono.callfree.modules.sms.AppSettingsUtils;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.modules.sms.data.RecipientUtils;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import app.util.LinkLogger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MessageUtils {
    /**
     * Static and overwritten by each showDraftDialog call; the no button dismisses whichever
     * dialog is current.
     */
    public static Dialog draftDialog;

    /**
     * Format the timestamp of the message.
     */
    public static String formatTimestamp(Context context, long timestamp) {
        return formatTimestampDetailed(context, timestamp, false);
    }

    /**
     * Format the timestamp of the message.
     */
    public static String formatTimestampDetailed(Context context, long timestamp, boolean detailedTime) {
        long now = System.currentTimeMillis();

        Time then = new Time();
        then.set(timestamp);
        Time nowTime = new Time();
        nowTime.set(now);

        int format_flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT |
                DateUtils.FORMAT_ABBREV_ALL |
                DateUtils.FORMAT_CAP_AMPM;
        if (detailedTime) {
            format_flags |= DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_SHOW_DATE;
        }

        // If the message is from a different year, show the date.
        if (then.year != nowTime.year) {
            format_flags |= DateUtils.FORMAT_SHOW_YEAR |
                    DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != nowTime.yearDay) {
            format_flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            format_flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, timestamp, format_flags);
    }

    /**
     * Resolves the thread for the number's recipients, builds the intent for that thread, then
     * clears the recipient object.
     */
    public static Intent createComposeIntent(Context context, String number) {
        RecipientUtils recipientUtils = RecipientUtils.getByNumbers(number, false, true);

        Intent intent = ComposeMessageActivity.createIntent(context, Conversation.getThreadId(context, recipientUtils));
        recipientUtils.clear();
        return intent;
    }

    public static String getTextMessageDetails(Context context, Cursor cursor) {
        LinkLogger.verbose("Mms","getTextMessageDetails");
        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();
        details.append(res.getString(R.string.message_type_label));
        details.append(res.getString(R.string.text_message));

        details.append('\n');

        // An outgoing-folder type gets the "to" label and any other type gets the "from" label;
        // column 3 supplies the address.
        int type = cursor.getInt(8);
        if(AddressUtils.isOutgoingFolder(type)) {

            details.append(res.getString(R.string.to_address_label));
        } else {
            details.append(res.getString(R.string.from_label));
        }
        details.append(cursor.getString(3));
        // Type 1 gets a sent-date line plus the received label, type 3 the saved label, and every
        // other type the sent label.
        if (type == 1) {
            // Incoming messages are date sent; sent date is a long int number of
            // milliseconds past the epoch.
            long dateSent = cursor.getLong( 6);
            // A dateSent of zero or less adds no line.
            if (dateSent > 0) {  
                details.append('\n');
                details.append(res.getString(R.string.sent_label));
                details.append(formatTimestampDetailed(context, dateSent, true));
            }
        }
        details.append('\n');
        if (type == 3) {
            details.append(res.getString(R.string.saved_label));
        } else if(type == 1){
            details.append(res.getString(R.string.received_label));
        } else {
            details.append(res.getString(R.string.sent_label));
        }
        long timeStamp = cursor.getLong( 5);
        details.append(formatTimestampDetailed(context, timeStamp, true));
        // For type 2, the column 6 value is shown under the delivered label.
        if (type == 2) {
            long dateSent = cursor.getLong( 6);
            if (dateSent > 0) {
                details.append('\n');
                details.append(res.getString(R.string.delivered_label));
                details.append(formatTimestampDetailed(context, dateSent, true));
            }
        }
        int errorCode = cursor.getInt( 11);
        // An error code of zero adds nothing.
        if (errorCode != 0) {
            details.append('\n');
            details.append(res.getString(R.string.error_code_label));
            details.append(errorCode);
        }
        return details.toString();

    }
    /**
     * Returns false when address checking is disabled or the length falls outside the configured
     * minimum to maximum. Otherwise the first character must be a letter and the rest letters,
     * digits or dots: "a.b1" passes, "1abc" fails.
     */
    public static boolean isValidAddressFormat(String address) {
        if (!AppSettingsUtils.isAddressCheckEnabled()) {
            return false;
        }

        int len = address == null ? 0 : address.length();
        if (len < AppSettingsUtils.getMinAddressLength() || len > AppSettingsUtils.getMaxAddressLength()) {
            return false;
        }

        char c = address.charAt(0);
        if (!Character.isLetter(c)) {
            return false;
        }
        for (int i = 1; i < len; i++) {
            c = address.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '.') {
                return false;
            }
        }
        return true;
    }

    private static final char[] phoneNumberSeparators;

    private static HashMap separatorMap;

    private static final ConcurrentHashMap<Long, Integer> mLastThreadHistoryMap = new ConcurrentHashMap<Long, Integer>(
            20);

    static{
        phoneNumberSeparators = new char[] {
                '-', '.', ',', '(', ')', ' ', '/', '\\', '*', '#', '+'
        };
    }


    static {
        // Each separator maps to itself, so the map works as a lookup set.
        separatorMap = new HashMap(phoneNumberSeparators.length);
        separatorMap.clear();
        for (int i = 0; i < phoneNumberSeparators.length; ++i) {
            separatorMap.put(phoneNumberSeparators[i], phoneNumberSeparators[i]);
        }
    }

    public static boolean isNotificationThread(Context context, long threadId) {
        // True when threadId equals the thread resolved for the conv_noti_name string.
        return ThreadIdHelper.getThreadId(context, context.getString(R.string.conv_noti_name)) == threadId;
    }
    /**
     * Stores the preference, then shows the auto-mode notification or cancels notification id
     * 1601.
     */
    public static void setAutoMode(Context context, boolean enable){
        SettingsStore.getInstance().putBoolean("pref_auto_mode", enable);
        if(enable){
            MessagingNotification.showAutoModeNotification(context);
        }else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1601);
        }

    }

    /**
     * Fills the like_us_dialog layout with the discard texts. Yes runs the caller's listener
     * without dismissing; no dismisses draftDialog.
     */
    public static void showDraftDialog(Context context, View.OnClickListener clickListener) {
        View v = LayoutInflater.from(context).inflate(R.layout.like_us_dialog, null);

        TextView nope = (TextView)v.findViewById(R.id.like_us_nope);
        TextView yes = (TextView)v.findViewById(R.id.like_us_yes);
        TextView title = (TextView)v.findViewById(R.id.like_us_title);
        TextView message = (TextView)v.findViewById(R.id.like_us_message);
        title.setText(R.string.discard_message_title);
        message.setText(R.string.discard_message_reason);
        yes.setText(R.string.yes);
        nope.setText(R.string.no);

        draftDialog = CallUtils.showCenteredDialog(context, v);
        yes.setOnClickListener(clickListener);
        nope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draftDialog.dismiss();
            }
        });
    }
}
