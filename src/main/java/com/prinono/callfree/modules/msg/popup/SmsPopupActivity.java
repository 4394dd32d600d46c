/*
 * Shows SMS messages as a paged popup over the lock screen, where the user can read, delete,
 * forward, mark read or quick-reply to each message. onCreate builds a PopupMessage from the
 * launching intent, binds the sender photo and name, and adds the message to the SmsPager. It then
 * wakes the screen for three seconds and lifts the keyguard, and PopupHandler restores the
 * keyguard after the same delay. Delete, forward, mark-read and reply each hand the active
 * message's bundle to SmsPopupUtilsService through WakefulIntentService.startWakefulService, then
 * call closeIfFailed to drop the page or finish. The reply path also raises pendingQuickReplies,
 * which HideReceiver uses to tell the service's hide broadcast for a reply apart from other hide
 * broadcasts, and onNewIntent appends later messages to the same pager.
 */
package com.prinono.callfree.modules.msg.popup;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.AnalyticsTracker;
import com.prinono.callfree.util.Logger2;

import com.common.firebase.database.CommonUser;
import com.common.theme.ThemeCompatUtil;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.limit.SmsLimitNotifier;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.activity.PushViewActivity;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.modules.startup.SmsFrequencyChecker;
import com.prinono.callfree.modules.views.LocalQuickContactBadge;
import com.prinono.callfree.util.AppViewUtils;
import com.prinono.callfree.util.BitmapUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

/**
 * Sms Popup Screen
 */
