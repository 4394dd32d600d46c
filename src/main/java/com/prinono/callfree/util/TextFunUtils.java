/*
 * Account and scheduling helpers that read and clear stored account data, work out minutes and
 * expiry values from the current CommonUser, and set or cancel the alarms and notifications tied
 * to the account. logout() tears down in order: stored account data and cached user, a logout
 * intent to CallManagerService, three notification ids, then the check-in alarm (code 101) and the
 * expiry alarm (code 100). AlarmManager finds an alarm only by a matching intent and request code,
 * so cancelling and scheduling share the check-in action and code 101. Many methods swallow
 * exceptions, so failures show up as null, 0 or a missing alarm.
 */
package com.prinono.callfree.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.modules.billing.SubscriptionChecker;
import com.prinono.callfree.modules.entity.TFUserInfo;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.popup.PopupService;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.receiver.AlarmReceiver;
import com.prinono.callfree.service.CallManagerService;

import app.util.LinkLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TextFunUtils {
    private static final String TAG = "b0";

    /**
     * Clear all scheduled alarms.
     * @param context context instance
     */
    private static void clearAlarms(Context context) {
        // Same action and request code 101 that scheduleDailyAlarm sets, so this removes the daily
        // check-in alarm.
        cancelAlarm(context, 101,
                PendingIntent.FLAG_CANCEL_CURRENT);
        cancelExpiredNotification(context);
    }

    public static void cancelExpiredNotification(Context context) {
        try {
            // Uses the same intent from AlarmReceiver.alarmExpiredIntent and code 100 as
            // checkExpiration, so it removes the pending expiry reminder; any exception is logged
            // and ignored.
            CallUtils.cancelAlarm(context, 100,
                    AlarmReceiver.alarmExpiredIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
            ex.printStackTrace();
            LinkLogger.warn("TextFreeUtils", "cancelExpiredNotiTask ex " + ex.getMessage());
        }
    }

    /**
     * Cancel a scheduled alarm.
     * @param context context
     * @param requestCode alarm request code
     * @param flag alarm pending intent flag
     */
    public static void cancelAlarm(Context context, int requestCode, int flag) {
        try {
            // No extras are added because PendingIntent matching ignores them; action and request
            // code are enough to find the alarm scheduleRepeatingAlarm set, even though that
            // intent carries trigger_time.
            Intent intent = new Intent(
                    "com.prinono.callfree.action.ALARM_CHECK_IN");

            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                    CallUtils.addAllowUnsafeFlag(flag));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pending);
            }
        } catch (Exception ex) {
        }
    }


    private static void cancelNotifications(Context context) {
        NotificationManager noti_manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing has no effect.
        noti_manager.cancel(1604);
        noti_manager.cancel(1603);
        noti_manager.cancel(1605);
    }

    /**
     * logout the current user.
     */
    public static void logout(Context context) {
        clearAccountInfo();
        sendLogoutIntent(context);
        cancelNotifications(context);
        clearAlarms(context);

        CallFreeApplication.getInstance().setSmsEnabled(false);
    }

    /**
     * clear account
     */
    public static void clearAccountInfo() {
        // Account data lives in two stores: the encrypted account text in the data preferences,
        // and the account-kit JSON and credit in the SettingsStore editor. Each store is edited
        // and committed on its own, and commit writes synchronously.
        CommonUser.clearCommonUser();
        SharedPreferences.Editor editor = SettingsStore.getInstance().openDataPrefs().edit();
        editor.remove("pref_textfun_account_info");
        editor.commit();

        editor = SettingsStore.getInstance().getEditor();
        editor.remove("account_kit_info_new");
        editor.remove("textfun_account_credit");
        editor.remove("account_kit_info");
        editor.commit();
    }

    /**
     * Gets available call minutes
     * @param rate call rate
     * @return available minutes
     */
    public static int getAvailableMinutes(int rate) {
        // The rate is divided by 1000 to get a per-minute cost in the unit of getDollars().
        // Example: rate 250 gives 0.25, so a balance of 10.1 gives 40.4, cut to 40. A zero rate or
        // no user gives 0.
        int minutes = 0;

        if (rate != 0) {
            double per_minute = rate / 1000.0;
            CommonUser currentUser = CommonUser.getCurrentUser();

            if (null != currentUser) {
                minutes = (int) (currentUser.getDollars() / per_minute);
            }
        }
        return minutes;
    }

    /**
     * decrypt account information text.
     */
    private static String decryptText(String text) {
        // Gives null both when decryption throws and when it returns empty, so callers can't tell
        // the two apart.
        try {
            String decrypted = CipherUtils.getInstance().decrypt(text);
            if (!TextUtils.isEmpty(decrypted)) {
                return decrypted;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static void scheduleRepeatingAlarm(Context context, long repeatStart, long interval,
                                              int requestCode, int flag) {
        try {
            Intent intent = new Intent("com.prinono.callfree.action.ALARM_CHECK_IN");
            // The first trigger time rides along as an extra; the same PendingIntent is delivered
            // on every repeat, so later deliveries carry the same value.
            intent.putExtra("trigger_time", repeatStart);
            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                    CallUtils.addAllowUnsafeFlag(flag));
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                // RTC_WAKEUP counts wall-clock milliseconds and wakes the device; on newer Android
                // versions repeating alarms are inexact, so deliveries can drift.
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, repeatStart, interval, pending);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * encrypt and save account information.
     */
    private static String encryptAndSaveTextFunInfo(String info) {
        try {
            String encrypted = CipherUtils.getInstance().encrypt(info);
            if (!TextUtils.isEmpty(encrypted)) {
                // The ciphertext is stored only when encryption gives a non-empty result;
                // otherwise the old value stays and null is returned, which saveTextFunInfo
                // discards.
                SettingsStore.getInstance().openDataPrefs().edit().
                        putString("pref_textfun_account_info", encrypted).commit();
                return encrypted;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * get account kit info
     *
     * @return account kit information.
     */
    public static AccountKitInfo getAccountKitInfo() {
        AccountKitInfo result = null;
        try {
            // An empty stored string makes Gson.fromJson return null, so a missing value yields
            // null, not an exception.
            String infoString = SettingsStore.getInstance().getString("account_kit_info_new", "");
            Logger2.logDebug(">>> TextFreeUtils", "getAccountKitInfo@129 -->  " + infoString);
            Gson gson = new Gson();
            result = gson.fromJson(infoString, new TypeToken<AccountKitInfo>(){}.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * check if a phone number is number exists
     *
     * @return 0 not exist, 4 exist.
     */
    public static int getPhoneStatus() {
        // Only checks whether the user has a non-empty TF phone number: 4 if so, else 0.
        CommonUser user = CommonUser.getCurrentUser();
        if (!TextUtils.isEmpty(user.getTFPhoneNum())) {
            return 4;
        }

        return 0;
    }

    public static long getExpireTimeMillis() {
        long expireTime = 0L;
        try {
            CommonUser user = CommonUser.getCurrentUser();
            if (null != user) {
                // getDateExpired is read as seconds: parsed as a long and multiplied by 1000, so
                // 86400 becomes 86400000. A value that does not parse throws
                // NumberFormatException, which is swallowed, leaving 0.
                String expiredString = String.valueOf(user.getDateExpired());
                if (!TextUtils.isEmpty(expiredString)) {
                    expireTime = Long.parseLong(expiredString) * 1000L;
                }
            }
        } catch (Exception ex) {
        }

        return expireTime;
    }

    public static String getExpireDateString() {
        long expiredTime = getExpireTimeMillis();

        String dateStr = "";
        if (expiredTime > 0L) {
            long now = (new Date()).getTime();
            // 15 days to expired
            if (expiredTime - now < 15L * 24 * 3600 * 1000) {
                SimpleDateFormat expireDateFmt = new SimpleDateFormat("yyyy-MM-dd");
                dateStr = expireDateFmt.format(new Date(expiredTime));
            }
        }

        return dateStr;
    }

    /**
     * get textfun account information.
     *
     * @return textfun account information.
     */
    public static TFUserInfo getTextFunInfo() {
        // The stored form is an encrypted JSON array, and only its first element is returned. An
        // empty pref, failed decryption (null given to Gson), an empty list or a parse error all
        // give null.
        String tfString = SettingsStore.getInstance().openDataPrefs().getString("pref_textfun_account_info", "");
        TFUserInfo info = null;
        if (!TextUtils.isEmpty(tfString)) {
            try {
                // decrypt text
                String decrypted = decryptText(tfString);
                // parse to account object
                Gson gson = new Gson();
                List<TFUserInfo> infoList = gson.fromJson(decrypted, new TypeToken<List<TFUserInfo>>(){}.getType());
                if (infoList != null && infoList.size() > 0) {
                    info = infoList.get(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return info;
    }

    /**
     * send logout intent to the CallManagerService.
     * @param context context
     */
    private static void sendLogoutIntent(Context context) {
        Intent intent = new Intent(context, CallManagerService.class);
        intent.setAction("com.prinono.callfree.LOGOUT");
        ServiceStarter.startServiceSafely(context, intent, "TextFreeUtil - 196");
    }

    public static void refreshTwilioTokens() {
        // checkCallServices runs first; a token is then requested only when the uid is non-empty
        // and a TF phone number exists, with TwilioManager's request count reset to 0 beforehand.
        CommonUser.checkCallServices();

        CommonUser currentUser = CommonUser.getCurrentUser();
        String uid = currentUser.getUid();
        String regArea = currentUser.getRegArea();
        String numParam = currentUser.getNumParam();
        String loginType = currentUser.getLoginType();
        if (!TextUtils.isEmpty(uid) && CallUtils.hasTfPhoneNum()) {
            TwilioManager.getInstance().setRequestCount(0);
            TwilioManager.getInstance().refreshAccessToken(uid, regArea, numParam, loginType);
        }
    }

    public static void refreshRequestInfo() {
        TwilioManager.getInstance().setRequestInfoCount(0);
        // The request-info counter is reset before a new SubscriptionChecker starts its check.
        SubscriptionChecker requestInfo = new SubscriptionChecker();
        requestInfo.checkSubscription(null);
    }

    /**
     * save account kit information to data store.
     *
     * @param infoString account kit information
     */
    public static void saveAccountKitInfo(String infoString) {
        Logger2.logDebug(TAG, "save account information. : " + infoString);
        LinkLogger.error("->TextFreeUtils", "saveAccountKitInfo@123 -->  " + infoString);
        // Raw JSON goes under account_kit_info_new, the key that getAccountKitInfo parses and
        // clearAccountInfo removes.
        SettingsStore.getInstance().putString("account_kit_info_new", infoString);
    }


    /**
     * persist textfun information to data store.
     *
     * @param info textfun information
     */
    public static void saveTextFunInfo(String info) {
        LinkLogger.error("->TextFreeUtils", "saveTextFunInfo@96");
        encryptAndSaveTextFunInfo(info);
    }

    /**
     * schedule a daily repeating check-in alarm.
     * @param context context instance
     */
    public static void scheduleDailyAlarm(Context context) {
        // already logout, return directly
        if (null == CommonUser.getCurrentUser()) {
            // Returning here, before the cancel below, leaves any existing check-in alarm in place
            // after logout.
            return;
        }
        //cancel alarm before scheduling.avoid to set a same alarm
        cancelAlarm(context, 101,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Trigger is CallUtils.getTodayStartMillis() plus 8 hours; if that moment has already
        // passed, 24 hours are added, so the first run is the same offset tomorrow.
        long startTime = CallUtils.getTodayStartMillis() + 8 * 3600 * 1000L;
        if (startTime < System.currentTimeMillis()) {
            startTime += 24 * 3600 * 1000L;
        }

        TextFunUtils.scheduleRepeatingAlarm(context, startTime, AlarmManager.INTERVAL_DAY,
                101, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void checkExpiration(Context context) {
        long expiredTime = getExpireTimeMillis();

        if (expiredTime > 0L) {
            // an hour before expiry
            long expiredStartTime = expiredTime - 3600L * 1000L;
            long now = System.currentTimeMillis();
            // occurs before the expiredStartTime?
            if (expiredStartTime - now > 0) {
                // Integer division rounds down. Example: expiry 12.5 days away makes
                // expiredStartTime about 12.46 days ahead, so daysLeft is 12; no notification is
                // shown, and the next alarm lands at the 10-day mark, about 2.46 days from now.
                int daysLeft = (int) ((expiredStartTime - now) / (24L * 3600 * 1000));
                if (daysLeft >= 0) {
                    // MessagingNotification.showNumberExpired stores it in the default preferences.
                    int prevDayLeft = SettingsStore.getInstance().getInt("pref_expired_shown_day", 0);
                    if (daysLeft <= 10 &&
                            (prevDayLeft == 0 || daysLeft < prevDayLeft)) {
                        MessagingNotification.showNumberExpired(context, now, expiredTime);
                    }

                    // With daysLeft 0, under a day before the one-hour mark, nothing is
                    // rescheduled. Otherwise the min puts the next check at the 10-day mark when
                    // further out; else daysLeft days before the mark, which falls within the next
                    // day.
                    if (daysLeft >= 1) {
                        long triggerTime = expiredStartTime - Math.min(10L, daysLeft) * 24L * 3600 * 1000;
                        try {
                            // cancel the alarm for previous day left.
                            CallUtils.cancelAlarm(context, 100,
                                    AlarmReceiver.alarmExpiredIntent(context),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            // The previous code-100 alarm was just cancelled, so only one expiry
                            // alarm stays pending; a SecurityException here is ignored and leaves
                            // none set.
                            CallUtils.setAlarm(context, triggerTime,
                                    100,
                                    AlarmReceiver.alarmExpiredIntent(context));
                        } catch (SecurityException se) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Launch MainActivity from app's components.
     * @param context context instance
     */
    public static void openMainActivity(Activity context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task before starting, so MainActivity
        // becomes its root and Back does not return to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * start the popup window service.
     */
    public static void startPopupService(Context context) {
        Intent intent = new Intent(context, PopupService.class);
        ServiceStarter.startServiceSafely(context, intent, "TextFreeUtils - 254");
    }


    public static void startCallManagerService(Context context) {
        if (null != context) {
            // A null context makes this a no-op.
            Intent sipService = new Intent(context, CallManagerService.class);
            ServiceStarter.startServiceSafely(context, sipService, "TextFreeUtil - 237");
        }
    }
}
