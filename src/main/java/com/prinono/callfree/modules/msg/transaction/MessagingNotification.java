package com.prinono.callfree.modules.msg.transaction;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.calllog.util.AddressUtils;
import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.modules.sms.AppSettingsUtils;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.modules.calling.CallingActivity;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.msg.widget.MsgWidgetProvider;
import com.prinono.callfree.modules.number.PickNumberActivity;
import com.prinono.callfree.modules.wear.WearNotificationIntents;
import com.prinono.callfree.service.NotificationService;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import com.prinono.callfree.util.Logger2;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MessagingNotification {
    /**
     * Column order matters because cursors from this projection are read by index: 0 is thread_id,
     * 1 date, 2 address and 4 body, in collectUnseenMessages and buildDeliveryToast.
     */
    private static final String[] messageProjection = {"thread_id", "date", "address", "subject", "body"};

    /**
     * Single-column projection for getThreadIdForUri, which finds the column by name and falls
     * back to -2 when it is absent.
     */
    private static final String[] threadIdProjection = {"thread_id"};
    /**
     * queryUndeliveredThreads reads this column by index 0, so it must stay first.
     */
    private static final String[] undeliveredProjection = {"thread_id"};

    /**
     * Thread the user currently has open, written by setCurrentThreadId and read by
     * blockingUpdateNewMessageIndicator, both inside synchronized(lock). Its start value 0 matches
     * no incoming message, since the check there also requires newMsgThreadId > 0.
     */
    private static long currentThreadId;
    /**
     * One stateless comparator shared by every TreeSet of pending notifications, ordering entries
     * newest first.
     */
    private static final NotificationDateComparator dateComparator = new NotificationDateComparator();
    /**
     * Provider listing undelivered messages; queryUndeliveredThreads narrows it to rows with
     * read=0.
     */
    private static final Uri undeliveredUri = Uri.parse("content://tf_mmssms/undelivered");
    /**
     * Monitor for currentThreadId, so the "is this the open thread" test and the ringtone-only
     * shortcut see one consistent value.
     */
    private static final Object lock = new Object();
    /**
     * Delete intent for new-message notifications; stays null until registerDeletedReceiver builds
     * it.
     */
    private static Intent deletedIntent;
    /**
     * Delete intent for expiry notices; showNumberExpired writes extras into this shared instance,
     * so it also depends on registerDeletedReceiver having run.
     */
    private static Intent expiredDeletedIntent;
    /**
     * A single receiver instance, registered by registerDeletedReceiver for both delete actions.
     */
    private static OnDeletedReceiver deletedReceiver = new OnDeletedReceiver();
    /**
     * Handler() without a Looper argument binds to the looper of the thread that first loads this
     * class. Toasts and the ringtone stop are posted here, so they run on that thread even when
     * triggered from the background worker.
     */
    private static Handler handler = new Handler();
    /**
     * Reused across calls: postNewMessageNotification clears it and refills it from settings every
     * time it builds a notification.
     */
    private static List<String> quickResponses = new ArrayList<>();

    /**
     * Silent failure notice: passes false for both isFailedDownload and play, with no thread id,
     * so no sound or vibration is configured.
     */
    public static void showSendFailed(Context context) {
        boolean play = false;
        postFailedNotification(context, play, 0, play);
    }

    /**
     * Send-failure notice whose sound and vibration depend on alert; a failed download is never
     * reported through this entry point.
     */
    public static void showSendFailedAlerting(Context context, boolean alert) {
        postFailedNotification(context, false, 0, alert);
    }

    /**
     * Plays the message sound instead of posting a notification, used when a message arrives in
     * the thread already on screen. Uses the stored ringtone, or the system notification URI when
     * none is stored, and does nothing when messages are muted or the stored string is empty.
     */
    private static void playMessageRingtone(final Context context) {
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String defaultValue = defaultUri.toString();
        final String uriStr = SettingsStore.getInstance().getString("pref_key_msg_ringtone", defaultValue);

        boolean vibrateOnly = CallUtils.isMsgMuted(context);
        if (vibrateOnly || TextUtils.isEmpty(uriStr)) {
            return;
        }
        Uri ringtoneUri = Uri.parse(uriStr);
        final RingtonePlayer player = new RingtonePlayer("Mms");
        player.play(context, ringtoneUri, false, 5, 0.25f);
        // Stops the player 5000 ms later on the shared handler, so one call sounds for about five
        // seconds at most; a second call within that window starts another player with its own
        // stop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.stop();
                }
            }
        }, 5000);
    }

    /**
     * Full-screen incoming-call notice with maximum priority and the "call" category, tied to the
     * service through startForeground. The id 1602 is also used by showDialingNotification,
     * showIncomingCallActions and showOngoingCall, so each replaces whichever of these was shown
     * before.
     */
    public static void showIncomingCall(Context context, String number, Service service) {
        Intent answerIntent = new Intent(context, CallingActivity.class);
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        answerIntent.setAction("com.prinono.callfree.ANWSER_CALL");
        answerIntent.putExtra("number", number);
        PendingIntent activity = PendingIntent.getActivity(context, 0, answerIntent,
                CallUtils.getPendingIntentFlags());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Title is the contact name when the number is in the contacts database, otherwise the
        // formatted number; the same rule appears in every call notification below.
        ContactInfo c = ContactInfo.get(number, true);
        String s = c.existsInDatabase() ? c.getName() : PhoneNumberUtils2.formatNumber(number);
        builder.setContentTitle(s);
        Resources res = context.getResources();
        // Body is HTML: the incoming-call text, five spaces, then the click-to-answer text in a
        // blue font tag, which Html.fromHtml turns into a colored span.
        StringBuilder title = new StringBuilder(res.getString(R.string.incoming_call)).append("     <font color=\"#0080ff\">")
                .append(res.getString(R.string.click_to_answer)).append("</font>");
        builder.setContentText(Html.fromHtml(title.toString()));
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_logo_noti);
        builder.setShowWhen(false);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory("call");
        builder.setFullScreenIntent(activity, true);

        NotificationManager mgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // showIncomingCallActions creates the same channel id with default importance; the
            // system keeps the settings of whichever call creates the channel first.
            NotificationChannel channel = new NotificationChannel("incoming channel", context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            mgr.createNotificationChannel(channel);
            builder.setChannelId("incoming channel");
        }
        Notification notification = builder.build();
        notification.icon = R.drawable.ic_logo_noti;
        // The user cannot swipe it away.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Exceptions from startForeground are dropped here, so the call flow goes on without a
        // foreground notice; the other startForeground calls in this class have no such guard.
        try {
            service.startForeground(1602, notification);
        } catch (Exception e) {
        }
    }

    /**
     * Record the open thread so a message arriving in it only plays a sound instead of raising a
     * notification.
     */
    public static void setCurrentThreadId(long threadId) {
        synchronized (lock) {
            currentThreadId = threadId;
        }
    }

    /**
     * Toast is posted to the shared handler rather than shown directly, because callers may be on
     * a background thread. Nothing happens when show is false or message notifications are turned
     * off; duration is narrowed to int for ToastHelper.
     */
    private static void showToast(final Context context, boolean show, final CharSequence text, final long duration) {
        if (!show) {
            return;
        }
        if (!MessagingPreferenceActivity.getNotificationEnabled(context)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    ToastHelper.makeText(context, text, ((int) duration)).show();
                }
            }
        });
    }

    /**
     * Posts or replaces notification 123 for the unseen messages in notificationSet, which must be
     * non-empty and newest first, as first() throws on an empty set. isReplyAction controls
     * ticker, sound and vibration; uniqueThreadCount decides whether the tap opens one
     * conversation or the conversation list; and threadId is where the wear reply is sent.
     */
    @SuppressLint({"StringFormatMatches"})
    private static void postNewMessageNotification(Context context, boolean isReplyAction, int uniqueThreadCount, SortedSet<NotificationInfo> notificationSet, long threadId) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (!MessagingPreferenceActivity.getNotificationEnabled(context)) {
            return;
        }
        int messageCount = notificationSet.size();
        NotificationInfo mostRecentNotification = notificationSet.first();
        NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        noti.setWhen(mostRecentNotification.timeMillis);
        // A ticker appears only for a known thread id; blockingUpdateNewMessageIndicator passes
        // false when the id is -2.
        if (isReplyAction) {
            noti.setTicker(mostRecentNotification.ticker);
        }

        TaskStackBuilder tsb = TaskStackBuilder.create(context);

        Bitmap avatar = null;
        Resources res = context.getResources();
        CharSequence ticker = null;
        // Several threads: the tap opens the conversation list through ACTION_MAIN with the
        // mms-sms type, and the title is the message count. One thread: the title is the sender,
        // their avatar becomes the large icon, and the back stack is ComposeMessageActivity's
        // parents plus that thread's click intent.
        if (uniqueThreadCount > 1) {
            Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainActivityIntent.setType("vnd.android-dir/mms-sms");
            tsb.addNextIntent(mainActivityIntent);
            ticker = context.getString(R.string.message_count_notification,
                    messageCount);
        } else {
            ticker = mostRecentNotification.title;
            // The result of getAvatar is cast to BitmapDrawable, so it must be a BitmapDrawable or
            // null here.
            BitmapDrawable contactDrawable = (BitmapDrawable) mostRecentNotification.contact.getAvatar(context, null);
            if (contactDrawable != null) {
                avatar = (contactDrawable).getBitmap();
                if (avatar != null) {
                    int idealIconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    int idealIconWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    // Only avatars shorter than the system large-icon height are scaled, and then
                    // to exactly the ideal width and height. Example: a 48 px avatar with a 64x64
                    // ideal becomes 64x64, while a 128 px avatar is used unchanged.
                    if (avatar.getHeight() < idealIconHeight) {
                        avatar = Bitmap.createScaledBitmap(
                                avatar, idealIconWidth, idealIconHeight, true);
                    }

                    if (avatar != null) {
                        noti.setLargeIcon(avatar);
                    }
                }
            }
            tsb.addParentStack(ComposeMessageActivity.class);
            tsb.addNextIntent(mostRecentNotification.clickIntent);
        }
        noti.setSmallIcon(R.drawable.stat_notify_sms);
        noti.setContentTitle(ticker);
        // 0 is the default priority.
        noti.setPriority(0);
        noti.setContentIntent(tsb.getPendingIntent(0, CallUtils.getPendingIntentFlags()));
        noti.setCategory("msg");
        // Each message's contact URI is added as a person, so several messages from one sender add
        // the same URI more than once; skipped below Lollipop or when the contact has no URI.
        for (NotificationInfo info : notificationSet) {
            Uri uri = info.contact.getPersonUri();
            if (!(uri == null || sdkInt < Build.VERSION_CODES.LOLLIPOP)) {
                noti.addPerson(uri.toString());
            }
        }
        int defaults = 0;
        NotificationChannel channel = null;
        String channelId = "message channel";
        // On API 26 and later, sound, vibration and lights come from the channel. Once a channel
        // id exists, the system keeps its first settings (even when it is deleted and made again),
        // so each message sound, and silence, has a channel of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Example: silent mode or muted messages give "message channel silent"; otherwise the
            // id is "message channel " plus the stored ringtone string, or "message channel
            // default" when no ringtone is stored. A changed ringtone thus gets a new channel that
            // picks up the new sound.
            channelId += MessagingPreferenceActivity.isSilentMode(context) || CallUtils.isMsgMuted(context) ? " silent"
                    : " " + SettingsStore.getInstance().getPreferences().getString("pref_key_msg_ringtone", "default");
            channel = new NotificationChannel(channelId, context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
        }
        // Outside silent mode, sound and vibration are set only for reply actions (known thread
        // ids), while lights are set for every notification.
        if (!MessagingPreferenceActivity.isSilentMode(context)) {
            if (isReplyAction) {
                boolean vibrate = false;
                SharedPreferences prefs = SettingsStore.getInstance().getPreferences();
                // The boolean pref_key_vibrate wins when present. Otherwise the string
                // pref_key_vibrateWhen must equal "always"; any other value, or none, means no
                // vibration.
                if (prefs.contains("pref_key_vibrate")) {
                    vibrate = prefs.getBoolean("pref_key_vibrate", false);
                } else {
                    String vibrateWhen;
                    if (prefs.contains("pref_key_vibrateWhen")) {
                        vibrateWhen = prefs.getString("pref_key_vibrateWhen", null);
                    } else {
                        vibrateWhen = null;
                    }
                    vibrate = "always".equals(vibrateWhen);
                }
                if (vibrate) {
                    // Used only where no channel applies.
                    if (sdkInt < Build.VERSION_CODES.O || channel == null) {
                        defaults = Notification.DEFAULT_VIBRATE;
                    } else {
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{100, 100, 200});
                    }
                }

                String ringtoneStr = prefs.getString("pref_key_msg_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                // With messages muted or an empty ringtone setting, the sound is set to null,
                // leaving only vibration when that is enabled.
                boolean vibrateOnly = CallUtils.isMsgMuted(context) || TextUtils.isEmpty(ringtoneStr);
                Uri uri = null;
                if (!vibrateOnly) {
                    uri = Uri.parse(ringtoneStr);
                }
                // From API 26 the sound goes on the channel, since a channel's sound overrides the
                // builder's; older versions set it on the builder.
                if ((sdkInt >= Build.VERSION_CODES.O) && channel != null) {
                    if (uri != null) {
                        channel.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    } else {
                        channel.setSound(null, null);
                    }
                } else {
                    Uri uri2;
                    if (vibrateOnly) {
                        uri2 = null;
                    } else {
                        uri2 = Uri.parse(ringtoneStr);
                    }
                    noti.setSound(uri2);
                }
            }
            if (sdkInt < Build.VERSION_CODES.O || channel == null) {
                // Added even when isReplyAction is false.
                defaults |= Notification.DEFAULT_LIGHTS;
            } else {
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.setShowBadge(true);
            }
        } else if (channel != null) {
            // Silent: a new channel would otherwise take the system's default sound.
            channel.setSound(null, null);
        }
        // The channel is registered only now, after every setting above, because settings applied
        // after createNotificationChannel would not reach an existing channel; older versions get
        // the accumulated defaults flags instead.
        if ((sdkInt >= Build.VERSION_CODES.O) && channel != null) {
            mNotificationMgr.createNotificationChannel(channel);
            noti.setChannelId(channelId);
        } else {
            noti.setDefaults(defaults);
        }
        // deletedIntent is built only by registerDeletedReceiver, so that must have run before a
        // notification is posted. Swiping the notification away fires it, and OnDeletedReceiver
        // then marks all conversations as seen.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, deletedIntent, CallUtils.addAllowUnsafeFlag(0));
        noti.setDeleteIntent(pending);

        quickResponses.clear();
        String key = "pref_quick_response_list";
        SettingsStore store = SettingsStore.getInstance();
        // The setting holds a JSON array of strings decoded with Gson; when it is missing or empty
        // the default_quick_response resource array is used.
        String quickResponseStr = store.getString(key, null);
        if (TextUtils.isEmpty(quickResponseStr)) {
            List<String> responses =
                    Arrays.asList(context.getResources().getStringArray(R.array.default_quick_response));
            quickResponses.addAll(responses);
        } else {
            Gson gson = new Gson();
            List<String> quickResponses = gson.fromJson(quickResponseStr, new TypeToken<List<String>>() {
            }.getType());
            MessagingNotification.quickResponses.addAll(quickResponses);
        }
        int size = quickResponses.size();
        String[] results = new String[size];
        quickResponses.toArray(results);
        // The RemoteInput key is what the reply handler reads the chosen or spoken text from; the
        // choices are the quick responses in their stored order.
        RemoteInput.Builder quickReplyAction = new RemoteInput.Builder("com.prinono.callfree.modules.wear.notifications.QUICK_REPLY");
        quickReplyAction.setLabel(context.getString(R.string.reply));
        quickReplyAction.setChoices(results);
        RemoteInput wearableExtender = quickReplyAction.build();

        // The reply goes to the threadId argument (the caller's newMsgThreadId), with request code
        // 10001, not to a thread taken from notificationSet.
        PendingIntent resultPendingIntent = WearNotificationIntents.getReplyPendingIntent(context, 10001, threadId);

        // Build the 'reply' action with:
        //  - the 'reply' label and icon
        //  - the PendingIntent to fire when the user invokes the action
        //  - any remote inputs to fill in (i.e. a voice response or a canned response the user selects)
        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(R.drawable.ic_reply,
                context.getString(R.string.reply), resultPendingIntent);
        // Add the remote input to the action to allow quick replies
        action.addRemoteInput(wearableExtender);
        NotificationCompat.Action replyAction = action.build();
        // The reply action is added only through WearableExtender, so it appears on paired
        // wearables, not as an action button on the phone.
        NotificationCompat.WearableExtender style = new NotificationCompat.WearableExtender();
        style.addAction(replyAction);
        noti.extend(style);

        Notification notification = null;
        // Three layouts: one message gets BigTextStyle with its own text, several messages in one
        // thread get all their texts joined, and several threads get InboxStyle with one line per
        // thread.
        if (messageCount == 1) {
            // We've got a single message
            noti.setContentText(mostRecentNotification.formatBigMessage(context));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(noti);
            bigText.bigText(mostRecentNotification.formatBigMessage(context));
            notification = bigText.build();
        } else {
            if (uniqueThreadCount == 1) {
                // We've got multiple messages for the same thread.
                // Starting with the oldest new message, display all the new messages.
                SpannableStringBuilder buf = new SpannableStringBuilder();

                // The array follows the set's newest-first order, so the loop below runs from the
                // end to print the oldest first. Example: messages at 10:00, 10:05 and 10:07 are
                // stored as [10:07, 10:05, 10:00] and printed as 10:00, 10:05, 10:07, one per
                // line.
                NotificationInfo[] notificationInfos =
                        notificationSet.toArray(new NotificationInfo[messageCount]);

                // Show a single notification content area containing all the new messages.
                for (int i = notificationInfos.length - 1; i >= 0; i--) {
                    NotificationInfo notificationInfo = notificationInfos[i];
                    buf.append(notificationInfo.formatBigMessage(context));
                    if (i != 0) {
                        buf.append('\n');
                    }
                }
                noti.setContentText(context.getString(R.string.message_count_notification, messageCount));
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(noti);
                bigText.bigText(buf);
                bigText.setSummaryText((avatar == null) ? null : " ");
                notification = bigText.build();

            } else {
                // Build a set of the most recent notification per threadId.
                HashSet<Long> uniqueThreads = new HashSet<Long>(messageCount);
                ArrayList<NotificationInfo> mostRecentNotifPerThread =
                        new ArrayList<NotificationInfo>();
                Iterator<NotificationInfo> notifications = notificationSet.iterator();
                while (notifications.hasNext()) {
                    NotificationInfo notificationInfo = notifications.next();
                    // Since iteration is newest first, the first entry met for a thread is its
                    // latest message, and the list ends up ordered by each thread's latest
                    // message.
                    if (!uniqueThreads.contains(notificationInfo.threadId)) {
                        uniqueThreads.add(notificationInfo.threadId);
                        mostRecentNotifPerThread.add(notificationInfo);
                    }
                }

                // When collapsed, show all the senders separated by commas
                noti.setContentText(buildSenderSummary(context, mostRecentNotifPerThread));
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(noti);
                inboxStyle.setSummaryText(" ");

                // Show at most 8 threads when expanded
                int uniqueThreadCountToShow = Math.min(8, mostRecentNotifPerThread.size());

                for (int i = 0; i < uniqueThreadCountToShow; i++) {
                    NotificationInfo info = mostRecentNotifPerThread.get(i);
                    inboxStyle.addLine(info.formatInboxMessage(context));
                }

                notification = inboxStyle.build();

                uniqueThreads.clear();
                mostRecentNotifPerThread.clear();
            }
        }
        // Fixed id 123, so each call replaces the previous new-message notification;
        // blockingUpdateNewMessageIndicator cancels the same id when nothing is unseen.
        mNotificationMgr.notify(123, notification);
    }

    /**
     * Clears send-failure notice 789 only when every unread undelivered message lies in threadId.
     * Example: undelivered rows in threads 7 and 7 give {7, 7}, which cancels for thread 7; rows
     * in 7 and 9 give {7, 0}, and the notice stays.
     */
    public static void cancelFailedIfThreadRead(Context context, long threadId) {
        long[] result = {0, 0};
        if (queryUndeliveredThreads(context, result) > 0 &&
                result[0] == threadId && result[1] != 0) {
            cancelNotification(context, 789);
        }
    }

    /**
     * Reads incoming (type 1) unseen messages newest first, skips senders marked blocked, and
     * turns each row into a NotificationInfo in notificationSet while recording its thread id.
     * Rows with the same date compare equal in the TreeSet, so only the first of them is kept.
     */
    private static final void collectUnseenMessages(
            Context context, Set<Long> uniqueThreads, SortedSet<NotificationInfo> notificationSet) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = SmsProviderHelper.query(
                    context,
                    resolver,
                    AddressUtils.CONTENT_URI,
                    messageProjection, "(type = 1 AND seen = 0)", null,
                    "date desc");
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                // Indices follow messageProjection: 2 address, 4 body, 0 thread_id, 1 date.
                String address = cursor.getString(2);
                ContactInfo contact = ContactInfo.get(address, false);
                if (contact.isBlocked()) {
                    continue;
                }
                String message = cursor.getString(4);
                long threadId = cursor.getLong(0);
                long timeMillis = cursor.getLong(1);
                if (Logger2.isLoggable("Mms", 2)) {
                    Logger2.log("Mms", "addSmsNotificationInfos: count=" + cursor.getCount() +
                            ", addr=" + address + ", thread_id=" + threadId);
                }
                // Passes null as data, so these entries have no subject and no attachment.
                NotificationInfo info = createNotificationInfo(context, true, address, message, null, threadId, timeMillis, null, contact, 0);
                notificationSet.add(info);
                uniqueThreads.add(threadId);
                uniqueThreads.add(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Entry point after a message arrives: refreshes the new-message notification on a new thread,
     * the failure notice through an AsyncTask and the widget, without waiting for any of them.
     * isStatusMessage is false here, so no delivery toast is shown from this path.
     */
    public static void updateNewMessageIndicator(Context context, long newMsgThreadId) {
        nonBlockingUpdateNewMessageIndicator(context, newMsgThreadId, false);
        updateFailedNotificationAsync(context);
        MsgWidgetProvider.notifyDatasetChanged(context);
    }

    /**
     * Does its provider queries on the calling thread, so calls from the UI thread block it;
     * nonBlockingUpdateNewMessageIndicator runs it on a fresh thread instead.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, long newMsgThreadId,
                                                         boolean isStatusMessage) {
        // Threads that MessageUtils marks as notification threads get no update at all.
        if (MessageUtils.isNotificationThread(context, newMsgThreadId)) {
            return;
        }
        // Only the default SMS app shows message notifications; otherwise any existing one is
        // removed.
        if (!AppSettingsUtils.isDefaultSmsApp(context)) {
            cancelNotification(context, 123);
            if (Logger2.isLoggable("Mms", 2)) {
                Logger2.log("Mms", "blockingUpdateNewMessageIndicator: not the default sms app - skipping notification");
            }
            return;
        }
        SortedSet<NotificationInfo> notificationSet =
                new TreeSet<NotificationInfo>(dateComparator);
        Set<Long> uniqueThreads = new HashSet<Long>(4);
        collectUnseenMessages(context, uniqueThreads, notificationSet);
        if (notificationSet.isEmpty()) {
            cancelNotification(context, 123);
        } else {

            if (Logger2.isLoggable("Mms", 2)) {
                Logger2.log("Mms", "blockingUpdateNewMessageIndicator: count=" + notificationSet.size() +
                        ", newMsgThreadId=" + newMsgThreadId);
            }
            boolean isReplyAction;
            synchronized (lock) {
                // A message for the open thread that is still unseen only plays the ringtone and
                // returns early, skipping both the notification and the delivery toast. Requiring
                // newMsgThreadId > 0 rules out 0 and the -2 "unknown thread" value.
                if (newMsgThreadId > 0 &&
                        newMsgThreadId == currentThreadId &&
                        uniqueThreads.contains(newMsgThreadId)) {
                    playMessageRingtone(context);
                    return;
                }
                // -2 is what getThreadIdForUri returns when no thread id is found; such updates
                // post without ticker, sound or vibration, though lights are still applied.
                isReplyAction = newMsgThreadId != -2L;
            }
            postNewMessageNotification(context, isReplyAction, uniqueThreads.size(), notificationSet, newMsgThreadId);
        }
        // Looks up the latest undelivered-status sent message on every run, but the toast appears
        // only when isStatusMessage is true.
        DeliveryToast toast = buildDeliveryToast(context);
        if (toast != null) {
            toast.show(context, isStatusMessage);
        }
        notificationSet.clear();
        uniqueThreads.clear();
    }

    /**
     * Builds "Name: body date" with the name and ": " in bold, newlines replaced by spaces, and
     * empty parts left out. Example: name Ann, body "hi\nyou", date "9:00" gives "Ann: hi you
     * 9:00" with "Ann: " bold. A null name gives a leading ": ".
     */
    protected static CharSequence buildNotificationText(Context context, String addr,
            String body, String date) {

        String address = ContactInfo.get(addr, true).getName();
        StringBuilder buf = new StringBuilder(address == null ? "" : address.replace('\n', ' ').replace('\r', ' '));
        buf.append(':').append(' ');
        // Taken after ": " is appended, so the bold span covers the separator too.
        int offset = buf.length();
        if (!TextUtils.isEmpty(body)) {
            body = body.replace('\n', ' ').replace('\r', ' ');
            buf.append(body).append(' ');
        }
        if (!TextUtils.isEmpty(date)) {
            date = date.replace('\n', ' ').replace('\r', ' ');
            buf.append(date);
        }

        SpannableString spanText = new SpannableString(buf.toString());
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Logger2.log("Mms", "cancelNotification");
        nm.cancel(notificationId);
    }

    /**
     * Joins the senders' names with the enumeration_comma separator and styles the whole string as
     * primary text. Example: Ann and Bob give "Ann, Bob".
     */
    private static CharSequence buildSenderSummary(Context context,
                                                   ArrayList<NotificationInfo> senders) {
        TextAppearanceSpan notificationSubjectSpan = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);

        final String separator = context.getString(R.string.enumeration_comma); // ", "
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        final int len = senders.size();
        for (int i = 0; i < len; i++) {
            ContactInfo ci = senders.get(i).contact;
            if (i > 0) {
                spannableStringBuilder.append(separator);
            }
            spannableStringBuilder.append(ci.getName());
        }
        spannableStringBuilder.setSpan(notificationSubjectSpan, 0, spannableStringBuilder.length(), 0);
        return spannableStringBuilder;
    }

    /**
     * The click intent opens the message's thread; when no running process carries this app's
     * package name, its flags are replaced with NEW_TASK, CLEAR_TOP and SINGLE_TOP. data is stored
     * as the subject and passed in buildNotificationText's body position, while the message goes
     * in its date position, so with null data the ticker reads "Name: message".
     */
    private static final NotificationInfo createNotificationInfo(
            Context context, boolean isSms, String address, String body,
            String data, long threadId, long timeMillis, Bitmap attachment,
            ContactInfo contact, int attachmentType) {

        Intent clickIntent = ComposeMessageActivity.createIntent(context, threadId);
        if (!isAppProcessRunning(context, CallFreeApplication.getInstance().getApplicationContext().getPackageName())) {
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        String address0 = buildNotificationText(context, address, null, null).toString();
        // buildNotificationText with null body and date returns "name: ", so dropping the last two
        // characters leaves the plain name. Example: "Ann: " becomes "Ann".
        address0 = address0.substring(0, address0.length() - 2);
        return new NotificationInfo(isSms,
                clickIntent, body, data, buildNotificationText(context, address, data, body),
                timeMillis, address0, attachment, contact, attachmentType, threadId);
    }

    /**
     * Immutable snapshot of one unseen message for the notification builders; isSms, the
     * attachment bitmap and attachmentType are accepted but not kept.
     */
    private static final class NotificationInfo {
        public final Intent clickIntent;
        public final String message;

        public final String subject;

        /**
         * Styled "Name: text" from buildNotificationText, used as the ticker; title holds the
         * plain name.
         */
        public final CharSequence ticker;

        public final long timeMillis;
        public final String title;
        public final ContactInfo contact;
        public final long threadId;

        public NotificationInfo(boolean isSms,
                                Intent intent, String body, String subject,
                                CharSequence sender, long timeMillis, String address,
                                Bitmap attachmentBitmap, ContactInfo contactInfo,
                                int attachmentType, long threadId) {
            this.clickIntent = intent;
            this.message = body;
            this.subject = subject;
            this.ticker = sender;
            this.timeMillis = timeMillis;
            this.title = address;
            this.contact = contactInfo;
            this.threadId = threadId;
        }

        /**
         * Subject in primary style, then a newline, then the text, where any newline followed by
         * whitespace collapses to a single newline. Example: "hi\n  there" becomes "hi\nthere",
         * and "a\n\nb" becomes "a\nb" because \s also matches a newline. A null message yields the
         * subject alone.
         */
        public CharSequence formatBigMessage(Context context) {
            TextAppearanceSpan notificationSubjectSpan = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            String text = message;
            if (!TextUtils.isEmpty(message)) {
                text = message.replaceAll("\\n\\s+", "\n");
            }
            SpannableStringBuilder buf = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(subject)) {
                buf.append(subject);
                buf.setSpan(notificationSubjectSpan, 0,
                        subject.length(), 0);
            }
            if (text != null) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }
                buf.append(text);
            }
            return buf;
        }

        /**
         * One inbox line: the contact name in primary style, the notification_separator resource,
         * then the text in subject style. The separator appears only when both name and text are
         * present; empty text yields the name alone.
         */
        public CharSequence formatInboxMessage(Context context) {
            TextAppearanceSpan notificationSubjectSpan = new TextAppearanceSpan(context, R.style.NotificationPrimaryText);
            TextAppearanceSpan notificationSpan = new TextAppearanceSpan(context, R.style.NotificationSubjectText);
            String text = "";
            if (!TextUtils.isEmpty(message)) {
                text = message.replaceAll("\\n\\s+", "\n");
            }
            SpannableStringBuilder buf = new SpannableStringBuilder();
            String address = contact.getName();
            if (!TextUtils.isEmpty(address)) {
                buf.append(address);
                buf.setSpan(notificationSubjectSpan, 0,
                        address.length(), 0);
            }
            String separator = context.getString(R.string.notification_separator);
            if (text.length() > 0) {
                if (buf.length() > 0) {
                    buf.append(separator);
                }
                int offset = buf.length();
                buf.append(text);
                buf.setSpan(notificationSpan, offset,
                        offset + text.length(), 0);
            }
            return buf;
        }

        public long getTime() {
            return timeMillis;
        }
    }

    /**
     * Newest first: the signum of info2 minus info1. Example: times 1000 and 2000 compare as +1,
     * so 2000 sorts before 1000. Equal times give 0, which a TreeSet treats as a duplicate.
     */
    private static final class NotificationDateComparator implements Comparator<NotificationInfo> {
        @Override
        public int compare(NotificationInfo info1, NotificationInfo info2) {
            return Long.signum(info2.getTime() - info1.getTime());
        }
    }

    /**
     * Finds sent messages (type 2) with status 0 sorted by ascending date; moveToLast selects the
     * newest, and the loop returns on its first pass, so at most one toast naming that recipient,
     * with duration 3000, comes back. No rows or no cursor gives null.
     */
    private static final DeliveryToast buildDeliveryToast(Context context) {
        Cursor cursor = null;
        try {
            cursor = SmsProviderHelper.query(
                    context,
                    context.getContentResolver(),
                    AddressUtils.CONTENT_URI,
                    messageProjection,
                    "(type = 2 AND status = 0)",
                    null,
                    "date");
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToLast()) {
                String address = cursor.getString(2);
                String sender = ContactInfo.get(address, false).getNameAndNumber();
                String body = context.getString(R.string.delivery_toast_body, sender);
                return new DeliveryToast(body, 3000L);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static final class DeliveryToast {
        public CharSequence text;
        public long duration;

        public DeliveryToast(CharSequence text, long duration) {
            this.text = text;
            this.duration = duration;
        }

        public void show(Context context, boolean show) {
            showToast(context, show, text, duration);
        }
    }

    /**
     * Reads thread_id from the first row of the given URI; returns -2 when the query gives no
     * cursor, no rows, or no thread_id column.
     */
    public static long getThreadIdForUri(Context context, Uri uri) {
        // Find the thread id.
        Cursor threadIdCursor = null;
        try {
            threadIdCursor = SmsProviderHelper.query(
                    context,
                    context.getContentResolver(),
                    uri,
                    threadIdProjection,
                    null, null, null);
            if (threadIdCursor != null && threadIdCursor.moveToFirst()) {
                int idx = threadIdCursor.getColumnIndex("thread_id");
                if (idx >= 0) {
                    return threadIdCursor.getLong(idx);
                } else {
                    return -2L;
                }
            }
        } finally {
            if (threadIdCursor != null) {
                threadIdCursor.close();
            }
        }
        return -2L;
    }

    /**
     * Returns the number of unread undelivered messages. If a result array is given, its first
     * element receives the first thread id and its second element that id if all messages belong
     * to the same thread, or 0 otherwise.
     */
    private static int queryUndeliveredThreads(Context context, long[] recentThreadResult) {
        int count = 0;
        // The second result slot is filled only when the array has at least two elements; a null
        // array, as passed by updateFailedNotificationAsync, just counts rows.
        int minInfos = recentThreadResult != null ? recentThreadResult.length : 0;
        Cursor cursor = SmsProviderHelper.query(
                context,
                context.getContentResolver(),
                undeliveredUri,
                undeliveredProjection,
                "read=0",
                null, null);
        if (cursor != null) {
            try {
                if ((count = cursor.getCount()) > 0 && recentThreadResult != null && cursor.moveToFirst()) {
                    recentThreadResult[0] = cursor.getLong(0); // threadId
                    if (minInfos >= 2) {
                        long minThreadId = recentThreadResult[0];
                        // Stops at the first row from a different thread. Example: threads 5, 5, 5
                        // give {5, 5}; threads 5, 8 give {5, 0}. No sort order is requested, so
                        // "first" is the provider's row order.
                        while (cursor.moveToNext()) {
                            if (cursor.getLong(0) != minThreadId) {
                                minThreadId = 0;
                                break;
                            }
                        }
                        recentThreadResult[1] = minThreadId;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Registers OnDeletedReceiver for both delete actions (not exported on API 33 and later) and
     * builds the two delete intents, pinned to this package so their broadcasts stay in this app.
     * Must run before postNewMessageNotification or showNumberExpired use those intents.
     */
    public static void registerDeletedReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prinono.callfree.NOTIFICATION_DELETED_ACTION");
        intentFilter.addAction("com.prinono.callfree.NOTIFICATION_DELETED_EXPIRED_ACTION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(deletedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(deletedReceiver, intentFilter);
        }
        deletedIntent = new Intent("com.prinono.callfree.NOTIFICATION_DELETED_ACTION");
        deletedIntent.setPackage(context.getPackageName());
        expiredDeletedIntent = new Intent("com.prinono.callfree.NOTIFICATION_DELETED_EXPIRED_ACTION");
        expiredDeletedIntent.setPackage(context.getPackageName());
        float density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Flag set by postFailedNotification on the compose intent for a failed send; a null intent
     * reads as false.
     */
    public static boolean isUndelivered(Intent intent) {
        return (intent != null && intent.getBooleanExtra("undelivered_flag", false));
    }

    /**
     * Flag set by postFailedNotification for a failed download; a null intent reads as false.
     */
    public static boolean isFailedDownload(Intent intent) {
        return (intent != null && intent.getBooleanExtra("failed_download_flag", false));
    }

    /**
     * True when any running process has exactly the given name; the loop keeps scanning after a
     * match.
     */
    public static boolean isAppProcessRunning(Context context, String appProcessName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        boolean result = false;
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.equals(appProcessName))
                result = true;
        }
        return result;
    }

    /**
     * Starts a new named thread per call, so overlapping calls run concurrently; a null context
     * does nothing.
     */
    public static void nonBlockingUpdateNewMessageIndicator(final Context context, final long newMsgThreadId, final boolean isStatusMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    blockingUpdateNewMessageIndicator(context, newMsgThreadId, isStatusMessage);
                }
            }
        }, "MessagingNotification.nonBlockingUpdateNewMessageIndicator").start();
    }

    /**
     * Counts unread undelivered messages in the background, then on the main thread either cancels
     * notice 789 or shows the silent failure notice.
     */
    public static void updateFailedNotificationAsync(final Context context) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... none) {
                return queryUndeliveredThreads(context, null);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result.intValue() < 1) {
                    MessagingNotification.cancelNotification(context, 789);
                } else {
                    MessagingNotification.showSendFailed(context);
                }
            }
        }.execute(new Void[]{});
    }

    /**
     * Persistent auto-mode notice with id 1601: tapping opens MainActivity, the close action and
     * the delete intent go to NotificationService with different actions, and FLAG_NO_CLEAR keeps
     * it from being cleared with the others.
     */
    public static void showAutoModeNotification(Context context) {
        Intent closeIntent = new Intent(context, NotificationService.class);
        closeIntent.setAction("com.prinono.callfree.DISABLE_AUTO_MODE");
        // Both service PendingIntents use request code 0; their different actions keep them apart,
        // since intents differing in action are not equal.
        PendingIntent closePendingIntent = PendingIntent.getService(context, 0, closeIntent, CallUtils.addAllowUnsafeFlag(0));

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder mainActivityTsb = TaskStackBuilder.create(context);
        mainActivityTsb.addNextIntent(intent);
        PendingIntent enterMainPendingIntent = mainActivityTsb.getPendingIntent(0, CallUtils.getPendingIntentFlags());

        Intent cancelIntent = new Intent(context, NotificationService.class);
        cancelIntent.setAction("com.prinono.callfree.CANCEL_AUTO_MODE");
        PendingIntent cancelPendingIntent = PendingIntent.getService(context, 0, cancelIntent, CallUtils.addAllowUnsafeFlag(0));

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        noti.setContentTitle(context.getString(R.string.noti_auto_mode_title));
        noti.setContentText(context.getString(R.string.noti_auto_mode_content));
        noti.setAutoCancel(false);
        noti.setSmallIcon(R.drawable.stat_notify_auto);
        noti.setContentIntent(enterMainPendingIntent);
        noti.setDeleteIntent(cancelPendingIntent);
        noti.addAction(R.drawable.ic_noti_cancel_auto, context.getString(R.string.noti_auto_mode_close), closePendingIntent);
        // Falls back to the silent_ringtone resource when the system has no default notification
        // sound.
        if (sound == null) {
            sound = Uri.parse(context.getString(R.string.silent_ringtone));
        }
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("auto mode channel", context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (sound != null) {
                channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            } else {
                channel.setSound(null, null);
            }
            channel.enableLights(true);
            channel.enableVibration(true);// vibrate
            channel.setLightColor(Color.GREEN);
            channel.setVibrationPattern(new long[]{100, 100, 200});
            mgr.createNotificationChannel(channel);
            noti.setChannelId("auto mode channel");
        } else {
            noti.setSound(sound);
            noti.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }
        Notification notification = noti.build();
        notification.icon = R.drawable.stat_notify_auto;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        mgr.notify(1601, notification);
    }

    /**
     * Auto-cancelling check-in reminder, id 1605, that opens MainActivity with CLEAR_TOP; the
     * channel comes from CallUtils.createDefaultChannel.
     */
    public static void showCheckInNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, intent, CallUtils.getPendingIntentFlags());
        String s = context.getResources().getString(R.string.notification_check_in_tip);
        noti.setContentText(s);
        s = context.getResources().getString(org.litepal.R.string.app_name);
        noti.setContentTitle(s);
        noti.setSmallIcon(R.drawable.ic_launcher);
        noti.setContentIntent(contentPendingIntent);
        noti.setAutoCancel(true);
        CallUtils.createDefaultChannel(mNotificationManager, noti, context);
        mNotificationManager.notify(1605, noti.build());
    }

    /**
     * Dialing notice with a hang-up action, pinned to the service under id 1602 with a
     * low-importance channel.
     */
    public static void showDialingNotification(Context context, String number, Service service) {
        Intent cancelIntent = new Intent(context, NotificationService.class);
        cancelIntent.setAction("com.prinono.callfree.ACTION_CALLING_HANG_UP");
        PendingIntent cancelP = PendingIntent.getService(context, 0, cancelIntent, CallUtils.addAllowUnsafeFlag(0));

        Intent noti = new Intent(context, CallingActivity.class);
        noti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        noti.setAction("com.prinono.callfree.ACTION_DIALING");
        noti.putExtra("number", number);

        TaskStackBuilder tsb = TaskStackBuilder.create(context);
        tsb.addNextIntent(noti);
        PendingIntent gotoCallingPendingIntent = tsb.getPendingIntent(0, CallUtils.getPendingIntentFlags());
        NotificationCompat.Builder nofiBuilder = new NotificationCompat.Builder(context);
        ContactInfo c = ContactInfo.get(number, true);
        String s = c.existsInDatabase() ? c.getName() : PhoneNumberUtils2.formatNumber(number);
        nofiBuilder.setContentTitle(s);
        s = context.getString(R.string.dialing);
        nofiBuilder.setContentText(s);
        nofiBuilder.setAutoCancel(false);
        nofiBuilder.setSmallIcon(R.drawable.ic_logo_noti);
        nofiBuilder.setContentIntent(gotoCallingPendingIntent);
        nofiBuilder.setShowWhen(false);
        nofiBuilder.addAction(R.drawable.ic_noti_hangup, context.getString(R.string.hang_up), cancelP);

        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("dialing channel", context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            mgr.createNotificationChannel(channel);
            nofiBuilder.setChannelId("dialing channel");
        } else {
            nofiBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        Notification notification = nofiBuilder.build();
        notification.icon = R.drawable.ic_logo_noti;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        service.startForeground(1602, notification);
    }

    /**
     * Shows failure notice 789 for undelivered sends, or 531 for a failed download. Tapping opens
     * the failing conversation when the failures share one thread, otherwise MainActivity. play
     * selects whether sound and vibration preferences are applied.
     */
    private static void postFailedNotification(Context context, boolean isFailedDownload,
                                               long failedThreadId, boolean play) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (!MessagingPreferenceActivity.getNotificationEnabled(context)) {
            return;
        }

        // Pre-filled with a non-zero second slot; when the query finds no rows (possible only on
        // the download path) it stays 1, which matches isSingleMessage being true there anyway.
        long[] msgThreadId = {0, 1};

        int totalFailedCount = queryUndeliveredThreads(context, msgThreadId);

        if (totalFailedCount == 0 && !isFailedDownload) {
            return;
        }

        // Example: three undelivered messages all in thread 42 give count 3 and {42, 42}, so the
        // multiple-failure wording is used but the tap still opens thread 42; failures in threads
        // 42 and 50 give {42, 0} and open MainActivity.
        boolean isSingleMessage = (msgThreadId[1] != 0)
                || isFailedDownload;

        int iconResId = R.drawable.stat_notify_sms_failed;

        String title;
        String message;
        if (totalFailedCount > 1) {
            message = context.getString(R.string.notification_failed_multiple,
                    Integer.toString(totalFailedCount));
            title = context.getString(R.string.notification_failed_multiple_title);
        } else {
            title = isFailedDownload
                    ? context.getString(R.string.message_download_failed_title)
                    : context.getString(R.string.message_send_failed_title);
            message = context.getString(R.string.message_failed_body);
        }

        TaskStackBuilder mainActivityTsb = TaskStackBuilder.create(context);

        Intent failedIntent;
        if (!isSingleMessage) {
            failedIntent = new Intent(context, MainActivity.class);
        } else {
            failedIntent = new Intent(context, ComposeMessageActivity.class);
            if (isFailedDownload) {
                failedIntent.putExtra("failed_download_flag", true);
            } else {
                // For send failures the thread comes from the query rather than the argument,
                // which is used only for downloads.
                failedThreadId = msgThreadId[0];
                failedIntent.putExtra("undelivered_flag", true);
            }
            failedIntent.putExtra("thread_id", failedThreadId);
            mainActivityTsb.addParentStack(ComposeMessageActivity.class);
        }

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        noti.setSmallIcon(iconResId);
        noti.setTicker(title);
        mainActivityTsb.addNextIntent(failedIntent);
        noti.setContentTitle(title);
        noti.setContentText(message);
        noti.setContentIntent(mainActivityTsb.getPendingIntent(0, CallUtils.getPendingIntentFlags()));
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification downloadFailedNoti = null;
        // Quiet path: not asked to play, or silent mode on. The same channel id is created on both
        // paths, and on API 26+ the settings of whichever creates it first remain in effect.
        if (!play || MessagingPreferenceActivity.isSilentMode(context)) {
            if (sdkInt >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("download fail channel", context.getResources().getString(org.litepal.R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                mgr.createNotificationChannel(channel);
                noti.setChannelId("download fail channel");
            }
            downloadFailedNoti = noti.build();
        } else {
            SettingsStore store = SettingsStore.getInstance();
            // Only the boolean pref_key_vibrate is checked here, unlike
            // postNewMessageNotification, which also falls back to pref_key_vibrateWhen.
            boolean vibrate = store.getBoolean("pref_key_vibrate", false);
            String defaultRingTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
            String ringtoneStr = store.getString("pref_key_msg_ringtone", defaultRingTone);
            boolean vibrateOnly = CallUtils.isMsgMuted(context);
            Uri uri = vibrateOnly || TextUtils.isEmpty(ringtoneStr) ? null : Uri.parse(ringtoneStr);
            if (sdkInt >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("download fail channel", context.getResources().getString(org.litepal.R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                if (vibrate) {
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 100, 200});
                }
                if (uri != null) {
                    channel.setSound
                            (uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                } else {
                    channel.setSound(null, null);
                }
                mgr.createNotificationChannel(channel);
                noti.setChannelId("download fail channel");
                downloadFailedNoti = noti.build();
            } else {
                // Before API 26 vibration and sound are written onto the built Notification
                // object, not through the builder.
                downloadFailedNoti = noti.build();
                if (vibrate) {
                    downloadFailedNoti.defaults |= Notification.DEFAULT_VIBRATE;
                }
                downloadFailedNoti.sound = uri;
            }
        }

        // Separate ids keep a download failure and a send failure visible at the same time;
        // cancelFailedIfThreadRead and updateFailedNotificationAsync clear only 789.
        if (isFailedDownload) {
            mgr.notify(531, downloadFailedNoti);
        } else {
            mgr.notify(789, downloadFailedNoti);
        }
    }

    /**
     * Incoming-call notice with reject and answer actions, both routed to NotificationService, and
     * a tap that opens CallingActivity; pinned to the service under id 1602.
     */
    public static void showIncomingCallActions(Context context, String number, Service service) {
        Intent rejectIntent = new Intent(context, NotificationService.class);
        rejectIntent.setAction("com.prinono.callfree.ACTION_REJECT_CALL");
        PendingIntent rejectPI = PendingIntent.getService(context, 0, rejectIntent, CallUtils.addAllowUnsafeFlag(0));

        Intent answerIntent = new Intent(context, NotificationService.class);
        answerIntent.setAction("com.prinono.callfree.ACTION_CALLING_ANSWER");
        PendingIntent answerPI = PendingIntent.getService(context, 0, answerIntent, CallUtils.addAllowUnsafeFlag(0));

        Intent intent = new Intent(context, CallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.prinono.callfree.ANWSER_CALL");
        intent.putExtra("number", number);
        TaskStackBuilder tsb = TaskStackBuilder.create(context);
        tsb.addNextIntent(intent);
        PendingIntent activity = tsb.getPendingIntent(0, CallUtils.getPendingIntentFlags());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        ContactInfo c = ContactInfo.get(number, true);
        String s = c.existsInDatabase() ? c.getName() : PhoneNumberUtils2.formatNumber(number);
        builder.setContentTitle(s);
        String content = context.getString(R.string.incoming_call);
        builder.setContentText(content);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_logo_noti);
        builder.setContentIntent(activity);
        builder.setShowWhen(false);
        builder.addAction(R.drawable.ic_noti_hangup,
                context.getString(R.string.hang_up), rejectPI);
        builder.addAction(R.drawable.ic_noti_answer,
                context.getString(R.string.answer), answerPI);

        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("incoming channel", context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            mgr.createNotificationChannel(channel);
            builder.setChannelId("incoming channel");
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        Notification notification = builder.build();
        notification.icon = R.drawable.ic_logo_noti;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        service.startForeground(1602, notification);
    }

    /**
     * Missed-call notice, id 1604, opening the call log through InitialActivity, with the call
     * time as sub-text.
     */
    public static void showMissedCall(Context context, String number, long date) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction("com.prinono.callfree.ACTION_CALL_LOG");
        TaskStackBuilder tsb = TaskStackBuilder.create(context);
        tsb.addNextIntent(intent);
        PendingIntent pendingIntent = tsb.getPendingIntent(0, CallUtils.getPendingIntentFlags());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        ContactInfo c = ContactInfo.get(number, true);
        String s = c.existsInDatabase() ? c.getName() : PhoneNumberUtils2.formatNumber(number);
        String date_str = MessageUtils.formatTimestamp(context, date);
        builder.setContentTitle(s);
        s = context.getString(R.string.missing_call);
        builder.setContentText(s);
        builder.setSmallIcon(R.drawable.noti_call_missed);
        builder.setContentIntent(pendingIntent);
        builder.setShowWhen(false);
        builder.setSubText(context.getString(R.string.missing_call_time, date_str));

        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("miss call channel", context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setShowBadge(true);
            channel.setLightColor(Color.GREEN);
            mgr.createNotificationChannel(channel);
            builder.setChannelId("miss call channel");
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        Notification missed_call_noti = builder.build();
        // Tapping the notification removes it.
        missed_call_noti.flags |= Notification.FLAG_AUTO_CANCEL;
        mgr.notify(1604, missed_call_noti);
    }


    /**
     * Expiry reminder, id 1603, opening PickNumberActivity with both times as extras. The same
     * extras are copied onto the shared expiredDeletedIntent, so registerDeletedReceiver must have
     * run first.
     */
    public static void showNumberExpired(Context context, long actionTime, long expiredDate) {
        Intent intent = new Intent(context, PickNumberActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("expiredTime", expiredDate);
        intent.putExtra("actionTime", actionTime);
        expiredDeletedIntent.putExtra("expiredTime", expiredDate);
        expiredDeletedIntent.putExtra("actionTime", actionTime);
        // Whole days from actionTime to expiry, rounded down. Example: 1.9 days gives 1 and the
        // singular unit; 2.5 days gives 2 and the plural; under a day gives 0 and the first suffix
        // instead of a count.
        int expiredShowDay = (int) ((expiredDate - actionTime) / 86400000L);
        SettingsStore.getInstance().putInt(
                "pref_expired_shown_day", expiredShowDay);
        TaskStackBuilder mainActivityTsb = TaskStackBuilder.create(context);
        mainActivityTsb.addNextIntent(intent);
        PendingIntent pendingIntent = mainActivityTsb.getPendingIntent(0, CallUtils.getPendingIntentFlags());
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String daySuffix;
        if (expiredShowDay == 0) {
            daySuffix = context.getResources().getString(R.string.noti_number_expired_suffix1);
        } else if (expiredShowDay == 1) {
            String daySingle = context.getResources().getString(R.string.unit_day);
            daySuffix = " " + context.getResources().getString(R.string.noti_number_expired_suffix2, expiredShowDay + " " + daySingle);
        } else {
            String dayPlural = context.getResources().getString(R.string.unit_days);
            daySuffix = " " + context.getResources().getString(R.string.noti_number_expired_suffix2, expiredShowDay + " " + dayPlural);
        }
        noti.setContentTitle(context.getString(org.litepal.R.string.app_name));
        String content = context.getResources().getString(R.string.noti_number_expired, daySuffix);
        noti.setContentText(content);
        noti.setAutoCancel(true);
        noti.setSmallIcon(R.drawable.noti_number_expired);
        noti.setContentIntent(pendingIntent);
        if (sound == null) {
            sound = Uri.parse(context.getString(R.string.silent_ringtone));
        }
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("expired channel", context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (sound != null) {
                channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            } else {
                channel.setSound(null, null);
            }
            channel.enableLights(true);
            channel.enableVibration(true);// vibrate
            channel.setShowBadge(true);
            channel.setLightColor(Color.GREEN);
            channel.setVibrationPattern(new long[]{100, 100, 200});
            mgr.createNotificationChannel(channel);
            noti.setChannelId("expired channel");
        } else {
            noti.setSound(sound);
            noti.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }
        Notification expired_noti = noti.build();
        expired_noti.icon = R.drawable.noti_number_expired;
        mgr.notify(1603, expired_noti);
    }

    /**
     * Ongoing-call notice pinned under id 1602 with a hang-up action. The sub-text is the elapsed
     * time when this is called, so it changes only when the method is called again.
     */
    public static void showOngoingCall(Context context, String number, long callStart, Service service) {
        Intent hangupIntent = new Intent(context, NotificationService.class);
        hangupIntent.setAction("com.prinono.callfree.ACTION_CALLING_HANG_UP");
        PendingIntent hangupPI = PendingIntent.getService(context, 0, hangupIntent, CallUtils.addAllowUnsafeFlag(0));
        Intent intent = new Intent(context, CallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.prinono.callfree.ACTION_ONGOING_CALL");
        intent.putExtra("number", number);
        TaskStackBuilder tsb = TaskStackBuilder.create(context);
        tsb.addNextIntent(intent);
        PendingIntent gotoCall = tsb.getPendingIntent(0, CallUtils.getPendingIntentFlags());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        ContactInfo c = ContactInfo.get(number, true);
        String s = c.existsInDatabase() ? c.getName() : PhoneNumberUtils2.formatNumber(number);
        String date_str = TextUtil.formatDuration(System.currentTimeMillis() - callStart);
        builder.setContentTitle(s);
        s = context.getString(R.string.ongoing_call);
        builder.setContentText(s);
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_logo_noti);
        builder.setContentIntent(gotoCall);
        builder.setShowWhen(false);
        builder.setSubText(date_str);
        builder.addAction(R.drawable.ic_noti_hangup, context.getString(R.string.hang_up), hangupPI);

        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ongoing channel", context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            mgr.createNotificationChannel(channel);
            builder.setChannelId("ongoing channel");
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        Notification notification = builder.build();
        notification.icon = R.drawable.ic_logo_noti;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        service.startForeground(1602, notification);
    }

    /**
     * Handles the two delete broadcasts set up by registerDeletedReceiver. The plain action marks
     * every conversation seen, so the same messages are not announced again. The expiry action
     * computes a new reminder time and hands the received intent to CallUtils.setAlarm with
     * request code 100.
     */
    public static class OnDeletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger2.isLoggable("Mms", 2)) {
                Logger2.log("Mms", "[MessagingNotification] clear notification: mark all msgs seen");
            }
            String action = intent.getAction();
            if (action.equals("com.prinono.callfree.NOTIFICATION_DELETED_ACTION")) {
                Conversation.markAllConversationsAsSeen(context);
            } else if (action.equals("com.prinono.callfree.NOTIFICATION_DELETED_EXPIRED_ACTION")) {
                long actionTime = intent.getLongExtra("actionTime", 0);
                long expiredDate = intent.getLongExtra("expiredTime", 0);
                int nextCode = 100;
                long nextTime = expiredDate - 86400000L;
                long now = System.currentTimeMillis();
                // Works only when both times were sent and more than a day remains before expiry,
                // since nextTime is one day before it.
                if (actionTime > 0 && nextTime > 0 && nextTime > now) {
                    try {
                        // Whole days left until expiry, rounded down. Example: expiry 5.5 days
                        // away gives cancelDay 5, remain 4 and interval 4, so the alarm time
                        // becomes expiry minus 5 days.
                        int cancelDay = (int) ((expiredDate - now) / 86400000L);
                        SettingsStore.getInstance().putInt(
                                "pref_expired_cancel_day", cancelDay);
                        // Example with the cap: expiry 20.3 days away gives cancelDay 20, remain
                        // 19 and interval 10, so the alarm lands 11 days before expiry, about 9.3
                        // days from now. With 1.5 days left, cancelDay 1 and remain 0 put it one
                        // day before expiry.
                        int remain = cancelDay - 1;
                        if (remain < 0) {
                            return;
                        }
                        // The gap is at most 10 days, so the alarm stays in the future.
                        long interval = Math.min(10L, remain);
                        nextTime -= interval * 86400000L;
                        CallUtils.setAlarm(context, nextTime, nextCode, intent);
                    } catch (Exception ex) {
                        //ignore
                    }
                }
            }
        }
    }
}
