/*
 * Drives a login or number-binding flow from the intent's "type" extra and returns the outcome to
 * the caller through setResult. onCreate either runs a device-token login at once or starts
 * LoginInputNumActivity for a phone number, and onActivityResult turns the entered area and number
 * into an AccountKitInfo. That object is then sent to one of three signed requests. Every network
 * callback posts a Message to LoginHandler, so the response handlers always run on the main
 * thread. Each handler ends with either a delayed FACEBOOK_GP_LOGIN message, which finishes with
 * RESULT_OK, or sendLoginFailed, which finishes with RESULT_CANCELED.
 */
package com.prinono.callfree.modules.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import app.util.LinkLogger;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.http.core.json.JsonUtils;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.modules.login.LoginInputNumActivity;
import com.prinono.callfree.network.bean.BindNumberResponse;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.prinono.callfree.util.TokenFetcher;
import com.prinono.callfree.util.ToastUtils;
import com.textfun.text.free.call.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back key is ignored, so the activity only closes through finish() in onCreate or
 * LoginHandler.
 */
public class SplashActivity extends BaseActivity {

    private View loadingLayout;
    private TextView promptText;
    private LoginHandler handler;

    /**
     * Shared signer instance; onCreate sets its timeout to 7000 before any request is sent.
     */
    private RequestSigner httpClient;

    /**
     * The account being logged in or bound. It is rebuilt in loginFromIntent or onActivityResult
     * before each request, and the asynchronous callbacks and response handlers read it later, so
     * it must be assigned before any request starts.
     */
    private AccountKitInfo accountInfo;

    /**
     * Holds the "type" extra from the launching intent. LoginHandler checks it for "login_restore"
     * before finishing on success.
     */
    private String loginType = "";
    /**
     * Each value serves as both a startActivityForResult request code and a LoginHandler message
     * what, so the values must stay distinct. DEVICE_LOGIN is only a request code, and
     * FACEBOOK_GP_LOGIN and ACCOUNT_BIND_SUCCESS are only message codes.
     */
    public static final int FACEBOOK_GP_LOGIN = 1;
    public static final int PHONE_LOGIN = 3;
    public static final int DEVICE_FOR_BIND = 4;
    public static final int DEVICE_LOGIN = 5;
    public static final int ACCOUNT_BIND = 6;
    public static final int ACCOUNT_BIND_SUCCESS = 7;
    public static final int ACCOUNT_BIND_REQUEST = 8;