public class SmsPopupActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes for PopupHandler. onCreate posts WAKE_TIME_SCREEN_ON, which restores the
     * keyguard. The other three map to disableKeyguard, acquireWakeLock and releaseWakeLock.
     */
    private static final int WAKE_TIME_SCREEN_ON = 0;
    private static final int WAKE_SCREEN_OFF = 1;
    private static final int WAKE_SCREEN_ON = 2;
    private static final int WAKE_SCREEN_RELEASE = 3;


    /**
     * Registered in onResume and unregistered in onPause, so hide broadcasts are acted on only
     * while the popup is in the foreground.
     */
    HideReceiver hideReceiver = new HideReceiver();
    /**
     * Holds the low-balance dialog from checkTextCount so that onDestroy can dismiss it if it is
     * still showing.
     */
    private Dialog dialog;

    /**
     * Used both as the wake-lock timeout in milliseconds and as the delay before PopupHandler
     * re-enables the keyguard.
     */
    private static final long WAKE_TIME = 3 * 1000; // 3s
    /**
     * Static, so the last loaded fallback avatar is shared by every instance of this activity;
     * loadContactPhoto overwrites it on each call.
     */
    private static Drawable contactDrawable;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    KeyguardManager keyguardManager;
    /**
     * While this is false, acquireWakeLock returns without creating or acquiring a lock.
     */
    boolean wakeLockEnabled = true;
    PopupHandler popupHandler;

    ContactInfo contactInfo;


    View quickOpr;
    View quickReplyEntry;
    TextView contactName;
    ImageButton sendButton;
    EditText quickReplyEditText;
    SmsPager smsPager;
    TextView smsIndicator;
    View contactInfoView;
    LocalQuickContactBadge contactPhoto;
    Button dropButton;
    Button forwardButton;
    Button replyButton;
    Button quickCloseButton;
    private FrameLayout contentLayout;
    private FrameLayout forwardReplyDeleteLayout;
    /**
     * Counts replies handed to the service whose page has already been removed. Each hide
     * broadcast that arrives while this is above zero decrements it instead of removing another
     * page.
     */
    private int pendingQuickReplies;

    /**
     * Asks the service to mark the active message read, then drops its page. The active message's
     * bundle is read before the page is removed, so the pager must still hold that message at this
     * point.
     */
    private void markMessageRead() {
        Intent service = new Intent(getApplicationContext(),
                SmsPopupUtilsService.class);
        service.setAction(SmsPopupUtilsService.ACTION_MARK_MESSAGE_READ);
        service.putExtras(smsPager.getActiveMessage().toBundle());
        WakefulIntentService.startWakefulService(getApplicationContext(), service);
        closeIfFailed();
    }

    /**
     * The lock is not reference counted, so one release clears it. The field is nulled only after
     * a held lock is released, so a lock that already timed out stays referenced until the next
     * acquire replaces it.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Drops the current page after an action on it. The popup closes only when the pager cannot
     * remove it (it is the last page).
     */
    private void closeIfFailed() {
        if (smsPager.removeCurrent() == SmsPager.NOT_REMOVED) {
            closeActivity();
        }
    }


    /**
     * Checks the preconditions in order and stops at the first that fails: a text balance other
     * than "0" (checkTextCount also shows the low-balance dialog), an app phone number, usable
     * reply text, and the send-frequency limit. Each of the first three failures logs a reason
     * event plus msg_fail_first. A frequency refusal shows the limit notice and logs nothing here.
     */
    private void sendQuickReplyIfValid() {
        if (checkTextCount(this)) {
            final boolean hasTfPhoneNum = CallUtils.hasTfPhoneNum();
            if (hasTfPhoneNum) {
                final boolean isQuickReplyTextInValid = this.hasQuickReplyText();
                if (isQuickReplyTextInValid) {
                    if (SmsFrequencyChecker.getInstance().isSendAllowed()) {
                        sendQuickReply(quickReplyEditText.getText().toString());
                    } else {
                        SmsLimitNotifier.getInstance().showLimitNotice();
                    }
                } else {
                    AnalyticsTracker.logEvent(this, "sms_text_empty");
                    AnalyticsTracker.logEvent(this, "msg_fail_first");
                }
            } else {
                AnalyticsTracker.logEvent(this, "sms_num_empty");
                AnalyticsTracker.logEvent(this, "msg_fail_first");
            }
        } else {
            AnalyticsTracker.logEvent(this, "sms_min_failed");
            AnalyticsTracker.logEvent(this, "msg_fail_first");
        }
    }

    /**
     * The intent carries the active message bundle plus the reply text. pendingQuickReplies is
     * raised before the page is removed, so HideReceiver absorbs the service's later hide
     * broadcast for this reply and does not remove the next page as well.
     */
    private void sendQuickReply(String reply) {
        AnalyticsTracker.logEvent(this, "msg_ready_quick_send_ok");
        AnalyticsTracker.logEvent(this, "msg_ready_send_ok");
        Intent service = new Intent(getApplicationContext(),
                SmsPopupUtilsService.class);
        service.setAction(SmsPopupUtilsService.ACTION_QUICK_REPLY);
        service.putExtras(smsPager.getActiveMessage().toBundle());
        service.putExtra(SmsPopupUtilsService.EXTRAS_QUICKREPLY,
                reply);
        WakefulIntentService.startWakefulService(getApplicationContext(), service);
        pendingQuickReplies++;
        closeIfFailed();
    }


    /**
     * Chooses the fallback avatar and stores it in contactDrawable. A sender whose number equals
     * the conv_noti_name string, ignoring case, gets the team head and the method returns early.
     * If that drawable is null, the method falls through to the normal choice.
     */
    private void loadContactPhoto() {
        if (contactInfo != null && getResources().getString(R.string.conv_noti_name).equalsIgnoreCase
                (contactInfo.getNumber())) {

            contactDrawable = getResources().getDrawable(
                    R.drawable.ic_team_head);
            if (contactDrawable != null) {
                return;
            }
        }
        // With no keyboard theme package stored, the bundled default head is used. Otherwise the
        // drawable named msg_default_head is taken from that theme.
        String themeName = SettingsStore.getInstance().getString
                ("keyboard_theme_pkg", "");
        if (themeName.equals("")) {
            contactDrawable = getResources().getDrawable(
                    R.drawable.ic_default_head_big);
        } else {
            contactDrawable =  ThemeCompatUtil.getDrawable(this, themeName, "msg_default_head");
        }
    }

    /**
     * 禁用屏幕锁
     */
    @SuppressWarnings("deprecation")
    private void disableKeyguard() {
        // A keyguard lock is created only when isKeyguardLocked reports a lock. That call also
        // ensures keyguardManager is set before newKeyguardLock uses it.
        if (isKeyguardLocked()) {
            keyguardLock = keyguardManager.newKeyguardLock(getClass()
                    .getCanonicalName());
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Loads the fallback avatar first. For a known contact that has no avatar bytes, the fallback
     * is stored on the contact as PNG bytes before its avatar is requested with the fallback. A
     * contact found in the database is linked to the badge by URI and any other contact by phone
     * number. With no contact, the badge link is cleared and the fallback is shown.
     */
    private void updateContactPhoto() {

        loadContactPhoto();
        Drawable contactPhotoDrawable = contactDrawable;

        if (contactInfo != null) {

            if (contactInfo.getAvatarData() == null) {
                Bitmap bitmap = BitmapUtils.drawableToBitmap(contactPhotoDrawable);
                byte[] photoBytes = BitmapUtils.toPngBytes(bitmap);
                contactInfo.setAvatarData(photoBytes);
                // The temporary bitmap is recycled once its PNG bytes exist, because nothing uses
                // it afterwards.
                if (bitmap!=null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }

            contactPhotoDrawable = contactInfo.getAvatar(this,
                    contactPhotoDrawable);
            if (contactInfo.existsInDatabase()) {
                contactPhoto.assignContactUri((contactInfo.getUri()));

            } else {
                contactPhoto.assignContactFromPhone(contactInfo.getNumber(),
                        true);

            }
        } else {
            contactPhoto.assignContactUri(null);
        }
        contactPhoto.setImageDrawable(contactPhotoDrawable);
        contactPhoto.setVisibility(View.VISIBLE);
    }


    /**
     * 设置屏幕亮屏时间
     */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock(int time) {
        if (!wakeLockEnabled) {
            return;
        }
        // SCREEN_BRIGHT_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the
        // lock is acquired, and acquire(time) lets the lock lapse on its own; onCreate passes 3000
        // ms. Each call replaces the wakeLock reference with the new lock.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock newWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass()
                        .getCanonicalName());
        // Not reference counted, so the single release in releaseWakeLock is enough to drop it.
        newWakeLock.setReferenceCounted(false);
        newWakeLock.acquire(time);
        wakeLock = newWakeLock;
    }

    /**
     * 屏幕是否锁定
     */
    private boolean isKeyguardLocked() {
        // Fetched lazily because releaseKeyguard clears keyguardManager, so the next check looks
        // it up again.
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        }

        boolean locked = false;

        // The device counts as locked if any check available on the running API level returns
        // true. API 22 and up adds isDeviceLocked; API 16 to 21 uses isKeyguardSecure,
        // isKeyguardLocked and restricted input mode; below 16 only restricted input mode is
        // checked. Because isKeyguardSecure is included, a device with a secure lock set counts as
        // locked even while it is unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            locked = keyguardManager.isKeyguardSecure() || keyguardManager.isDeviceLocked()
                    || keyguardManager.isKeyguardLocked()
                    || keyguardManager.inKeyguardRestrictedInputMode();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            locked = keyguardManager.isKeyguardSecure() || keyguardManager.isKeyguardLocked()
                    || keyguardManager.inKeyguardRestrictedInputMode();
        } else {
            locked = keyguardManager.inKeyguardRestrictedInputMode();
        }

        return locked;
    }

    /**
     * Reuses the like_us_dialog layout and replaces its title, message and button text for a
     * delete confirmation. Confirming sends the active message to the service for deletion, drops
     * its page and dismisses the dialog; cancelling only dismisses it. This dialog is a local
     * variable, not the dialog field that onDestroy dismisses.
     */
    private void showDeleteDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.like_us_dialog, null);
        TextView negative = (TextView) dialogView.findViewById(R.id.like_us_nope);
        TextView positive = (TextView) dialogView.findViewById(R.id.like_us_yes);
        TextView title = (TextView) dialogView.findViewById(R.id.like_us_title);
        TextView content = (TextView) dialogView.findViewById(R.id.like_us_message);
        title.setText(R.string.confirm_dialog_title);
        content.setText(R.string.confirm_delete_message);
        positive.setText(R.string.confirm_to_delete);
        negative.setText(R.string.cancel_from_delete);

        final Dialog dialog = CallUtils.showCenteredDialog(this, dialogView);

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent service = new Intent(getApplicationContext(), SmsPopupUtilsService.class);
                service.setAction(SmsPopupUtilsService.ACTION_DELETE_MESSAGE);
                service.putExtras(smsPager.getActiveMessage().toBundle());
                WakefulIntentService.startWakefulService(getApplicationContext(), service);
                closeIfFailed();
                dialog.dismiss();
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Taken when the user has no subscription: logs the failure, opens NumberActivity and finishes
     * the popup.
     */
    private void openNumberActivity() {
        AnalyticsTracker.logEvent(this, "sms_sub_failed");
        AnalyticsTracker.logEvent(this, "msg_fail_first");
        Intent intent = new Intent(this, NumberActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the active message to the service for forwarding, then drops its page, following the
     * same pattern as delete and mark-read.
     */
    private void forwardMessage() {
        Intent service = new Intent(getApplicationContext(),
                SmsPopupUtilsService.class);
        service.setAction(SmsPopupUtilsService.ACTION_FORWARD);
        service.putExtras(smsPager.getActiveMessage().toBundle());
        WakefulIntentService.startWakefulService(getApplicationContext(), service);
        closeIfFailed();
    }

    /**
     * Reply text counts as usable when it is non-empty and CallUtils.isSamePrefs does not match
     * it. This result drives both the send button's enabled state and the send check.
     */
    private boolean hasQuickReplyText() {
        String content = quickReplyEditText.getText().toString();
        return !TextUtils.isEmpty(content) && !CallUtils.isSamePrefs(this, content);
    }


    /**
     * Returns true when the current user's expiry value is nonzero. A zero value sends the send
     * button to openNumberActivity.
     */
    private boolean hasValidSubscription() {
        CommonUser user = CommonUser.getCurrentUser();
        if (user.getDateExpired() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Re-enables the keyguard only if disableKeyguard created a lock, and also clears
     * keyguardManager so that isKeyguardLocked fetches it again. It runs from PopupHandler after
     * WAKE_TIME and from onDestroy, and a second call does nothing.
     */
    private void releaseKeyguard() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
            keyguardManager = null;
        }
    }

    /**
     * Sending is blocked only when the user's text count string equals "0"; any other string
     * allows it. When blocked, the method shows the low-balance dialog, keeps it in the dialog
     * field, and finishes the popup when that dialog is dismissed.
     */
    public boolean checkTextCount(Activity activity) {
        boolean enableSend =  CommonUser.getCurrentUser()
                .getTextCount().equals(String.valueOf(0)) ? false : true;
        if (!enableSend) {
            dialog = DialogUtils.showLowBalanceDialog(activity, 0);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
        return enableSend;
    }


    // 2 shows the operation buttons, 1 shows the quick reply entry
    void setQuickOprVisibility(int qopr) {
        if (2 == qopr) {
            quickReplyEntry.setVisibility(View.INVISIBLE);
            quickOpr.setVisibility(View.VISIBLE);
        } else if (1 == qopr) {
            quickOpr.setVisibility(View.INVISIBLE);
            quickReplyEntry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds and wires the popup's views, so it must run after setContentView and before
     * bindMessage or updateIndicator use them.
     */
    void initViews() {
        final ViewGroup root = (ViewGroup) findViewById(R.id.sms_popup_window);
        quickOpr = findViewById(R.id.QuickOpr);
        quickReplyEntry = findViewById(R.id.QuickReplyEntryLinearLayout);
        forwardReplyDeleteLayout = (FrameLayout) findViewById(R.id.forward_reply_delete_layout);
        contentLayout = (FrameLayout) findViewById(R.id.content_layout);

        quickCloseButton = (Button) findViewById(R.id.quickly_close);
        quickCloseButton.setOnClickListener(this);
        dropButton = (Button) findViewById(R.id.opr_drop);
        dropButton.setOnClickListener(this);
        forwardButton = (Button) findViewById(R.id.opr_forward);
        forwardButton.setOnClickListener(this);
        replyButton = (Button) findViewById(R.id.opr_reply);
        replyButton.setOnClickListener(this);
        contactPhoto = (LocalQuickContactBadge) findViewById(R.id.contact_photo);
        contactName = (TextView) findViewById(R.id.contact_name);
        quickReplyEditText = (EditText) findViewById(R.id.QuickReplyEditText);
        // A stored signature is placed after a leading newline, which leaves an empty first line
        // for the reply. This text is set before the watcher below is attached, so the send button
        // stays disabled until the first edit.
        String content = SettingsStore.getInstance().getString(
                "pref_sign_content", "");
        if (!TextUtils.isEmpty(content)) {
            quickReplyEditText.setText("\n" + content);
        }
        sendButton = (ImageButton) this.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);
        quickReplyEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-evaluated on every text change, so the button's enabled state follows the
                // text as it is typed or cleared.
                boolean hasValidReply = hasQuickReplyText();
                if (hasValidReply) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        smsPager = (SmsPager) findViewById(R.id.sms_content);
        smsPager.setSmsChangeListener(new SmsPager.SmsChangeListener() {
            @Override
            public void onMessageClicked(PopupMessage message, int position) {
                long threadId = message.getThreadId();
                Intent activity;
                if (MessageUtils.isNotificationThread(SmsPopupActivity.this, message.getThreadId())) {
                    activity = new Intent(SmsPopupActivity.this, PushViewActivity.class);
                    if (threadId > -1)
                        activity.setData(Conversation.getUri(threadId));
                } else {
                     activity = ComposeMessageActivity.createIntent(SmsPopupActivity.this, threadId);
                }
                startActivity(activity);
                closeActivity();
            }

            @Override
            public void onMessagesChanged(PopupMessage message, int count, int position) {
                // force is false here because the message is already in the pager. The view also
                // returns to the operation buttons.
                bindMessage(message, false);
                updateIndicator(count, position);
                setQuickOprVisibility(2);
            }
        });

        smsIndicator = (TextView) findViewById(R.id.sms_indicator);

        contactInfoView = findViewById(R.id.contact_info);
        // Uses the same routing as a message tap, but for the pager's active message.
        contactInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long threadId = smsPager.getActiveMessage().getThreadId();

                Intent activity;

                if (MessageUtils.isNotificationThread(SmsPopupActivity.this, threadId)) {
                    activity = new Intent(SmsPopupActivity.this, PushViewActivity.class);
                    if (threadId > -1)
                        activity.setData(Conversation.getUri(threadId));
                } else {
                    activity = ComposeMessageActivity.createIntent(SmsPopupActivity.this, threadId);
                }

                startActivity(activity);
                closeActivity();
            }
        });

        updateContactPhoto();
    }

    /**
     * Shows the zero-based position as a one-based counter; for example, position 0 of 3 pages
     * reads 1/3.
     */
    void updateIndicator(int count, int position) {
        StringBuilder sb = new StringBuilder();
        sb.append(position + 1);
        sb.append('/').append(count);
        smsIndicator.setText(sb.toString());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.opr_drop:
                showDeleteDialog();
                break;
            case R.id.opr_forward:
                forwardMessage();
                break;
            case R.id.opr_reply:
                setQuickOprVisibility(1);
                break;
            case R.id.quickly_close:
                markMessageRead();
                break;
            case R.id.send_button:
                // When the user is not logged in, only an event is logged; nothing is sent and the
                // popup stays open.
                boolean isLogined = CallUtils.isAlwaysEnabled(this);
                if (!isLogined) {
                    AnalyticsTracker.logEvent(this, "pop_send_sms_call_login");
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("user_time", String.valueOf(System.currentTimeMillis()));
                AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "msg_send_click", bundle);
                AnalyticsTracker.logEvent(this, "click_send_sms_win");

                // An invalid Twilio token triggers a refresh before the subscription and send
                // checks run.
                if (!TwilioManager.getInstance().isTokenValid()) {
                    TextFunUtils.refreshTwilioTokens();
                }
                // Subscribers go through the send checks. Everyone else is sent to NumberActivity
                // and the popup finishes.
                if (hasValidSubscription()) {
                    sendQuickReplyIfValid();

                } else {
                    openNumberActivity();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Bound to the main looper, so the delayed keyguard work runs on the UI thread.
        popupHandler = new PopupHandler(getMainLooper());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the window show over the lock screen, turn the screen on and dismiss a
        // non-secure keyguard.
        final int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        getWindow().addFlags(flags);
        AppViewUtils.sendDataUpdateBroadcast(this);
        // The lock theme is set before setContentView so that it applies to the inflated layout.
        if (isKeyguardLocked()) {
            setTheme(R.style.dialog_theme_lock);
        }

        setContentView(R.layout.sms_popup_dialog);
        final Display display = getWindowManager().getDefaultDisplay();
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The popup takes 80% of the display width, for example 864 px on a 1080 px display; the
        // cast drops any fraction.
        lp.width = (int) (display.getWidth() * 0.8); // 宽度设置为屏幕的0.8

        getWindow().setAttributes(lp);
        // contactInfo is still null during this call, so the photo is bound again below once the
        // sender is known.
        initViews();
        // The launching intent's extras describe the first message; onNewIntent builds later
        // messages the same way.
        PopupMessage message = new PopupMessage(getApplicationContext(), getIntent().getExtras());

        message.load();
        contactInfo = ContactInfo.get(message.getAddress(), false);
        updateContactPhoto();

        showMessage(message);
        // Keeps the screen on for WAKE_TIME and lifts the keyguard. PopupHandler re-enables the
        // keyguard after the same 3000 ms.
        acquireWakeLock((int) WAKE_TIME);
        disableKeyguard();
        popupHandler.sendEmptyMessageDelayed(WAKE_TIME_SCREEN_ON, WAKE_TIME);
    }


    @Override
    protected void onDestroy() {
        // Pending messages are dropped first so the handler cannot touch the keyguard after
        // teardown.
        popupHandler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        releaseKeyguard();
        // dismiss can throw IllegalStateException while the window is going away. The exception is
        // logged and teardown continues.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalStateException e) {
                Logger2.warn(getClass().getSimpleName(), "Cannot hide dialog.");
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the popup. Other keys return false without calling super, so they are
        // reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A message delivered to the running popup is appended to its pager.
        PopupMessage message = new PopupMessage(getApplicationContext(), intent.getExtras());
        message.load();
        showMessage(message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. The exception is logged and ignored.
            unregisterReceiver(hideReceiver);
        } catch(IllegalArgumentException e){
            Logger2.warn("", " unregisterReceiver IllegalArgumentException " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prinono.callfree.modules.msg.popup.hide");
        // From Android 13, a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(hideReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(hideReceiver, filter);
        }
    }

    /**
     * New messages are bound with force so that they are added to the pager.
     */
    void showMessage(PopupMessage message) {
        bindMessage(message, true);
    }

    /**
     * Notification threads hide the forward, reply and delete row and get bottom padding instead;
     * other threads show the row with no padding. When the contact name equals the address, the
     * address is shown. Only force adds the message to the pager, so rebinding from the pager's
     * listener does not add it twice.
     */
    void bindMessage(PopupMessage message, boolean force) {
        contactName.setText(message.getContactName());
        if (MessageUtils.isNotificationThread(this, message.getThreadId())) {
            forwardReplyDeleteLayout.setVisibility(View.GONE);
            contentLayout.setPadding(0, 0, 0, (int) getResources().getDimensionPixelOffset(R.dimen.padding_large));
        } else {
            contentLayout.setPadding(0, 0, 0, 0);
            forwardReplyDeleteLayout.setVisibility(View.VISIBLE);
        }

        if (message.getContactName().equals(message.getAddress())) {
            contactName.setText(message.getAddress());
        } else {
            contactName.setText(message.getContactName());
        }

        if (force)
            smsPager.addMessage(message);
    }

    void closeActivity() {
        finish();
    }


    /**
     * Runs the delayed wake and keyguard steps by message code on the looper it was built with;
     * unknown codes are ignored.
     */
    class PopupHandler extends Handler {
        PopupHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WAKE_TIME_SCREEN_ON:
                    releaseKeyguard();
                    break;
                case WAKE_SCREEN_OFF:
                    disableKeyguard();
                    break;
                case WAKE_SCREEN_ON:
                    acquireWakeLock((int) WAKE_TIME);
                    break;
                case WAKE_SCREEN_RELEASE:
                    releaseWakeLock();
                    break;
            }
        }
    }

    class HideReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The popup removes its current page and closes if the pager reports failure, unless
            // sendQuickReply already removed the page for this reply.
            if (intent.getAction().equals("com.prinono.callfree.modules.msg.popup.hide")) {
                // For example, after two quick replies the count is 2, so the next two hide
                // broadcasts only decrement it and a third removes the current page.
                if (pendingQuickReplies > 0) {
                    pendingQuickReplies--;
                } else {
                    closeIfFailed();
                }
            }
        }
    }

}
