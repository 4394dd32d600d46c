/*
 * Static helpers shared across a calling and texting app: money and time formatting, the per-user
 * call type, the call-start flow, recording file paths, notifications, PendingIntent flags,
 * alarms, signature hashing, and small view, bitmap and intent helpers. Most methods stand alone
 * and read or write SettingsStore keys or remote config values. A few pairs share a key:
 * setCallType and getCallType use "<uid>_call_type", isFirstLaunchVersion and isVersionUpgraded
 * use "current_version_code", and saveStringList writes the JSON that getStringListPref reads.
 * makeCall is the main call entry: it checks the network, then any ongoing call, then the call
 * type, and only then does startCallOrHint check the token. Recording paths are built from
 * getRecordRootDir, getRecordFolder and md5Hex.
 */
package com.prinono.callfree.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.config.RemoteConfigManager;
import app.util.DecimalUtil;
import app.util.DeviceUtil;

import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.dial.helper.IntentLauncher;
import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.entity.RemoteBCData;
import com.prinono.callfree.modules.event.UpdateCallNumUIEvent;
import com.prinono.callfree.modules.login.WelcomeActivity;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.main.SplashActivity;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.receiver.NotificationReceiver;
import com.prinono.callfree.modules.version.VersionChecker;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CallUtils {
    /**
     * Both directories are resolved once, when the class is first loaded; getRecordRootDir picks
     * between them on every call.
     */
    public static final File externalStorageDir = Environment.getExternalStorageDirectory();
    public static final File publicDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    static {
        int sdkInt = Build.VERSION.SDK_INT;
    }


    /***
     * 格式化价钱到美分
     * */
    public static String formatCents(Context context, Double cent, boolean isAutoRecharge) {
        // cent must not be null, because isNaN is called on the boxed Double before anything else.
        if (context == null || cent.isNaN()) {
            return null;
        }
        // The input is passed with 100.0 to DecimalUtil.multiply2, and every later step works on
        // its result.
        cent = DecimalUtil.multiply2(cent, 100.0);
        // The auto-recharge path uses the compact "¢" suffix instead of the localized cent words.
        // Its decimals still go through trimDecimal.
        if (isAutoRecharge) {
            return trimDecimal(cent) + "¢";
        }
        // The boxed value is unboxed and compared with 1, so only an exact 1.0 takes the singular
        // string. It is printed untrimmed, as "1.0" followed by the space_cent text.
        if (cent == 1) {//默认单数
            return cent + context.getResources().getString(R.string.space_cent);
        }
        // Every other amount, including 0, takes the plural space_cents string after trimDecimal.
        // For example, 5.0 becomes "5.0" and 1.23456 becomes "1.235".
        return trimDecimal(cent) + context.getResources().getString(R.string.space_cents);
    }

    public static void setClickBroadcastContent(String content) {
        SettingsStore.getInstance().putString("pref_click_broadcast_content", content);
    }

    /***
     * 格式化价钱到美分
     * */
    public static String formatCentsFromString(Context context, String cent, boolean isAutoRecharge) {
        if (context == null) {
            return null;
        }
        // An empty or null string counts as zero, so the caller still gets a formatted amount back
        // and not null.
        if (TextUtils.isEmpty(cent)) {
            cent = "0";
        }
        double doubleCent = 0;
        try {
            // A string that cannot be parsed leaves doubleCent at 0. This method formats through
            // formatCentsPrecise, not formatCents, so amounts are not trimmed.
            doubleCent = Double.parseDouble(cent);
        } catch (Exception e) {
        }
        return formatCentsPrecise(context, doubleCent, isAutoRecharge);
    }

    public static void setClickSmsBroadcastContent(String content) {
        // The write goes straight to the default preferences editor with commit, which blocks
        // until the value is written. The boolean that commit returns is ignored.
        SettingsStore.getInstance().getDefaultPrefs().edit().putString("pref_click_sms_broadcast_content", content).commit();
    }

    /***
     * 格式化时间到指定格式
     * */
    public static String formatTime(long timeStamp, String format) {
        // Zero and negative timestamps give an empty string rather than a date near the epoch.
        if (timeStamp <= 0) {
            return "";
        }
        if (TextUtils.isEmpty(format)) {
            return "";
        }
        // A new SimpleDateFormat is made on each call because the class is not thread-safe. It
        // uses the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Date date = new Date(timeStamp);
        return simpleDateFormat.format(date);
    }

    /***
     * 设置view的高度，只有当前的height和参数中的height不一致时候再改变view的高度
     * */
    public static void setViewHeight(View view, int height) {
        // The view must already have layout params, for example from a parent, or this line
        // dereferences null.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // setLayoutParams requests a new layout, so it is skipped when the height is already the
        // one asked for.
        if (params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static String getCallType(Context context) {
        // getCurrentUser is dereferenced without a null check. A user object with an empty uid
        // yields "".
        CommonUser user = CommonUser.getCurrentUser();
        if (TextUtils.isEmpty(user.getUid())) {
            return "";
        }
        String callType = SettingsStore.getInstance().getString(user.getUid() + "_call_type", "");
        if (TextUtils.isEmpty(callType)) {
            return "";
        }
        // A stored "buy" counts only while the user holds a TF phone number or a free number; this
        // is the same test hasNumber uses. A stored "verify" counts only while a verify number
        // exists.
        if (TextUtils.equals(callType, "buy") &&
                (!TextUtils.isEmpty(user.getTFPhoneNum()) || !TextUtils.isEmpty(user.getFreeNumber()))) {
            return "buy";
        } else if (TextUtils.equals(callType, "verify") && !TextUtils.isEmpty(user.getTFVerifyNum())) {
            return "verify";
        }
        // Any other non-empty stored value, and a "buy" or "verify" whose number is missing, falls
        // back to "anonymous".
        return "anonymous";
    }

    /**
     * 分享录音
     */
    public static void shareRecording(RecordInfo info, Context context) {
        try {
            String path = info.generateRecordCompletePath(context);
            File file = new File(path);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // setFlags replaces any flags set before, so each branch sets exactly one flag.
                // The grant lets the receiving app open the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // FileProvider throws IllegalArgumentException when the file lies outside the
                // paths configured for this authority. The outer catch then prints it, and no
                // chooser appears.
                Uri uri = FileProvider.getUriForFile(context, "com.textfun.text.free.call.fileProvider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            intent.setType("audio/*"); //设置分享内容的类型
            // A chooser is started instead of the bare ACTION_SEND, so the user picks the target
            // app each time.
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.action_share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the SHA-1 fingerprint of the app's first signing certificate, as colon-separated
     * uppercase hex. A 20-byte digest gives 20 pairs, which is 59 characters.
     */
    public static String getAppSignatureHash() {
        CallFreeApplication callFreeApplication = CallFreeApplication.getInstance();
        Context context = callFreeApplication.getApplicationContext();
        if (context == null) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = null;
            try {
                // If the lookup fails, packageInfo stays null. The next line then throws
                // NullPointerException, and the outer catch returns "".
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Only the first signature is used. Its bytes are parsed as an X.509 certificate so
            // that the hash covers the certificate's canonical encoding.
            byte[] certificateEncoded = packageInfo.signatures[0].toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(certificateEncoded);
            CertificateFactory certificateFactory = null;
            try {
                certificateFactory = CertificateFactory.getInstance("X509");
            } catch (CertificateException e) {
                e.printStackTrace();
            }
            X509Certificate x509Certificate = null;
            try {
                x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            } catch (CertificateException e) {
                e.printStackTrace();
            }
            String certificateAlgorithm = "SHA1";
            String signatureHash = null;
            try {
                // If the digest step itself throws one of the two caught exceptions, signatureHash
                // stays null, and the method returns null, not "".
                signatureHash = bytesToColonHex(MessageDigest.getInstance(certificateAlgorithm).digest(x509Certificate.getEncoded()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            return signatureHash;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * buildInviteMessage has already shown a toast when the invite code is missing, so an empty
     * message just ends here.
     */
    public static void shareInviteCode(Context context) {
        String shareMessage;
        shareMessage = buildInviteMessage(context);
        if (!TextUtils.isEmpty(shareMessage)) {
            com.prinono.callfree.modules.store.StoreLauncher.shareText(context, shareMessage);
        }
    }

    /**
     * Does the same work as getAppSignatureHash, but for a caller-supplied context; a null context
     * gives "" at once.
     */
    public static String getAppSignatureHashFor(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            byte[] certificateEncoded = packageInfo.signatures[0].toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(certificateEncoded);
            CertificateFactory certificateFactory = null;
            try {
                certificateFactory = CertificateFactory.getInstance("X509");
            } catch (CertificateException e) {
                e.printStackTrace();
            }
            X509Certificate x509Certificate = null;
            try {
                x509Certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            } catch (CertificateException e) {
                e.printStackTrace();
            }
            String certificateAlgorithm = "SHA1";
            String signatureHash = null;
            try {
                signatureHash = bytesToColonHex(MessageDigest.getInstance(certificateAlgorithm).digest(x509Certificate.getEncoded()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            return signatureHash;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static final void openDialForNumber(Context context, String number) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.prinono.callfree.ACTION_SHOW_DIAL");
        intent.putExtra("number", number);
        // SINGLE_TOP lets a MainActivity already at the top of the stack get the number through
        // onNewIntent instead of being stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static String[] getCountryCodes(Context context) {
        if (context == null) {
            return new String[0];
        }
        // Each entry is a '#'-separated record. Field 3 holds the calling code, such as "+86", so
        // every entry needs at least four fields.
        String[] items = context.getResources().getStringArray(R.array.country_codes_array);
        // When the package named here is installed, the full array is returned unchanged.
        boolean installed = app.util.SystemUtil.isAppInstalled(context, "com.emojifamily.emoji.keyboard.tool.adunlocker");
        if (installed) {
            return items;
        }
        ArrayList<String> dsCountryCodes = new ArrayList<>();
        for (String item : items) {
            dsCountryCodes.add(item);
        }
        for (String item : dsCountryCodes) {
            String[] split = item.split("#");
            String itemId = split[3];
            // The contains check always holds, since item comes from the same list.
            if (TextUtils.equals("+86", itemId) && dsCountryCodes.contains(item)) {
                dsCountryCodes.remove(item);
                // Only the first matching entry is removed. The break is required: going on with
                // the for-each after remove would throw ConcurrentModificationException.
                break;
            }
        }
        return dsCountryCodes.toArray(new String[dsCountryCodes.size()]);
    }

    public static Dialog showCenteredDialog(Context context, View customView) {
        final Dialog dialog = new Dialog(context, R.style.rate_us_dialog);
        dialog.setContentView(customView);
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams dialogWindowAttr = dialogWindow.getAttributes();
        // In landscape the display height is the shorter side, so the width is 85% of the short
        // edge in both orientations. For example, on a 1080x2340 screen the width is 918 px either
        // way.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialogWindowAttr.width = (int) ((double) display.getWidth() * 0.85);
        } else {
            dialogWindowAttr.width = (int) ((double) display.getHeight() * 0.85);
        }
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(dialogWindowAttr);
        // The dialog is shown before it is returned, so callers only wire up its views and dismiss
        // it.
        dialog.show();
        return dialog;
    }

    public static double getInviteFriendsBonus() {
        // The bonus is read as a double and later passed to formatCentsPrecise, which scales it by
        // 100 for the cent display.
        double inviteBonus = RemoteConfigManager.getInstance().getRemoteConfig().getDouble("double_invite_friends_bonus");
        return inviteBonus;
    }

    public static void openSplashForType(Activity activity, int type) {
        Intent intent = new Intent();
        intent.setClass(activity, SplashActivity.class);
        // The "type" extra depends only on whether the current user is unlimited. The type
        // argument does not affect the intent.
        if (!CommonUser.getCurrentUser().isUnlimitedUser()) {
            intent.putExtra("type", "bind_number");
        } else {
            intent.putExtra("type", "phone");
        }
        activity.startActivity(intent);
    }

    public static String getCurrentCallingNumber(Context context) {
        // A non-empty value means a call is in progress. makeCall uses it to decide whether to
        // return to that call or start a new one.
        return SettingsStore.getInstance().getSettingPrefs().getString("pref_current_calling_number", "");
    }

    public static void logoutToMain(Activity context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("from", "logout");
        context.startActivity(intent);
        // The caller is finished after MainActivity starts, so pressing back does not return to
        // the screen that was logged out of.
        context.finish();
    }

    public static String getCountryCallingCode() {
        int code = 0;
        String countryIso;
        Locale locale = null;
        try {
            // Resources.getSystem reads the device's locale list, not any locale override on the
            // app. The first entry is the user's main language.
            locale = androidx.core.os.ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        } catch (Exception e) {
            try {
                locale = Locale.getDefault();
            } catch (Exception e1) {
            }
        }
        if (locale != null) {
            try {
                countryIso = locale.getCountry(); //返回国家码
                if (!TextUtils.isEmpty(countryIso)) {
                    // The region is mapped to its calling code by libphonenumber. For example,
                    // "FR" gives 33, and an unknown region gives 0.
                    code = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso);
                }
            } catch (Exception e) {
            }
        }
        // When the locale, region or lookup fails, code stays 0. In that case the method returns
        // "1".
        if (code == 0) {
            //默认区号 1
            code = 1;
        }
        return code + "";
    }

    public static Date parseDate(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return null;
        }
        // The string must match "yyyy-MM-dd HH:mm" in the default time zone. On a parse failure
        // the method prints the error and returns null.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = df.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getRecordFilePath(Context context, String theadId, String fileName) {
        // The file name is hashed with md5Hex, so any characters in it give a 32-character name.
        // getTempRecordPath builds the same base name with ".tmp".
        return getRecordFolder(context, theadId) + "/" + md5Hex(fileName) + ".mp3";
    }

    public static String getRecordRootDir() {
        int firstInstallVersionCode = VersionChecker.getFirstInstallVersionCode();
        // From Android R on, installs whose first version code was 223 or higher record into the
        // public Downloads folder. Older first installs keep the storage root, so their existing
        // recordings stay where they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (firstInstallVersionCode >= 223) {
                return publicDownloadDir.toString();
            }
            return externalStorageDir.toString();
        }
        return externalStorageDir.toString();

    }

    public static String getTempRecordPath(Context context, String theadId, String fileName) {
        return getRecordFolder(context, theadId) + "/" + md5Hex(fileName) + ".tmp";
    }

    public static long getNoAnswerFirstRecommendTime(Context context) {
        // A stored 0 means the time was never recorded. The first call saves the current time, and
        // every later call returns that same saved value.
        long recommendTime = SettingsStore.getInstance().getLong("pref_no_answer_first_recommend_time", 0);
        if (recommendTime == 0) {
            recommendTime = System.currentTimeMillis();
            SettingsStore.getInstance().putLong("pref_no_answer_first_recommend_time", recommendTime);
        }
        return recommendTime;
    }

    public static String getClickBroadcastContent() {
        return SettingsStore.getInstance().getString("pref_click_broadcast_content");
    }

    public static String getClickSmsBroadcastContent() {
        return SettingsStore.getInstance().getString("pref_click_sms_broadcast_content");
    }

    private static long toMillis(long time) {
        // Timestamps in seconds are turned into milliseconds; those that isMillisTimestamp accepts
        // pass through unchanged. A value of 0 stays 0.
        return isMillisTimestamp(time) ? time : time * DateUtils.SECOND_IN_MILLIS;
    }

    /**
     * 获取虚拟按键的高度
     */
    public static int getNavigationBarHeight(Activity activity) {
        // From JELLY_BEAN_MR1 on, the real screen size is compared with the usable size, and a gap
        // close to the system nav-bar dimension counts as a visible bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();

            Point point = new Point();
            Point screenPoint = new Point();

            display.getSize(point);
            display.getRealSize(screenPoint);

            Resources res = activity.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            int navigationBarHeight = res.getDimensionPixelSize(resourceId);

            int diff = screenPoint.y - point.y;
            int min = navigationBarHeight - 10;
            // The 10 px tolerance allows small rounding gaps. For example, with a real height of
            // 2400, a usable height of 2274 and a bar of 126, the diff of 126 is above 116, so 126
            // is returned. A hidden bar gives a diff of 0 and returns 0.
            if (diff > min) {
                return navigationBarHeight;
            }
            return 0;
        }
        boolean hasPermanentMenuKey = ViewConfiguration.get(activity)
                .hasPermanentMenuKey();
        boolean deviceHasKey = KeyCharacterMap
                .deviceHasKey(KeyEvent.KEYCODE_BACK);

        // On older versions, a device with neither a hardware menu key nor a back key is assumed
        // to draw an on-screen navigation bar.
        if (!hasPermanentMenuKey && !deviceHasKey) {
            Resources res = activity.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            int navigationBarHeight = res.getDimensionPixelSize(resourceId);
            return navigationBarHeight;
        }
        return 0;
    }

    //得到NotificationManager
    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 获取 PendingIntent 的 flags 值
     * <p>
     * Android S 及以上额外加上 FLAG_IMMUTABLE
     *
     * @return flags
     */
    public static int getPendingIntentFlags() {
        // Apps targeting S must state FLAG_IMMUTABLE or FLAG_MUTABLE, or PendingIntent creation
        // throws IllegalArgumentException. Below S the flag is left off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static int addImmutableFlag(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    public static int addMutableFlag(int flags) {
        // Mutable PendingIntents let the receiving side fill in extras when the intent is sent.
        // Below S they are mutable by default, so nothing is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    public static ArrayList<String> getStringListPref(Context context, String pref_our_user_num) {
        ArrayList<String> result = null;
        // Returns null, not an empty list, both when context is null and when the preference is
        // empty.
        if (context == null) {
            return result;
        }
        String stringPref = SettingsStore.getInstance().getString(pref_our_user_num, "");
        if (!TextUtils.isEmpty(stringPref)) {
            Gson gson = new Gson();
            // The stored value must be a JSON string array, as saveStringList writes. Malformed
            // JSON throws from Gson and is not caught here.
            ArrayList<String> list = gson.fromJson(stringPref, new TypeToken<ArrayList<String>>() {
            }.getType());
            return list;
        }
        return result;
    }

    public static float getScreenAspectRatio(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, so the ratio is for the whole panel. For
        // example, 2400/1080 gives about 2.22 in portrait, and landscape gives a value below 1.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return (float) displayMetrics.heightPixels / (float) displayMetrics.widthPixels;
    }

    public static String buildInviteMessage(Context context) {
        String inviteCode = "";
        CommonUser user = CommonUser.getCurrentUser();
        if (user != null) {
            inviteCode = user.getInviteCode();
        }
        // A missing invite code shows a toast and returns null; shareInviteCode relies on this to
        // skip sharing.
        if (TextUtils.isEmpty(inviteCode)) {
            String toast = context.getResources().getString(R.string.share_invite_code_empty_tip);
            ToastHelper.makeText(context, toast, 0).show();
            return null;
        }
        // The remote bonus goes through formatCentsPrecise, so it appears as cents with the plural
        // or singular cent word.
        String money = CallUtils.formatCentsPrecise(context, CallUtils.getInviteFriendsBonus(), false);
        // The code sits between the first two tip strings, padded by three spaces on each side.
        // The third tip string gets the package name as its format argument.
        String shareMessage = context.getResources().getString(R.string.share_invite_friends_code_tip1)
                + "   " + inviteCode + "   " +
                context.getResources().getString(R.string.share_invite_friends_code_tip2) + " " +
                money + " " + context.getResources().getString(R.string.share_invite_friends_code_tip3, "com.textfun.text.free.call");
        return shareMessage;
    }

    public static long getTodayStartMillis() {
        GregorianCalendar todayGc = new GregorianCalendar();
        // Hour, minute and second are zeroed, but the millisecond field is left as it was. So the
        // value lies up to 999 ms after local midnight.
        todayGc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        todayGc.set(GregorianCalendar.MINUTE, 0);
        todayGc.set(GregorianCalendar.SECOND, 0);
        return todayGc.getTimeInMillis();
    }

    public static Notification buildActiveNotification(Context context) {
        NotificationManager manager = getNotificationManager(context);
        // The single-argument builder has no channel. createDefaultChannel sets one on O and
        // later, where a notification without a channel is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        //由于Android O引入了通知渠道，所以需要在创建通知前设置一个通知渠道
        createDefaultChannel(manager, builder, context);
        Intent intent = new Intent();
        intent.setClass(context, NotificationReceiver.class);
        intent.setAction("com.textfun.text.free.call.CLICK_ACTIVE_APP_NOTIFI");
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
        // action, so taps always use the newest one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, addImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));
        //启动app图片
        Drawable mDrawable = context.getResources().getDrawable(R.drawable.ic_launcher);
        Bitmap mBitmap = drawableToBitmap(mDrawable);
        builder.setContentText(context.getResources().getString(R.string.notifi_start_app_content)) // 通知栏 内容
                .setContentTitle(context.getResources().getString(R.string.notifi_start_app_title)) // 通知栏 标题
                .setSmallIcon(R.drawable.ic_logo_noti) //通知栏图标
                .setLargeIcon(mBitmap) // 通知LOGO
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true);
        Notification notification = builder.build();
        // The notification is posted under the fixed id 1606. Calling again replaces it instead of
        // adding a second, and the same notification is also returned.
        manager.notify(1606, notification);
        return notification;
    }

    public static int[] getBannerSize(Context context) {
        // The size is fixed at 360 by 614 whatever the context.
        return new int[]{360, 614};
    }

    public static void underlineSubstring(SpannableString toUser, String fullText, String underlineText) {
        // underlineText must occur in fullText, because indexOf returns -1 otherwise. Only the
        // first occurrence is underlined; for "Tap here now" and "here", the span covers 4 to 8.
        int start = fullText.indexOf(underlineText);
        int end = underlineText.length();
        toUser.setSpan(new UnderlineSpan(), start, start + end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void appendHexByte(StringBuffer buf, byte b) {
        String digits = "0123456789abcdef";
        // The mask after the shift undoes sign extension. For the byte -1 (0xff), b >> 4 is -1,
        // and masking gives 15, so the pair is "ff", always in lowercase.
        buf.append(digits.charAt((b >> 4) & 0xf)).append(digits.charAt(b & 0xf));
    }

    public static boolean hasTfPhoneNum() {
        // getCurrentUser is dereferenced without a null check.
        String tfPhoneNum = CommonUser.getCurrentUser().getTFPhoneNum();
        if (TextUtils.isEmpty(tfPhoneNum)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the bytes as uppercase hex pairs separated by colons.
     *
     * @param data the byte array
     * @return the colon-separated hex string
     */
    public static String bytesToColonHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Negative bytes give eight hex digits here. For example, (byte)0xAB is -85, which
            // gives "ffffffab", and the last two digits "ab" are kept.
            String hex = Integer.toHexString(data[i]);
            int hexLen = hex.length();
            // hexLen is measured before padding, so one-digit values become two digits: 10 gives
            // "a", which becomes "0a" and then "0A".
            if (hexLen == 1) {
                hex = "0" + hex;
            }
            if (hexLen > 2) {
                hex = hex.substring(hexLen - 2, hexLen);
            }
            sb.append(hex.toUpperCase());
            // A colon goes between pairs only, so {0x0A, 0xAB} becomes "0A:AB" with no colon at
            // the end.
            if (i < data.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The toggle runs only while an input method is active. HIDE_NOT_ALWAYS keeps a keyboard
        // that the user opened on purpose from being hidden.
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void cancelAlarm(Context context, int requestCode, Intent intent, int flags) {
        try {
            // AlarmManager.cancel matches by an equal PendingIntent, so requestCode and intent
            // must equal the ones used when the alarm was set. The immutable flag is added the
            // same way setAlarm and setRepeatingAlarm add it.
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, addImmutableFlag(flags));
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pi);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hide the IME.
     */
    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view must be attached to a window; otherwise its window token is null and there is
        // nothing to hide from.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static CharSequence buildHtmlWithImage(String html, String html1, int htmlImgIcon, final Context context) {
        // The drawable resource id is written as the img src. The ImageGetter parses it back to an
        // int, so any other src in the HTML would throw NumberFormatException.
        return Html.fromHtml(html + "<img src=\"" + htmlImgIcon + "\">" + html1, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String str) {
                int id = Integer.parseInt(str);
                Drawable drawable = context.getResources().getDrawable(id);
                drawable.setState(new int[]{id});
                // Bounds are set to the drawable's own size, since the span sizes the image from
                // these bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        }, null);
    }

    public static Drawable loadHeadDrawable(String data, Resources mResources) {
        // A non-null data value gets a circular contact-photo drawable at scale 1 with no offset.
        // A null value gets the default head image.
        if (data != null) {
            app.calls.photo.ContactPhotoDrawable recipientContactPhotoDrawable = new app.calls.photo.ContactPhotoDrawable(mResources);
            recipientContactPhotoDrawable.setContactDetails(data, null);
            recipientContactPhotoDrawable.setContactType(1);
            recipientContactPhotoDrawable.setScale(1f);
            recipientContactPhotoDrawable.setOffset(0f);
            recipientContactPhotoDrawable.setCircular(true);
            return recipientContactPhotoDrawable;
        } else {
            return mResources.getDrawable(R.drawable.ic_default_head_big);
        }
    }

    private static String trimDecimal(double cent) {
        String value = String.valueOf(cent);
        // String.valueOf of a double is never empty, so the empty check never returns early.
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        if (value.contains(".")) {
            value = value.trim();
            String split[] = value.split("\\.");
            if (split != null && split.length >= 2) {
                String decimal = split[1];
                // Four or more decimals are rounded to three with the default locale. For example,
                // 1.23456 becomes "1.235", while "5.0" and "12.5" stay as they are. "1.0E7" has
                // only three characters after the dot and is left unchanged.
                if (!TextUtils.isEmpty(decimal) && decimal.length() >= 4) {
                    value = String.format("%.3f", cent);
                }
            }
        }
        return value;
    }

    public static boolean isAnonymousCall(Context context) {
        return TextUtils.equals(CommonUser.getCurrentUser().getCallNum(context), "anonymous");
    }

    private static void startCallOrHint(Activity activity, Intent intent) {
        // A call starts only with a valid token. Otherwise the token refresh is started, two
        // failure events are logged, and a "connecting" dialog tells the user to retry later.
        if (TwilioManager.getInstance().isTokenValid()) {
            IntentLauncher.startCall(activity, intent);
        } else {
            TextFunUtils.refreshTwilioTokens();
            app.util.AnalyticsTracker.logEvent(activity, "tf_make_call_no_signal");
            app.util.AnalyticsTracker.logEvent(activity, "call_initiate_failed");
            DialogUtils.showTipsDialog(activity, activity.getString(R.string.service_is_connecting)).show();
        }
    }

    public static boolean isFirstLaunchVersion(Context context) {
        int currentVersionCode = DeviceUtil.getVersionCode(context);
        int preVersionCode = SettingsStore.getInstance().getInt("current_version_code", 0);
        // True only while no version code is stored; the current one is then saved. So later
        // calls, and calls to isVersionUpgraded on the same version, return false.
        if (preVersionCode == 0) {
            SettingsStore.getInstance().putInt("current_version_code", currentVersionCode);
            return true;
        }
        return false;
    }

    public static boolean isTimeDiffOver3Min(long lastTime, long nowTime) {
        long lastTimeMillis = toMillis(lastTime);
        long nowTimeMillis = toMillis(nowTime);
        // The comparison is strict, so a gap of exactly 180000 ms returns false. Either argument
        // may be in seconds or in milliseconds.
        if (Math.abs(lastTimeMillis - nowTimeMillis) > 3 * DateUtils.MINUTE_IN_MILLIS) {
            return true;
        }
        return false;
    }

    private static boolean isMillisTimestamp(long time) {
        int length = 0;
        // This counts how many times the value can be divided by 1000. For example, 1700000000000
        // divides four times and counts as milliseconds. 1700000000 divides only three times, so
        // it is taken as seconds.
        while (time / 1000 > 0) {
            time = time / 1000;
            length++;
        }
        return length == 4;
    }

    public static void copyToClipboard(String num, Context context) {
        // num must not be null. Leading and trailing spaces are removed before the text goes to
        // the clipboard.
        String finalNum = num.trim();
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setText(finalNum);
    }

    public static boolean isCallMuted(Context context) {
        return SettingsStore.getInstance().getBoolean("pref_call_is_mute", false);
    }

    public static Notification buildForegroundNotification(Context context, String number) {
        String CHANNEL_ID = "foreground_notification_id";
        // The channel is registered on every call. Registering an existing id again does not
        // create a second channel.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getResources().getString(org.litepal.R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, InitialActivity.class);
        intent.setAction("com.prinono.callfree.ACTION_SHOW_CREDIT");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tap opens InitialActivity with the credit action. SINGLE_TOP reuses that activity if
        // it is already on top.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 1, intent, getPendingIntentFlags());

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setContentTitle(context.getResources().getString(R.string.app_is_running))
                .setSmallIcon(R.drawable.ic_logo_noti)
                .setContentIntent(pendingIntent)
                .setOngoing(true).setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE);
        // The notification is built but not posted; the caller decides how to show it.
        return builder.build();
    }

    public static boolean isMsgMuted(Context context) {
        return SettingsStore.getInstance().getBoolean("pref_msg_is_mute", false);
    }

    public static Bitmap decodeSampledFile(String pathName,
                                           int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only outWidth and outHeight, without allocating pixels, so
        // inSampleSize can be chosen before the real decode.
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel instead of four and drops alpha, which halves the
        // memory for opaque images.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static boolean isVersionUpgraded(Context context) {
        int currentVersionCode = DeviceUtil.getVersionCode(context);
        int preVersionCode = SettingsStore.getInstance().getInt("current_version_code", 0);
        // True only when a version code was already stored and the current one is higher. For
        // example, a stored 220 and a current 223 returns true and saves 223, so the next call
        // returns false.
        if (currentVersionCode > preVersionCode && preVersionCode != 0) {
            SettingsStore.getInstance().putInt("current_version_code", currentVersionCode);
            return true;
        }
        return false;
    }

    public static Bitmap decodeSampledResource(Resources res, int id,
                                               int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The same two-pass decode as decodeSampledFile, but for a resource id.
        BitmapFactory.decodeResource(res, id, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(res, id, options);
    }

    public static boolean isOurUserNumber(Context context, String number) {
        if (!TextUtils.isEmpty(number)) {
            ArrayList<String> stringArrayList = getStringListPref(context, "pref_our_user_num");
            // The number is normalized and formatted before any prefix is checked, because the
            // stored list is compared by exact string equality.
            number = PhoneNumberUtils2.formatNumber(PhoneNumberUtils2.normalizeNumber(number));
            CommonUser currentUser = CommonUser.getCurrentUser();
            if (currentUser != null && !TextUtils.isEmpty(currentUser.getRegArea())) {
                String[] countryCodes = getCountryCodes(context);
                List<String> mCountryCallingCodes = new ArrayList<>();
                for (int i = 0; i < countryCodes.length; i++) {
                    String code = countryCodes[i];
                    String[] split = code.split("#");
                    // Field 3 of each country entry is a calling code with its plus sign, such as
                    // "+86", so the number matches only when its formatted form starts with "+".
                    String callingCode = split[3];
                    mCountryCallingCodes.add(callingCode);
                }
                boolean isNumInclude = false;
                for (int i = 0; i < mCountryCallingCodes.size(); i++) {
                    if (number.startsWith(mCountryCallingCodes.get(i))) {
                        isNumInclude = true;
                    }
                }
                // A number that matches no calling code is treated as local to the user's
                // registration area. For example, with area "1", "2025550100" becomes
                // "+12025550100".
                if (!isNumInclude) {//没包含 区号则是国内手机号
                    number = "+" + currentUser.getRegArea() + number;
                }
            }
            // A null or empty stored list always gives false.
            if (stringArrayList != null && stringArrayList.size() > 0 && stringArrayList.indexOf(number) != -1) {
                return true;
            }
        }
        return false;
    }

    public static void makeCall(Activity activity, String number, Intent intent) {
        boolean isNetworkAvailable = CallIntents.isNetworkAvailable(activity);
        if (isNetworkAvailable) {
            String callingNumber = CallUtils.getCurrentCallingNumber(activity);
            // A non-empty calling number means a call is already active. Both events are logged in
            // that case, even when the user is just brought back to the same call.
            if (!TextUtils.isEmpty(callingNumber)) {
                app.util.AnalyticsTracker.logEvent(activity, "tf_make_call_calling");
                app.util.AnalyticsTracker.logEvent(activity, "call_initiate_failed");
                // Calling the same number again returns to the ongoing call screen. A different
                // number shows a dialog that offers the same return.
                if (callingNumber.equals(number)) {
                    //回到通话界面
                    Intent backIntent;
                    backIntent = CallIntents.createOngoingCallIntent(number);
                    backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(backIntent);
                } else {
                    //提示正在通话
                    showOngoingCallHint(activity, callingNumber);
                }
            } else {
                // A user with no call type is given "buy" before the call. setCallType also posts
                // the event that refreshes the call-number UI.
                if (TextUtils.isEmpty(CallUtils.getCallType(activity))) {
                    CallUtils.setCallType(activity, "buy");
                }
                startCallOrHint(activity, intent);
            }
        } else {
            app.util.AnalyticsTracker.logEvent(activity, "tf_make_call_no_network");
            app.util.AnalyticsTracker.logEvent(activity, "call_initiate_failed");
            // The no-network case shows a dialog built by createDailyCheckInDialog with the
            // no-internet prompt.
            DialogUtils.createDailyCheckInDialog(activity.getResources().getString(R.string.prompt_no_internet), activity).show();
        }
    }

    public static boolean hasGoogleSubPurchaseToken() {
        String purchaseToken = SettingsStore.getInstance().getString("pref_google_sub_purchase_token", "");
        return !TextUtils.isEmpty(purchaseToken);
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncation rounds positive results half up. For example, 10 dp at
        // density 2.625 is 26.25, which gives 26, and 16 dp at density 2.75 gives 44.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean hasGoogleSubSku() {
        String purchaseSku = SettingsStore.getInstance().getString("pref_google_sub_sku", "");
        return !TextUtils.isEmpty(purchaseSku);
    }

    public static void setAlarm(Context context, long atTimeInMillis, int requestCode, Intent intent) {
        // The flags from getPendingIntentFlags already include FLAG_IMMUTABLE on S and later, so
        // setExactAlarm uses them as they are.
        setExactAlarm(context, atTimeInMillis, requestCode, intent, getPendingIntentFlags());
    }

    /**
     * synchronized stops concurrent callers from racing on the directory check and mkdirs. The
     * path is the record root, then the app folder string, then the thread id.
     */
    public static synchronized String getRecordFolder(Context context, String theadId) {
        File folder = new File(getRecordRootDir() + "/" + context.getResources().getString(R.string.record_app_folder) + "/" + theadId);
        if (!folder.exists()) {
            // The results of both mkdirs calls are ignored. The absolute path is returned even
            // when the folder could not be made, so writes to it fail later.
            folder.mkdirs();
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
        }
        return folder.getAbsolutePath();
    }

    public static void setRepeatingAlarm(Context context, long triggerAtMillis, long intervalMillis, int requestCode, Intent intent, int flags) {
        try {
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, addImmutableFlag(flags));
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // RTC_WAKEUP is wall-clock time and wakes the device. From API 19 on, setRepeating
                // is inexact, so the system may shift deliveries.
                am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, pi);
            }
        } catch (Exception e) {
        }
    }

    public static void openSubscriptionManagement(Context context, String subscriptionSku) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store's subscription management page for this sku and package.
        String manageUrl = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                subscriptionSku, context.getPackageName());
        intent.setData(Uri.parse(manageUrl));
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    private static void setExactAlarm(Context context, long atTimeInMillis, int requestCode, Intent intent, int flags) {
        try {
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, flags);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // AlarmManager.set uses wall-clock time and wakes the device. From API 19 on, the
                // system may defer delivery slightly to batch alarms.
                am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, pi);
            }
        } catch (Exception e) {

        }
    }

    public static boolean isSameMessagingPrefs(Context mContext, String msgTemplate) {
        // A newline is put before the signature, so the template must include that leading newline
        // to be counted as the same.
        String siguature = "\n" + MessagingPreferenceActivity.getSignature(mContext);
        if (!TextUtils.isEmpty(siguature) && !TextUtils.isEmpty(msgTemplate) && siguature.equals(msgTemplate)) {
            return true;
        }
        return false;
    }

    public static String decryptAes(String apiAESKey) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec("YOUR_AES_KEY_PLACEHOLDER".getBytes(), "AES");
            // The transformation names only the algorithm, so the mode and padding are the
            // provider's defaults.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // The input is Base64 in DEFAULT mode. Any failure, such as bad Base64, a wrong key or
            // bad padding, prints the error and returns null.
            byte[] original = cipher.doFinal(Base64.decode(apiAESKey, Base64.DEFAULT));
            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String digitsOnly(String number) {
        if (!TextUtils.isEmpty(number)) {
            // Everything that is not a digit is removed; for example, "+1 (555) 010-0199" becomes
            // "15550100199". Empty or null input gives null.
            return number.replaceAll("[^\\d]", "");
        }
        return null;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // The drawable needs a positive intrinsic size, since createBitmap throws for -1 or 0.
        // Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones get the smaller RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }


    public static List<String> splitColonList(String numbers) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(numbers)) {
            // String.split drops trailing empty strings, so "a:b:" gives [a, b] while "a::b" keeps
            // the empty middle item. Empty or null input gives an empty list.
            String[] split = numbers.split(":");
            for (String str : split) {
                result.add(str);
            }
        }
        return result;
    }

    public static void openNotificationSettings(Context context) {
        try {
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // Extras are set under both the framework keys and the "app_package"/"app_uid" keys,
            // so the screen finds the package across platform versions.
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            localIntent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
            localIntent.putExtra("app_package", context.getPackageName());
            localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
            context.startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
            // If the notification settings screen cannot be started, for example with
            // ActivityNotFoundException, the app details screen opens instead.
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(localIntent);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Each byte becomes two lowercase hex characters, so a 16-byte MD5 digest gives 32
        // characters.
        StringBuffer hexDigest = new StringBuffer(bytes.length * 2);
        for (byte hash : bytes) {
            appendHexByte(hexDigest, hash);
        }
        return hexDigest.toString();
    }

    public static String md5Hex(final String oldValue) {
        if (oldValue == null) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android. So the hash
            // depends on that encoding.
            md5.update(oldValue.getBytes(), 0, oldValue.getBytes().length);
            return bytesToHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void removeFromPref(String blacklistedNumbersPrefName, String number) {
        String numString = SettingsStore.getInstance().getString(blacklistedNumbersPrefName, "");
        // String.replace removes every occurrence of the text anywhere in the stored string, and
        // separators around it stay in place. The value is written back even when nothing changed.
        if (numString.contains(number)) {
            numString = numString.replace(number, "");
        }
        SettingsStore.getInstance().putString(blacklistedNumbersPrefName, numString);
    }

    private static void showOngoingCallHint(Context context, final String number) {
        View customView = LayoutInflater.from(context).inflate(R.layout.calling_ongoing_hint_layout, null);
        // The dialog is already showing at this point, because showCenteredDialog calls show
        // before returning.
        final Dialog dialog = showCenteredDialog(context, customView);
        final TextView okButton = (TextView) customView.findViewById(R.id.confirm_delete_confirm);
        final TextView nameText = (TextView) customView.findViewById(R.id.delete_selected_thread);
        nameText.setText(context.getString(R.string.calling_ongoing_hint_content, PhoneNumberUtils2.formatForDisplay(number)));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent backIntent;
                backIntent = CallIntents.createOngoingCallIntent(number);
                backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The OK button brings the ongoing call screen to the front in a new task, then
                // closes the dialog.
                context.startActivity(backIntent);
                dialog.dismiss();
            }
        });
    }

    public static void saveStringList(Context context, ArrayList<String> list, String key) {
        if (context == null) {
            return;
        }
        if (list != null) {
            Gson gson = new Gson();
            String jsonString = gson.toJson(list);
            SettingsStore.getInstance().putString(key, jsonString);
        } else {
            // A null list is stored as "", which getStringListPref reads back as null.
            SettingsStore.getInstance().putString(key, "");
        }
    }

    public static RemoteBCData getRemoteBroadcastContent() {
        String content = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_broadcast_content");
        RemoteBCData bcData = new RemoteBCData();
        if (!TextUtils.isEmpty(content)) {
            try {
                Gson gson = new Gson();
                // A malformed config string is caught, and the default-constructed object is kept.
                // A config string of the JSON literal null would make Gson return null.
                bcData = gson.fromJson(content, new TypeToken<RemoteBCData>() {
                }.getType());
            } catch (Exception e) {

            }
        }
        return bcData;
    }

    public static void sendSmsWithBody(Context context, String sendNumber, String message) {
        Uri uri = Uri.parse("smsto:" + sendNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // "sms_body" is the extra that messaging apps read to prefill the text for the smsto:
        // recipient.
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    public static RemoteBCData getRemoteSmsBroadcastContent() {
        String content = RemoteConfigManager.getInstance().getRemoteConfig().getString("json_sms_broadcast_content");
        RemoteBCData bcData = new RemoteBCData();
        if (!TextUtils.isEmpty(content)) {
            try {
                Gson gson = new Gson();
                // Parses the same way as getRemoteBroadcastContent, but from the SMS broadcast
                // config key.
                bcData = gson.fromJson(content, new TypeToken<RemoteBCData>() {
                }.getType());
            } catch (Exception e) {

            }
        }
        return bcData;
    }

    public static void setCallType(Context context, String callType) {
        CommonUser user = CommonUser.getCurrentUser();
        // Without a uid nothing is stored and no event is posted.
        if (TextUtils.isEmpty(user.getUid())) {
            return;
        }
        SettingsStore.getInstance().putString(user.getUid() + "_call_type", callType);
        // The event is posted after the write, so subscribers that read getCallType see the new
        // value.
        org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateCallNumUIEvent());
    }


    public static String formatCentsPrecise(Context context, Double cent, boolean isAutoRecharge) {
        if (context == null || cent.isNaN()) {
            return null;
        }
        cent = DecimalUtil.multiply2(cent, 100.0);
        if (isAutoRecharge) {
            // "%.2f" always prints two decimals in the default locale. For example, 5.0 gives
            // "5.00¢".
            return String.format("%.2f", cent) + "¢";
        }
        if (cent == 1) {//默认单数
            return cent + context.getResources().getString(R.string.space_cent);
        }
        // Unlike formatCents, the amount is not trimmed. For example, 5.0 gives "5.0" followed by
        // the plural cent string.
        return String.valueOf(cent) + context.getResources().getString(R.string.space_cents);
    }

    public static void createDefaultChannel(NotificationManager manager, NotificationCompat.Builder builder, Context context) {
        if (manager == null || builder == null || context == null) {
            return;
        }
        // Channels exist only from O on. Below O the builder is left with no channel and still
        // works.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String defaultChannelID = "default channel";//此处设置唯一ID
            NotificationChannel channel = new NotificationChannel(defaultChannelID, context.getResources().getString(org.litepal.R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT); //第一个参数ID，第二个参数name，第三个参数重要等级
            manager.createNotificationChannel(channel);//为Notification设置唯一通道
            builder.setChannelId(defaultChannelID);//为Notification设置通道ID
        }
    }

    public static boolean isTranslucentPlaceholder(Context context) {
        // Returns true for every context.
        return true;
    }

    /**
     * For PendingIntents another app may fill in: mutable from Android S, and from Android 14
     * also allowed to carry an implicit intent.
     */
    public static int addAllowUnsafeFlag(int flags) {
        // The mutable flag is added first, so below S the flags come back unchanged. For example,
        // on API 34 FLAG_UPDATE_CURRENT becomes UPDATE_CURRENT | MUTABLE |
        // ALLOW_UNSAFE_IMPLICIT_INTENT.
        flags = addMutableFlag(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            flags |= PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT;
        }
        return flags;
    }

    /**
     * True when a user is signed in. Otherwise the sign-in screen is opened and false returned.
     */
    public static boolean isAlwaysEnabled(Context context) {
        if (SettingsStore.getInstance().getBoolean("pref_user_is_login", false)) {
            return true;
        }
        if (context != null) {
            Intent intent = new Intent(context, WelcomeActivity.class);
            // Without an Activity context, the sign-in screen needs NEW_TASK to start.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return false;
    }

    /**
     * True when the user has a number to text from: a bought TF number or a free number.
     */
    public static boolean hasNumber() {
        CommonUser user = CommonUser.getCurrentUser();
        return user != null && (!TextUtils.isEmpty(user.getTFPhoneNum()) || !TextUtils.isEmpty(user.getFreeNumber()));
    }

    public static boolean isSamePrefs(Context context, String msgTemplate) {
        // Delegates to isSameMessagingPrefs, so the template must include the leading newline.
        return isSameMessagingPrefs(context, msgTemplate);
    }

    public static boolean isTimeGapLong(long lastTime, long nowTime) {
        // Delegates to isTimeDiffOver3Min, so seconds and milliseconds may be mixed.
        return isTimeDiffOver3Min(lastTime, nowTime);
    }

    /**
     * True when one of the phone's calling accounts can place video calls.
     */
    public static boolean isVideoEnabled(Context context) {
        // TelecomManager phone-account queries need Android M, so earlier versions and a null
        // context report no video support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null) {
            return false;
        }
        try {
            android.telecom.TelecomManager telecom =
                    (android.telecom.TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom == null) {
                return false;
            }
            // Stops at the first call-capable account that can make video calls.
            for (android.telecom.PhoneAccountHandle handle : telecom.getCallCapablePhoneAccounts()) {
                android.telecom.PhoneAccount account = telecom.getPhoneAccount(handle);
                if (account != null && account.hasCapabilities(android.telecom.PhoneAccount.CAPABILITY_VIDEO_CALLING)) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            // Without the phone-state permission the accounts cannot be read.
        }
        return false;
    }
}