    /**
     * Uses reflection to reset the private mActivityInfo.screenOrientation of this activity to -1,
     * which is the platform's unspecified orientation. Returns true only if the field was found
     * and written. Any reflection failure is printed and yields false.
     */
    private boolean clearFixedOrientation() {
        try {
            Field activityInfoField = Activity.class.getDeclaredField("mActivityInfo");
            activityInfoField.setAccessible(true);
            ActivityInfo mActivityInfo = (ActivityInfo)activityInfoField.get(this);
            // 这里是重点
            mActivityInfo.screenOrientation = -1;
            activityInfoField.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the internal Window styleable array through reflection, resolves it against this
     * activity's theme, and passes it to the hidden static ActivityInfo.isTranslucentOrFloating.
     * If any step throws, the result stays false, so the API 26 workarounds are skipped.
     */
    private boolean isTranslucentOrFloating(){
        boolean isTranslucentOrFloating = false;
        try {
            Field styleableField = Class.forName("com.android.internal.R$styleable").getField("Window");
            int[] windowStyleable = (int[])styleableField.get(null);
            final TypedArray ta = obtainStyledAttributes(windowStyleable);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean)m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
       return  isTranslucentOrFloating;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26 only, a translucent or floating window silently drops any orientation request
        // instead of passing it to the platform, which rejects a fixed orientation for such
        // windows.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate so that the platform's orientation check during
        // creation sees no fixed orientation. On other API levels, or with an opaque theme,
        // nothing is changed.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (isTranslucentOrFloating()){
                   clearFixedOrientation();
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        AnalyticsTracker.logEvent(this, "enter_start_page");
        // The handler is created here, on the main thread, so it binds to the main looper. All
        // later network results are routed through it to reach the views.
        handler = new LoginHandler(this);

        loadingLayout = this.findViewById(R.id.splash_loading_layout);
        promptText = (TextView) findViewById(R.id.splash_screen_promp_content);

        httpClient = RequestSigner.getInstance();
        httpClient.setTimeout(7000);

        Intent intent = getIntent();
        loginType = intent.getStringExtra("type");
        intent.getStringExtra("future");
        // Routing by type: "phone" starts a phone login (PHONE_LOGIN), "bind_number" and
        // "num_login" start number entry for binding (DEVICE_FOR_BIND and ACCOUNT_BIND), and
        // "quick_login" and "login_restore" log in directly with a device token. A missing or
        // unknown type finishes at once without setting a result.
        if (TextUtils.equals(loginType, "phone")) {
            startLoginActivity(PHONE_LOGIN);
        } else if (TextUtils.equals(loginType, "bind_number")) {
            startLoginActivity(DEVICE_FOR_BIND);
        } else if (TextUtils.equals(loginType, "quick_login")) {
            handleIntentLogin();
        } else if (TextUtils.equals(loginType, "login_restore")) {
            handleIntentLogin();
        } else if (TextUtils.equals(loginType, "num_login")) {
            startLoginActivity(ACCOUNT_BIND);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every pending message, including the 500-delayed success messages, so no handler
        // code runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return the newest intent. Routing itself runs only in
        // onCreate, so a new intent does not start another login.
        setIntent(intent);
    }

    private void handleIntentLogin() {
        loginFromIntent(getIntent());
    }

    /**
     * With a non-null intent, it shows the loading prompt and builds a device-type account. The
     * account uses the current country calling code, an empty number, and the
     * "login_automatic_number" extra as its quick token. A null intent counts as a failed login.
     */
    private void loginFromIntent(Intent intent) {
        if(intent != null) {
            promptText.setText(getString(R.string.splash_screen_promp_loading));
            loadingLayout.setVisibility(View.VISIBLE);

            String deviceToken = intent.getStringExtra("login_automatic_number");
            accountInfo = new AccountKitInfo();
            accountInfo.setArea(CallUtils.getCountryCallingCode());
            accountInfo.setAreaNumber("");
            accountInfo.setNumber("");
            accountInfo.setQuickToken(deviceToken);
            accountInfo.setType("device");
            // Only the area, quick token and type set above are read by the request, so these
            // fields must be filled in first.
            loginWithDeviceToken();
        } else {
            AnalyticsTracker.logEvent(this, "login_failed_fb_account_token");
            sendLoginFailed();
            ToastUtils.showToastMessage(getResources().getString(R.string.check_user_info));
        }

    }

    /**
     * Fetches a token, then posts the device login. A successful reply becomes an
     * ACCOUNT_BIND_SUCCESS message that is handled by handleDeviceLoginResponse, and a fault takes
     * the shared failure path.
     */
    private void loginWithDeviceToken() {
        TokenFetcher.fetchToken(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                // A null or empty token is sent as an empty string, so the token parameter is
                // always present.
                if (TextUtils.isEmpty(token)) {
                    token = "";
                }
                Map<String, Object> params = new HashMap<>();
                String area = accountInfo.getArea();
                String deviceToken = accountInfo.getQuickToken();
                String type = accountInfo.getType();
                params.put("area", area);
                params.put("device", deviceToken);
                params.put("token", token);
                params.put("type", type);
                // The digest covers only area + type + the app signature hash + the native key, in
                // that order; the device token and the fetched token are not part of it. Changing
                // which fields are included, or their order, changes the md5 that is sent.
                params.put("md5", RequestSigner.md5((area + type + CallUtils.getAppSignatureHashFor(SplashActivity.this) + CipherUtils.getCipherKeyFromJNI()).getBytes()));
                ApiRequests.postDeviceInfo(params, accountInfo.getQuickToken(), new ApiCallback(new ResultCallback() {
                    @Override
                    public void onFault(String json, Throwable throwable) {
                        if (json != null) {
                            Logger2.logDebug("SplashActivity", "onFailure-responseBody-->" + new String(json));
                        }
                        Logger2.logDebug("SplashActivity", "onFailure-throwable-->" + throwable);
                        sendLoginFailed();
                    }

                    @Override
                    public void onSuccess(String json) {
                        // The handler may be missing once the activity is gone; in that case the
                        // reply is dropped.
                        if (handler == null) {
                            return;
                        }

                        Message msg = handler.obtainMessage();
                        msg.what = ACCOUNT_BIND_SUCCESS;
                        if (json != null) {
                            json = new String(json);
                            Logger2.logDebug("SplashActivity", "onSuccess-json-->" + json);
                            msg.obj = json;
                        } else {
                            // When the body is null, a toast is shown but the message is still
                            // sent with no obj.
                            ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));
                        }
                        handler.sendMessage(msg);
                    }
                }));
            }
        });
    }

    /**
     * Failure path shared by every flow. It posts DEVICE_FOR_BIND, which LoginHandler turns into
     * ACCOUNT_BIND and a RESULT_CANCELED finish.
     */
    private void sendLoginFailed() {
        Message msg = handler.obtainMessage();
        msg.what = DEVICE_FOR_BIND;
        handler.sendMessage(msg);

        // Clears the saved account info, so a failed attempt leaves no stored account behind.
        TextFunUtils.saveAccountKitInfo("");
    }

    /**
     * Posts the phone login to postCallHistory, using accountInfo's total uid. The reply goes
     * through a PHONE_LOGIN message to handlePhoneLoginResponse.
     */
    private void loginWithPhone() {
        Map<String, Object> params = new HashMap<>();
        String area = accountInfo.getArea();
        String num = accountInfo.getNumParam();
        String displayName = accountInfo.getDisplayString();
        String type = accountInfo.getType();
        // For a "device" type the area is blanked. Because the same variable feeds both the area
        // parameter and the digest, the area is also left out of the md5.
        if ("device".equals(type)) {
            area = "";
        }
        params.put("area", area);
        params.put("num", num);
        params.put("displayName", displayName);
        params.put("type", type);
        // The digest is area + num + displayName + type + signature hash + native key, built from
        // the same values that are placed in params.
        params.put("md5", RequestSigner.md5((area + num + displayName + type + CallUtils.getAppSignatureHashFor(this) + CipherUtils.getCipherKeyFromJNI()).getBytes()));
        ApiRequests.postCallHistory(params, accountInfo.getTotalUid(), new ApiCallback(new ResultCallback() {
            @Override
            public void onFault(String json, Throwable throwable) {
                // Timeouts, SSL handshake failures and all other faults are logged as separate
                // analytics events. All three then show the same toast and take the same failure
                // path.
                if (throwable instanceof SocketTimeoutException) {
                    AnalyticsTracker.logEvent(SplashActivity.this, "login_failed_phone_time_out");
                } else if (throwable instanceof SSLHandshakeException) {
                    AnalyticsTracker.logEvent(SplashActivity.this, "login_failed_phone_ssl");
                } else {
                    AnalyticsTracker.logEvent(SplashActivity.this, "login_failed_phone_other");
                }
                ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));
                sendLoginFailed();
            }

            @Override
            public void onSuccess(String json) {
                if (handler == null)
                    return;

                Message msg = handler.obtainMessage();
                msg.what = PHONE_LOGIN;
                if (json != null) {
                    json = new String(json);
                    msg.obj = json;
                }
                handler.sendMessage(msg);
            }
        }));
    }

    /**
     * Runs on the main looper and holds the activity only weakly, so pending messages do not keep
     * a destroyed activity alive. If the activity has been collected, each message is ignored.
     */
    static class LoginHandler extends Handler{

        WeakReference<SplashActivity> activityRef;

        LoginHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SplashActivity activity = activityRef.get();

            if(activity == null) {
                return;
            }

            // The views are looked up again on each message because the handler holds no strong
            // reference to them.
            View loadingLayout = activity.findViewById(R.id.splash_loading_layout);
            TextView promptText = (TextView) activity.findViewById(R.id.splash_screen_promp_content);

            boolean create;
            int mode;
            switch (msg.what) {
                // Success path. arg1 carries create as 1 or 0, and arg2 carries the mode: 0 for
                // phone login, 1 for device login, 2 for bind. Both are returned to the caller as
                // the "mode" and "create" extras.
                case FACEBOOK_GP_LOGIN:
                    create = msg.arg1 == 1;
                    mode = msg.arg2;
                    LinkLogger.verbose("SplashActivity", " msg.obj " + msg.obj);
                    // Under "login_restore", success sets no result and does not finish, so the
                    // activity stays open.
                    if (!TextUtils.equals(activity.loginType, "login_restore")) {
                        activity.promptText.setText(activity.getString(R.string.splash_screen_promp_login_success));
                        Intent i = new Intent();
                        i.putExtra("mode", mode);
                        i.putExtra("create", create);
                        activity.setResult(Activity.RESULT_OK, i);
                        activity.finish();
                    }
                    break;
                case PHONE_LOGIN:
                    activity.handlePhoneLoginResponse(msg.obj.toString());
                    break;
                // End of the failure chain: the caller receives RESULT_CANCELED.
                case ACCOUNT_BIND:
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                    break;
                // Shows the loading layout, then queues ACCOUNT_BIND on this same handler, so the
                // cancel-and-finish step always happens on a later loop pass.
                case DEVICE_FOR_BIND:
                    loadingLayout.setVisibility(View.VISIBLE);
                    Message msgCallBack = new Message();
                    msgCallBack.what = ACCOUNT_BIND;
                    sendMessage(msgCallBack);
                    break;
                // The obj is the raw server JSON from loginWithDeviceToken, and it is parsed as a
                // string.
                case ACCOUNT_BIND_SUCCESS:
                    activity.handleDeviceLoginResponse(msg.obj.toString());
                    break;
                case ACCOUNT_BIND_REQUEST:
                    activity.handleBindResponse(msg.obj.toString());
                    break;
            }
        }
    }

    /**
     * Handles the number-entry result. The request code tells which flow started it: PHONE_LOGIN
     * goes to loginWithPhone, while DEVICE_FOR_BIND, ACCOUNT_BIND and DEVICE_LOGIN go to
     * bindAccountWithToken. Any result other than RESULT_OK shows a toast and takes the failure
     * path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHONE_LOGIN) {
            if (resultCode == RESULT_OK) {
                String area = data.getStringExtra("area");

                // An empty or null area is rejected before any request is sent.
                if (TextUtils.isEmpty(area) || area.length() <= 0) {
                    ToastUtils.showToastMessage(getResources().getString(R.string.login_failed));
                    sendLoginFailed();
                    return;
                }
                AnalyticsTracker.logEvent(this, "us_login_request_login");
                promptText.setText(getString(R.string.splash_screen_promp_loading));
                loadingLayout.setVisibility(View.VISIBLE);
                String num = data.getStringExtra("num");

                // Strips one leading plus sign. For example, area "+44" with num "123" gives area
                // "44" and areaNumber "44123".
                if (area.startsWith("+")) {
                    area = area.substring(1, area.length());
                }
                accountInfo = new AccountKitInfo();
                accountInfo.setArea(area);
                accountInfo.setAreaNumber(area + num);
                accountInfo.setNumber(num);
                accountInfo.setType("phone");
                // Saved over the verified account on success: it keeps the account's uid.
                accountInfo.setUid(area + num);
                loginWithPhone();
            } else {
                ToastUtils.showToastMessage(getResources().getString(R.string.login_failed));
                sendLoginFailed();
                return;
            }

        } else if (requestCode == DEVICE_FOR_BIND) {
            // Builds a device-type account from the entered number, then binds it. The reply is
            // handled by handleBindResponse through ACCOUNT_BIND_REQUEST.
            if (resultCode == RESULT_OK) {
                String area = data.getStringExtra("area");

                if (TextUtils.isEmpty(area) || area.length() <= 0) {
                    ToastUtils.showToastMessage(getResources().getString(R.string.login_failed));
                    sendLoginFailed();
                    return;
                }
                AnalyticsTracker.logEvent(this, "us_login_request_login");
                promptText.setText(getString(R.string.splash_screen_promp_loading));
                loadingLayout.setVisibility(View.VISIBLE);
                String num = data.getStringExtra("num");

                if (area.startsWith("+")) {
                    area = area.substring(1, area.length());
                }
                accountInfo = new AccountKitInfo();
                accountInfo.setArea(area);
                accountInfo.setAreaNumber(area + num);
                accountInfo.setNumber(num);
                accountInfo.setType("device");

                // The bind runs asynchronously and reads the quick token from CommonUser itself,
                // not from accountInfo. Setting the token on the next line therefore does not
                // change what is sent.
                bindAccountWithToken();
                accountInfo.setQuickToken(CommonUser.getCurrentUser().getQuickToken());

                AnalyticsTracker.logEvent(this, "login_successed_fb_account");
            } else {
                ToastUtils.showToastMessage(getResources().getString(R.string.login_failed));
                sendLoginFailed();
                return;
            }
        } else if (requestCode == ACCOUNT_BIND) {
            // Follows the same steps as DEVICE_FOR_BIND: validate the area, strip the plus sign,
            // build a device account and bind it.
            if (resultCode == RESULT_OK) {
                String area = data.getStringExtra("area");

                if (TextUtils.isEmpty(area) || area.length() <= 0) {
                    ToastUtils.showToastMessage(getResources().getString(R.string.login_failed));
                    sendLoginFailed();
                    return;
                }
                AnalyticsTracker.logEvent(this, "us_login_request_login");
                promptText.setText(getString(R.string.splash_screen_promp_loading));
                loadingLayout.setVisibility(View.VISIBLE);
                String num = data.getStringExtra("num");

                if (area.startsWith("+")) {
                    area = area.substring(1, area.length());
                }
                accountInfo = new AccountKitInfo();
                accountInfo.setArea(area);
                accountInfo.setAreaNumber(area + num);
                accountInfo.setNumber(num);
                accountInfo.setType("device");

                bindAccountWithToken();
                accountInfo.setQuickToken(CommonUser.getCurrentUser().getQuickToken());

                AnalyticsTracker.logEvent(this, "login_successed_fb_account");
            } else {
                ToastUtils.showToastMessage(getResources().getString(R.string.login_failed));
                sendLoginFailed();
                return;
            }
        } else if(requestCode == DEVICE_LOGIN) {
            if (resultCode == RESULT_OK) {
                String area = data.getStringExtra("area");
                String num = data.getStringExtra("num");

                accountInfo = new AccountKitInfo();
                accountInfo.setArea(area);
                accountInfo.setAreaNumber(area + num);
                accountInfo.setNumber(num);
                accountInfo.setType("device");

                bindAccountWithToken();
                accountInfo.setQuickToken(CommonUser.getCurrentUser().getQuickToken());
            } else {
                ToastUtils.showToastMessage(getResources().getString(R.string.login_failed));
                sendLoginFailed();
                return;
            }
        }
    }

    /**
     * Parses the bind reply. The premium flag is stored first, whatever the result. On success,
     * the entered number is copied into CommonUser's own account info, which is saved and reset,
     * and a mode 2 success is queued.
     */
    public void handleBindResponse(String res) {

        BindNumberResponse bindResult = JsonUtils.fromJson(res, BindNumberResponse.class);
        boolean result = bindResult.isResult();
        boolean create = bindResult.isCreate();
        String twmdn = bindResult.getTwmdn();

        SettingsStore editor = SettingsStore.getInstance();
        SharedPreferences.Editor spEditor = editor.getEditor();
        boolean isPremium = bindResult.getPro();
        SettingsStore.getInstance().putBoolean("pref_messages_premium", isPremium);

        // On success, the account is switched to "phone". Its area, number and areaNumber are
        // written into the existing account info object from CommonUser, so that object's other
        // fields, such as its uid, are kept.
        if (result) {
            accountInfo.setType("phone");
            AccountKitInfo info = CommonUser.getCurrentUser().getAccountInfo();
            info.setType(accountInfo.getType());
            info.setArea(accountInfo.getArea());
            info.setNumber(accountInfo.getNumber());
            info.setAreaNumber(accountInfo.getAreaNumber());

            TextFunUtils.saveAccountKitInfo(new Gson().toJson(info));
            CommonUser.getCurrentUser().resetCommonUser();
            promptText.setText(getString(R.string.splash_screen_promp_login_success));

            Message msg =  handler.obtainMessage();
            msg.what = FACEBOOK_GP_LOGIN;
            if (twmdn != null) {
                msg.obj = twmdn;
            }
            msg.arg1 = create ? 1 : 0;
            // Mode 2 tells the caller that this success came from a bind.
            msg.arg2 = 2;
            handler.sendMessageDelayed(msg, 500);

            AnalyticsTracker.logEvent(this, "action_new_login_bind_success");
        } else {
            AnalyticsTracker.logEvent(this, "action_new_login_bind_failed");

            String message = bindResult.getMessage();
            int errorCode = -1;
            if (!TextUtils.isEmpty(message)) {
                // The error code is the integer before the colon when the message has exactly one
                // colon: "12:text" gives 12. An empty message, no colon or several colons leaves
                // -1.
                String[] params = message.split(":");
                if (params.length == 2) {
                    String errorIndex = params[0];
                    errorCode = Integer.parseInt(errorIndex);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putInt("error", errorCode);
            AnalyticsTracker.logEventWithBundle(this, "login_phone_error", bundle);

            ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));
            Message msgCallBack = handler.obtainMessage();
            msgCallBack.what = DEVICE_FOR_BIND;
            handler.sendMessage(msgCallBack);
        }
    }

    /**
     * Parses the phone login reply. The premium flag is always stored. On success, the invite code
     * is set, accountInfo is saved, a credit refresh event is posted, and a mode 0 success is
     * queued 500 later. On failure, the parsed error code is logged and the failure path runs.
     * First-login analytics are updated either way, and any parse or other exception also falls
     * back to the failure path.
     */
    public void handlePhoneLoginResponse(String res) {

        Bundle bundle;
        try {
            JSONObject serverResponse = new JSONObject(res);
            // Missing keys fall back to false or empty values instead of throwing, so only JSON
            // that cannot be parsed reaches the JSONException catch.
            boolean result = serverResponse.optBoolean("result", false);
            boolean create = serverResponse.optBoolean("create", false);
            String deviceToken = serverResponse.optString("mdn");
            String inviteCode = serverResponse.optString("invite_code");

            SettingsStore editor = SettingsStore.getInstance();
            SharedPreferences.Editor spEditor = editor.getEditor();
            boolean isPremium = serverResponse.optBoolean("pro", false);
            SettingsStore.getInstance().putBoolean("pref_messages_premium", isPremium);

            if (result) {
                CommonUser commonUser = CommonUser.getCurrentUser();
                if (commonUser != null) {
                    commonUser.setInviteCode(inviteCode);
                }

                promptText.setText(getString(R.string.splash_screen_promp_login_success));
                AnalyticsTracker.logEvent(this, "login_successed_phone");

                // Saves the account that was sent, including the uid of area plus number set in
                // onActivityResult.
                TextFunUtils.saveAccountKitInfo(new Gson().toJson(accountInfo));
                EventBus.getDefault().post(new InvokeGetCreditAndTodayEarnEvent());

                Message msg = handler.obtainMessage();
                msg.what = FACEBOOK_GP_LOGIN;
                if (deviceToken != null) {
                    msg.obj = deviceToken;
                }
                msg.arg1 = create ? 1 : 0;
                msg.arg2 = 0;
                handler.sendMessageDelayed(msg, 500);

                // These are read before the first-login block below commits pref_first_login as
                // false, so the very first call still sees true here.
                boolean firstLogin = SettingsStore.getInstance().getBoolean("pref_first_login", true);
                boolean firstLoginSuccessAfterFailed = SettingsStore.getInstance().getBoolean("pref_first_login_success_after_failed", false);
                // Trace: if the first login fails, pref_first_login becomes false and the flag
                // stays false. The next success then reaches this else branch, sets the flag,
                // commits, and logs once. Later successes skip the branch because the flag is now
                // true.
                if (firstLoginSuccessAfterFailed || firstLogin) {
                } else {
                    spEditor.putBoolean("pref_first_login_success_after_failed", true).commit();
                    AnalyticsTracker.logEvent(this, "first_fb_login_success_after_fialed");
                }

            } else {
                String message = serverResponse.optString("message", "");
                int errorCode = -1;
                if (!TextUtils.isEmpty(message)) {
                    String[] params = message.split(":");
                    if (params.length == 2) {
                        String errorIndex = params[0];
                        errorCode = Integer.parseInt(errorIndex);
                    }
                }

                bundle = new Bundle();
                bundle.putInt("error", errorCode);
                AnalyticsTracker.logEventWithBundle(this, "login_phone_error", bundle);

                ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));
                sendLoginFailed();
            }

            // Only runs on the first ever reply, whether it succeeded or failed. Its writes are
            // batched on spEditor and committed together below.
            boolean firstLogin = SettingsStore.getInstance().getBoolean("pref_first_login", true);
            if (firstLogin) {
                if (result) {
                    spEditor.putBoolean("pref_first_login_success_after_failed", true);
                    AnalyticsTracker.logEvent(this, "first_fb_login_success");
                } else {
                    AnalyticsTracker.logEvent(this, "first_fb_login_failed");
                }
                // Cleared after any first reply, so this block never runs again.
                spEditor.putBoolean("pref_first_login", false);
            }

            // Commits the first-login edits. When they are not written, the commit has nothing to
            // change.
            spEditor.commit();
        } catch (JSONException e) {

            AnalyticsTracker.logEvent(this, "login_phone_parse_json_ex");

            ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));

            sendLoginFailed();
            e.printStackTrace();
        } catch (Exception e) {

            AnalyticsTracker.logEvent(this, "login_success_phone_other_ex");

            ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));

            sendLoginFailed();

            e.printStackTrace();
        }
    }

    /**
     * Handles the device-token login reply. On success, accountInfo is saved, the current user is
     * reset, the invite code is set, the quick token is cleared, and the TF phone number is
     * cleared unless sub_enable is true. A credit refresh is then posted and a mode 1 success is
     * queued. Failures are logged with their error code, without a toast, and then take the
     * failure path.
     */
    public void handleDeviceLoginResponse(String res) {

        Bundle bundle;
        try {
            JSONObject serverResponse = new JSONObject(res);

            boolean result = serverResponse.optBoolean("result", false);
            boolean create = serverResponse.optBoolean("create", false);
            boolean sub_enable = serverResponse.optBoolean("sub_enable", false);
            String deviceToken = serverResponse.optString("mdn");
            String inviteCode = serverResponse.optString("invite_code");

            SettingsStore editor = SettingsStore.getInstance();
            SharedPreferences.Editor spEditor = editor.getEditor();
            boolean isPremium = serverResponse.optBoolean("pro", false);
            SettingsStore.getInstance().putBoolean("pref_messages_premium", isPremium);

            if (result) {

                // Saves the device account built in loginFromIntent, with its empty number and its
                // quick token.
                TextFunUtils.saveAccountKitInfo(new Gson().toJson(accountInfo));
                CommonUser commonUser = CommonUser.getCurrentUser();
                commonUser.resetCommonUser();
                if(commonUser != null){
                    commonUser.setInviteCode(inviteCode);
                    commonUser.setQuickToken("");
                }
                if (!sub_enable) {
                    commonUser.setTFPhoneNum("");
                }

                EventBus.getDefault().post(new InvokeGetCreditAndTodayEarnEvent());

                Message msg = handler.obtainMessage();
                msg.what = FACEBOOK_GP_LOGIN;
                if (deviceToken != null) {
                    msg.obj = deviceToken;
                }
                msg.arg1 = create ? 1 : 0;
                msg.arg2 = 1;
                handler.sendMessageDelayed(msg, 500);

                AnalyticsTracker.logEvent(this, "action_new_login_device_success");
            } else {
                String message = serverResponse.optString("message", "");
                int errorCode = -1;
                if (!TextUtils.isEmpty(message)) {
                    String[] params = message.split(":");
                    if (params.length == 2) {
                        String errorIndex = params[0];
                        errorCode = Integer.parseInt(errorIndex);
                    }
                }

                bundle = new Bundle();
                bundle.putInt("error", errorCode);
                AnalyticsTracker.logEventWithBundle(this, "action_new_login_device_failed", bundle);
                sendLoginFailed();
            }
        } catch (JSONException e) {

            AnalyticsTracker.logEvent(this, "login_phone_parse_json_ex");

            ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));

            sendLoginFailed();
            e.printStackTrace();
        } catch (Exception e) {

            AnalyticsTracker.logEvent(this, "login_success_phone_other_ex");

            ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));

            sendLoginFailed();

            e.printStackTrace();
        }
    }

    /**
     * Opens number entry and uses the given constant as the request code. onActivityResult later
     * uses that code to decide between phone login and binding.
     */
    private void startLoginActivity(int loginType) {

        AnalyticsTracker.logEvent(this, "show_fb_login");

        Intent intent = new Intent(this, LoginInputNumActivity.class);
        startActivityForResult(intent, loginType);
    }

    /**
     * Fetches a token, then posts area, num, the current user's quick token, the token and the
     * type, signed with md5 over area + num + type + signature hash + native key. The request uses
     * accountInfo's total uid. A successful reply becomes an ACCOUNT_BIND_REQUEST message, and a
     * fault shows a toast, takes the failure path and logs a bind failure.
     */
    private void bindAccountWithToken() {
        TokenFetcher.fetchToken(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                if (TextUtils.isEmpty(token)) {
                    token = "";
                }
                Map<String, Object> params = new HashMap<>();
                String area = accountInfo.getArea();
                // The device parameter comes from CommonUser rather than accountInfo, so callers
                // do not need to set accountInfo's quick token first.
                String deviceToken = CommonUser.getCurrentUser().getQuickToken();
                String num = accountInfo.getNumber();
                String type = accountInfo.getType();
                params.put("area", area);
                params.put("num", num);
                params.put("device", deviceToken);
                params.put("token", token);
                params.put("type", type);
                params.put("md5", RequestSigner.md5((area + num + type + CallUtils.getAppSignatureHashFor(SplashActivity.this) + CipherUtils.getCipherKeyFromJNI()).getBytes()));

                ApiRequests.postWithUid(params, accountInfo.getTotalUid(), new ApiCallback(new ResultCallback() {
                    @Override
                    public void onFault(String json, Throwable throwable) {
                        ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));

                        sendLoginFailed();

                        AnalyticsTracker.logEvent(SplashActivity.this, "action_new_login_bind_failed");
                    }

                    @Override
                    public void onSuccess(String json) {
                        if (handler == null)
                            return;
                        // If the body is null, the message is sent without an obj.
                        Message msg = handler.obtainMessage();
                        msg.what = ACCOUNT_BIND_REQUEST;
                        if (json != null) {
                            msg.obj = json;
                        }
                        handler.sendMessage(msg);
                    }
                }));
            }
        });
    }
}
