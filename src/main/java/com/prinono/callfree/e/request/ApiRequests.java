/*
 * Sends authenticated POST requests to the app's backend and shows a simple error dialog. Each
 * request method builds auth parameters with buildAuthParams, has the RetrofitFactory singleton
 * create an ApiService, calls one endpoint on it, and subscribes the caller's observer through
 * subscribeWithRetry. Most methods read the current CommonUser and return without touching the
 * callback when there is none. Four methods take the uid from the caller and skip that check. A
 * few methods build their own body and sign it: selected fields are joined with the app signature
 * hash and a key from CipherUtils, then hashed with RequestSigner.md5 into an "md5" field.
 */
package com.prinono.callfree.e.request;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import lib.net.retrofit.http.RetrofitFactory;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import app.net.sign.RequestSigner;

import com.prinono.callfree.network.api.ApiService;
import com.prinono.callfree.external.widget.dialog.CustomDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

public class ApiRequests {

    /**
     * Needs a current user. The endpoint path comes from routerName and goes to postToUrl, and the
     * caller's params map is the body.
     */
    public static void postSignedMessage(String routerName, Map params, DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;
        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        // The cast on the next line relies on the factory holding an ApiService, so createService
        // is called on every request before getService.
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .postToUrl(routerName, commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * There is no current-user check here. The routerName argument is passed to buildAuthParams,
     * so that string becomes the uid and the randkey input in the auth parameters.
     */
    public static void postWithUid(Map params, String routerName, DisposableObserver<ResponseBody> callback) {
        Map<String, String> commonParams = buildAuthParams(routerName);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .deviceLoginAcctV2(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Needs a current user. The caller's params map is sent unchanged to createNumber.
     */
    public static void postTokenized(Map params, DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;
        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .createNumber(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Builds and signs its own body rather than taking one from the caller. The uid field is area
     * followed by num: area "1" and num "5550100" give "15550100", while a device login blanks
     * area and gives "5550100".
     */
    public static void postLoginInfo(DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;
        Map<String, String> params = new HashMap<>();
        String area = user.getRegArea();
        String num = user.getNumParam();
        String type = user.getLoginType();

        // Device logins carry no area code
        final String device = "device";
        if (device.equals(type)) {
            area = "";
        }
        params.put("uid", area + num);
        params.put("area", area);
        params.put("num", num);
        params.put("type", type);
        // The digest input is area+num twice, then type, the app signature hash and the
        // CipherUtils key, in that order. Reordering or adding a piece changes the md5 value.
        byte[] md5Key = (area + num + area + num + type + CallUtils.getAppSignatureHashFor(CallFreeApplication.getInstance().getApplicationContext())
                + CipherUtils.getCipherKeyFromJNI()).getBytes();
        String md5 = RequestSigner.md5(md5Key);
        params.put("md5", md5);

        // The auth uid comes from user.getUid(), which can differ from the area+num uid placed in
        // the body.
        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .creditRecord(commonParams, (Map) params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Returns without calling the callback when there is no user, the user is not enabled, or no
     * call sid is stored.
     */
    public static void postCallEnd(DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null || !user.isEnable()) return;
        SettingsStore settingsStore = SettingsStore.getInstance();

        String callSid = settingsStore.getString("pref_key_calling_sid", "");
        if (TextUtils.isEmpty(callSid)) return;
        // The stored call sid is consumed once it is reported
        SettingsStore.getInstance().putString("pref_key_calling_sid", "");

        String uid = user.getUid();
        String area = user.getRegArea();
        String num = user.getNumParam();
        String type = user.getLoginType();
        String twNumber = user.getTFPhoneNum();

        final String device = "device";
        if (device.equals(type)) {
            area = "";
        }
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("twilio_number", twNumber);
        params.put("area", area);
        params.put("num", num);
        params.put("sid", callSid);
        params.put("type", type);
        // twilio_number is sent in the body but is not part of the digest. Only uid, area, num,
        // sid and type are signed, in that order.
        byte[] md5Key = (uid + area + num + callSid + type + CallUtils.getAppSignatureHashFor(CallFreeApplication.getInstance().getApplicationContext())
                + CipherUtils.getCipherKeyFromJNI()).getBytes();
        String md5 = RequestSigner.md5(md5Key);
        params.put("md5", md5);

        Map<String, String> commonParams = buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .hangupCall(commonParams, (Map) params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    // Auth headers sent with every request: uid, timestamp and a key derived from both
    public static Map buildAuthParams(String uid) {
        String timestamp = CommonUser.getTimestampStr();
        String randkey = RequestSigner.signParams(uid, timestamp);

        Map<String, String> commonParams = new HashMap<>();
        commonParams.put("uid", uid);
        commonParams.put("timestamp", timestamp);
        commonParams.put("randkey", randkey);
        commonParams.put("Connection", "close");

        return commonParams;
    }

    /**
     * Needs a current user. The caller's params map is sent to inviteFriend.
     */
    public static void postSettings(Map params, DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;
        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .inviteFriend(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Needs a current user. The caller's params map is sent to judgeUsers.
     */
    public static void postFeedback(Map params, DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;
        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .judgeUsers(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * The uid comes from the caller with no current-user check. The params map is sent to
     * loginAccount.
     */
    public static void postCallHistory(Map params, String uid, DisposableObserver<ResponseBody> callback) {
        Map<String, String> commonParams = buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .loginAccount(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Needs a current user. The caller's params map is sent to searchNumber.
     */
    public static void postUserInfo(Map params, DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;
        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .searchNumber(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * The uid comes from the caller with no current-user check. The params map is sent to login.
     */
    public static void postNotification(Map params, String uid, DisposableObserver<ResponseBody> callback) {
        Map<String, String> commonParams = buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .login(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * The uid comes from the caller with no current-user check. The params map is sent to
     * deviceLoginAcct.
     */
    public static void postDeviceInfo(Map params, String uid, DisposableObserver<ResponseBody> callback) {
        Map<String, String> commonParams = buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .deviceLoginAcct(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Both versions default to 1 when nothing is stored. This digest uses
     * CallUtils.getAppSignatureHash() without a context, unlike the other signed requests.
     */
    public static void postRateVersions(DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;

        String type = user.getLoginType();

        int callRateVersion = SettingsStore.getInstance().getInt("call_rate_version", 1);
        int msgRateVersion = SettingsStore.getInstance().getInt("msg_new_rate_version", 1);
        // The leading "" makes the two ints join as text. Call version 3 and message version 2
        // give "32" followed by the type, whereas without it they would add to 5.
        byte[] mdkKey = ("" + callRateVersion + msgRateVersion + type + CallUtils.getAppSignatureHash() + CipherUtils.getCipherKeyFromJNI()).getBytes();
        String md5 = RequestSigner.md5(mdkKey);
        // The values are Objects because the two versions go into the body as ints and the rest as
        // strings.
        Map<String, Object> params = new HashMap<>();
        params.put("call_version", callRateVersion);
        params.put("new_msg_version", msgRateVersion);
        params.put("type", type);
        params.put("md5", md5);

        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .checkDbVersion(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Needs a current user. The caller's params map is sent to renewNumber.
     */
    public static void postReport(Map params, DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;
        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .renewNumber(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Needs a current user. The caller's params map is sent to sendSms.
     */
    public static void postPurchase(Map params, DisposableObserver<ResponseBody> callback) {
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) return;
        Map<String, String> commonParams = buildAuthParams(user.getUid());
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .sendSms(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * The uid comes from the caller with no current-user check. The params map is sent to
     * getToken.
     */
    public static void postContact(Map params, String uid, DisposableObserver<ResponseBody> callback) {
        Map<String, String> commonParams = buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        final Observable call = ((ApiService) factory.getService())
                .getToken(commonParams, params);
        RetrofitFactory.getInstance().subscribeWithRetry(call, callback);
    }

    /**
     * Also does nothing when the activity is null or already finishing, so no dialog is attached
     * to a closing window.
     */
    public static void showErrorDialog(Activity activity, int errorCode) {
        // 0 shows nothing, 1 shows the reward failure tip, any other code the connection error
        if(activity == null || activity.isFinishing() || errorCode == 0) {
            return;
        }
        int msgResId = errorCode == 1 ? R.string.reward_failed_tips : R.string.can_not_connect_server;
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(R.string.title_activity_tips);
        // This TextView is fetched back later through getCustomView and cast, so the cast relies
        // on it being the custom view set here.
        TextView tv = new TextView(activity);
        builder.setCustomView(tv);
        builder.setWidth(-1);
        builder.setPositiveText(R.string.ok);
        builder.setPositiveColor(R.color.primary_color);
        builder.setContentColor(R.color.text_color_main);
        // Both buttons only dismiss the dialog, and no other action follows.
        builder.setCallback(new CustomDialog.ButtonListener() {

            @Override
            public void onPositive(CustomDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(CustomDialog dialog) {
                dialog.dismiss();
            }
        });
        CustomDialog dialog = builder.build();
        TextView content = (TextView) dialog.getCustomView();
        content.setText(msgResId);
        // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX applies that size
        // without scaling it a second time.
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        content.setTextColor(activity.getResources().getColor(R.color.md_gray_0));
        dialog.show();
    }
}
