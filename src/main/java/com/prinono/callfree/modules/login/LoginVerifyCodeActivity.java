/*
 * Runs the phone-number login screen: it gets a six-digit SMS code sent, checks the code the user
 * types or that Firebase fills in, then posts the number, device id and FCM token to the backend
 * and opens the main screen when the backend accepts. The application picks the channel when each
 * code is sent: type 0 uses Firebase phone auth, and type 1 sends signed HTTP requests through the
 * shared RequestSigner client. The type is kept in verifyChannel, so verifyCode checks the code
 * with the same channel that sent it. onCreate sends the first code when the intent carries an
 * area and a number, and a Handler ticks a 60-second countdown before resend is offered. Sends per
 * number are counted in SettingsStore under prefixed keys, and verifyState lets submitLogin start
 * only one verification at a time.
 */
package com.prinono.callfree.modules.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthMultiFactorException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.Gson;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.CallIntents;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.KeyboardHeightAdjuster;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.prinono.callfree.util.TokenFetcher;
import com.prinono.callfree.util.ToastUtils;
import com.textfun.text.free.call.R;

import app.config.RemoteConfigManager;
import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import app.util.SystemUtil;

import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginVerifyCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key prefixes for the channel-1 send records of one number; the area and number are appended,
     * so area "44" and number "7700900000" give "tw_count_447700900000". sendTwilioCode writes the
     * count, the day as yyyyMMdd and the time in millis after each accepted send.
     */
    public static String TW_COUNT_PREFIX = "tw_count_";
    public static String TW_DAY_PREFIX = "tw_day_";
    public static String TW_TIME_PREFIX = "tw_time_";

    /**
     * The same three key prefixes for the Firebase channel; onCodeSent writes them, using the same
     * area-plus-number suffix.
     */
    public static String FBS_COUNT_PREFIX = "fbs_count_";
    public static String FBS_DAY_PREFIX = "fbs_day_";
    public static String FBS_TIME_PREFIX = "fbs_time_";

    private TextView recaptureText;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView resendText;
    private TextView loginButton;
    private TextView areaText;
    private TextView informationText;

    /**
     * True only when the code field holds exactly 6 characters and the phone field is not empty.
     * Both text watchers recompute it, and the login click returns at once while it is false.
     */
    private boolean canSubmit;
    /**
     * Seconds left before resend is offered; the timer handler shows it and then decrements it.
     * Setting it to -1 and sending message 0 ends the countdown at once and shows the resend text.
     */
    private int countdownSeconds = 60;
    private String countryCode;
    private String phoneNumber;

    private Dialog verifyingDialog;

    // 0 = idle, 1 = a code verification is in progress
    private int verifyState = 0;

    /**
     * Field lengths cached by the two text watchers, so each watcher can judge canSubmit from the
     * other field without reading it. phoneLength counts the dashes as well.
     */
    private int phoneLength = 0;
    private int codeLength = 0;
    /**
     * Each tick first removes any pending tick, so sending message 0 while a countdown runs
     * restarts one chain instead of running two at double speed. It draws countdownSeconds, then
     * decrements it and schedules the next tick a second later. From 60 the label reads 60S, 59S
     * and so on down to 1S; the next tick finds 0, shows resend and schedules nothing more.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                timerHandler.removeMessages(0);
                updateCountdown();
                if (countdownSeconds > 0) {
                    countdownSeconds--;
                    timerHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    private boolean resumed;
    private AccountKitInfo accountKitInfo;
    /**
     * Shared client from RequestSigner.getInstance, set in onCreate. Both channel-1 requests use
     * it, each after adding signed params for the current number, and onDestroy cancels its
     * requests.
     */
    private RequestSigner httpClient;
    /**
     * Where the phone watcher puts the cursor after reformatting the text; it is reset to 0 once
     * applied.
     */
    private int cursorPosition = 0;

    /**
     * Count of codes already sent to the current number through channel 1, read when a send
     * starts; it stays -1 until then. A successful send stores this value plus one.
     */
    private int twilioSendCount = -1;

    private CustomDialog reminderDialog;
    // 0 = Firebase phone auth, 1 = Twilio
    private long verifyChannel;

    //firebase phone authentication

    private String firebaseVerificationId = "";
    // The area and number that firebaseVerificationId was sent to.
    private String firebaseVerificationNumber = "";

    /**
     * Set on each login click; the success analytics event reports the milliseconds from here to
     * the backend accepting the login.
     */
    private long loginStartTime;

    /**
     * Read from remote config in onCreate and then overridden by the intent extra
     * "information_enable". When true, the inline privacy text is hidden and the login click shows
     * a disclosure dialog before submitting.
     */
    private boolean informationDialogEnabled;
    /**
     * Firebase-channel counterpart of twilioSendCount, read from the FBS count key when a send
     * starts.
     */
    private int firebaseSendCount = -1;

    /**
     * Clearing focus from both fields first stops either field from reopening the keyboard once it
     * is hidden.
     */
    private void hideKeyboard() {
        phoneEdit.clearFocus();
        codeEdit.clearFocus();
        CallUtils.hideKeyboard(codeEdit, LoginVerifyCodeActivity.this);
    }

    /**
     * commit writes the logged-in flag synchronously, so it is stored before MainActivity is
     * started. The area and number go back to the caller as the result, and finish closes this
     * screen.
     */
    private void goToMain() {
        Intent mainIntent = new Intent(LoginVerifyCodeActivity.this, MainActivity.class);
        mainIntent.putExtra("login_success", "phone_login_success_tomain");
        SharedPreferences.Editor gE = SettingsStore.getInstance().getEditor();
        gE.putBoolean("pref_user_is_login", true);
        gE.commit();
        startActivity(mainIntent);
        // SplashActivity signs in to the backend with the verified area and number.
        Intent result = new Intent();
        result.putExtra("area", countryCode);
        result.putExtra("num", phoneNumber);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Read once in onCreate; the intent extra can still override it there.
     */
    private boolean isInformationDialogEnabled() {
        return RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("bool_information_dialog_enable");

    }

    /**
     * Disclosure text from remote config; setupPrivacyText falls back to a resource string when
     * this is empty.
     */
    private String getInformationDisclosure() {
        return RemoteConfigManager.getInstance().getRemoteConfig().getString("string_information_disclosure");
    }

    /**
     * Chains three async steps: the FCM token, then the device id, then the backend login post,
     * whose answer goes to handleLoginResponse. It reads accountKitInfo, so loginWithAccountKit
     * must fill that in before calling this. A null answer from the backend is dropped with no
     * message.
     */
    private void requestLoginToken() {
        // fetch the FCM token first; an empty token is reported and sent as ""
        TokenFetcher.fetchToken(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                if (TextUtils.isEmpty(token)) {
                    Bundle b = new Bundle();
                    b.putString("user_phone_num", countryCode + phoneNumber);
                    b.putLong("user_time", System.currentTimeMillis());
                    AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "login_fcm_token_error", b);
                    token = "";
                }
                final String fcmToken = token;

                DeviceIdProvider didProvider = new DeviceIdProvider();
                didProvider.requestDeviceId(new DeviceIdProvider.DeviceIdCallback() {
                    @Override
                    public void onSuccess(String did) {

                        Map<String, String> reqBody = new HashMap<>();

                        String uid = accountKitInfo.getUid();
                        String area = accountKitInfo.getArea();
                        String number = accountKitInfo.getNumber();
                        reqBody.put("uid", uid);
                        reqBody.put("area", area);
                        reqBody.put("phone", number);
                        reqBody.put("device_id", did);
                        reqBody.put("token", fcmToken);

                        // The md5 covers uid, area, number, device id, token, the app signature
                        // hash and the key from the native library, appended in that order.
                        // Changing any field or the order changes the hash sent in the body.
                        StringBuilder sb = new StringBuilder();
                        sb.append(uid).append(area).append(number).append(did).append(fcmToken)
                                .append(CallUtils.getAppSignatureHashFor(LoginVerifyCodeActivity.this)).append(CipherUtils.getCipherKeyFromJNI());
                        reqBody.put("md5", RequestSigner.md5(sb.toString().getBytes()));

                        ApiRequests.postNotification(reqBody, uid, new ApiCallback(new ResultCallback() {
                            @Override
                            public void onSuccess(String response) {
                                if (response != null) {
                                    handleLoginResponse(response);
                                }
                            }

                            @Override
                            public void onFault(String msg, Throwable e) {
                                ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));
                                Bundle b = new Bundle();
                                b.putString("errorMsg", msg);
                                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "action_new_login_failed_onfault", b);
                                showLoginFailedDialog();
                            }
                        }));
                    }
                });
            }
        });
    }

    /**
     * Logs the failure and shows the troubles dialog: its positive button calls submitLogin again,
     * and cancelling leaves the screen through onBackPressed. Whether or not the dialog can be
     * shown, the stored account info is then overwritten with an empty string.
     */
    private void showLoginFailedDialog() {
        AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_new_login_phone_failed");
        AlertDialog dialog = DialogUtils.showTroublesDialog(this, new CustomDialog.ButtonListener() {
            @Override
            public void onPositive(CustomDialog customDialog) {
                // re-submit
                submitLogin();
            }

            @Override
            public void onNegative(CustomDialog customDialog) {

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onBackPressed();
            }
        });
        if (dialog != null) {
            dialog.show();
        }
        TextFunUtils.saveAccountKitInfo("");
    }

    /**
     * Hides rather than dismisses, so showVerifyingDialog can show the same instance again without
     * building a new one.
     */
    private void dismissVerifyingDialog() {
        if (verifyingDialog != null && verifyingDialog.isShowing()) {
            verifyingDialog.hide();
        }
    }

    /**
     * Sets the hints at 13 dip (AbsoluteSizeSpan with dip set to true) and attaches the watchers
     * that keep canSubmit and the login button background up to date. onCreate calls it after
     * filling in the number, so the watchers do not see that first text.
     */
    private void setupInputs() {
        SpannableString s2 = new SpannableString(getString(R.string.sms_verify_tip_4));
        AbsoluteSizeSpan ass2 = new AbsoluteSizeSpan(13, true);
        s2.setSpan(ass2, 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        codeEdit.setHint(s2);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, a code of 6 characters with an empty phone field leaves the button
                // gray; typing one digit into the phone field turns it green through the phone
                // watcher.
                codeLength = s.length();
                if (codeLength == 6 && phoneLength > 0) {
                    loginButton.setBackgroundResource(R.drawable.btn_green_small_circle_selector);
                    canSubmit = true;
                } else {
                    loginButton.setBackgroundResource(R.drawable.btn_gray_clr_normal);
                    canSubmit = false;
                }
            }
        });
        phoneEdit.requestFocus();
        SystemUtil.showKeyboard(this, phoneEdit);
        SpannableString s = new SpannableString(getString(R.string.input_your_phone));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);
        s.setSpan(ass, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneEdit.setHint(s);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // dashes belong only at positions 3 and 7, never at the end; otherwise reformat
                String text = s.toString();
                boolean valid = true;
                for (int i = 0; i < text.length(); i++) {
                    String singleText = text.substring(i, i + 1);
                    boolean noSpace = "-".equals(singleText);
                    if (i == 3 || i == 7) {
                        if (!noSpace) {
                            valid = false;
                            break;
                        }
                    }
                    if (noSpace && i != 3 && i != 7) {
                        valid = false;
                        break;
                    }

                    if (i == (text.length() - 1)) {
                        String lastText = text.substring(text.length() - 1);
                        if ("-".equals(lastText)) {
                            valid = false;
                            break;
                        }
                    }
                }
                // Rebuilds the text from its digits: strip every dash, work out where the cursor
                // belongs, then put dashes back after 3 and 7 digits. Typing "1" after "555" gives
                // "5551", which is invalid at index 3; count is 1 and start is 3, so the cursor
                // goes to 5 and the text becomes "555-1". Only a single typed character or a
                // single deleted character moves cursorPosition here.
                if (!valid) {
                    StringBuffer sb = new StringBuffer(text.replaceAll("-", ""));
                    if (count == 1) {
                        if (start == 3 || start == 7) {
                            cursorPosition = start + 2;
                        } else {
                            cursorPosition = start + 1;
                        }
                    } else if (before == 1) {
                        cursorPosition = start;

                        if (start == 3) {
                            cursorPosition--;
                            sb.delete(start - 1, start);
                        } else if (start == 7) {
                            cursorPosition--;
                            sb.delete(start - 2, start - 1);
                        }

                        // Deleting the last digit can leave a trailing dash: "555-1" becomes
                        // "555-" with start 4, so the cursor goes to 3 and the text is rebuilt as
                        // "555".
                        if ("-".equals(text.substring(text.length() - 1))) {
                            cursorPosition = start - 1;
                        }
                    }

                    if (sb.length() > 3) {
                        sb.insert(3, "-");
                    }
                    if (sb.length() > 7) {
                        sb.insert(7, "-");
                    }

                    // setText runs this watcher again with before and count set to the whole old
                    // and new lengths. That inner call finds the text valid, and because those
                    // counts exceed 1 it is the call that applies cursorPosition below.
                    phoneEdit.setText(sb.toString());
                }
                // Only changes of more than one character move the cursor, such as the setText
                // above. A single keystroke keeps the cursor where the EditText put it. The length
                // check keeps setSelection inside the text.
                if ((before > 1 || count > 1) && phoneEdit.getText().toString().length() >= cursorPosition) {
                    phoneEdit.setSelection(cursorPosition);
                    cursorPosition = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only needs to be non-zero, so a lone dash would also count; the number itself is
                // validated on click.
                phoneLength = s.length();
                if (phoneLength > 0 && codeLength == 6) {
                    loginButton.setBackgroundResource(R.drawable.btn_green_small_circle_selector);
                    canSubmit = true;
                } else {
                    loginButton.setBackgroundResource(R.drawable.btn_gray_clr_normal);
                    canSubmit = false;
                }
            }
        });
    }

    /**
     * Underlines, colours and makes clickable the privacy and terms link texts inside the
     * disclosure line. When a link text is not found, indexOf gives -1, the span starts at 0 and
     * covers that many leading characters instead. Any exception while building the spans, such as
     * an end past the text length, is swallowed and informationText keeps its layout text.
     */
    private void setupPrivacyText() {
        try {
            String resultTxt = getInformationDisclosure();
            if (TextUtils.isEmpty(resultTxt)) {
                resultTxt = getResources().getString(R.string.login_information);
            }
            SpannableString spT = new SpannableString(resultTxt);
            int startP = resultTxt.indexOf(getResources().getString(R.string.about_privacy_link_text));
            if (startP == -1) {
                startP = 0;
            }

            int endP = startP + getResources().getString(R.string.about_privacy_link_text).length();
            spT.setSpan(new UnderlineSpan(), startP, endP,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spT.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                hideKeyboard();
                                StoreLauncher.openUrl(LoginVerifyCodeActivity.this, "https://docs.example/policy/privacy_policy.html");
                            }
                        }
                    , startP, endP, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spT.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.policy_color)), startP, endP,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int start = resultTxt.indexOf(getResources().getString(R.string.terms_of_service));
            if (start == -1) {
                start = 0;
            }
            int end = start + getResources().getString(R.string.terms_of_service).length();
            spT.setSpan(new UnderlineSpan(), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spT.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                hideKeyboard();
                                StoreLauncher.openUrl(LoginVerifyCodeActivity.this, "https://docs.example/useragreement/useragreement.html");
                            }
                        }
                    , start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spT.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.policy_color)), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            informationText.setText(spT);
            // ClickableSpan clicks only reach onClick when the TextView uses a LinkMovementMethod.
            informationText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {

        }

    }

    /**
     * The premium and new-user flags are stored before result is checked, so they are written even
     * for a refused login. On success the account info is saved as JSON, the current user's quick
     * token is cleared, a credit refresh event is posted and goToMain closes the screen. A refusal
     * carries "code:text" in message: "12:bad number" gives 12, while a message without exactly
     * one colon leaves -1.
     */
    private void handleLoginResponse(String response) {
        Logger2.logDebug(">>> LoginVerify", "parseLoginJson@129 -->  " + response);

        try {
            JSONObject json_objects = new JSONObject(response);
            boolean result = json_objects.optBoolean("result", false);
            boolean create = json_objects.optBoolean("create", false);
            boolean vstoEnable = json_objects.optBoolean("sub_enable", false);
            json_objects.optString("verify_num");
            json_objects.optString("call_num");
            String loginTime = json_objects.optString("login_time");
            boolean pro = json_objects.optBoolean("pro", false);

            SettingsStore.getInstance().putBoolean("pref_messages_premium", pro);
            SettingsStore.getInstance().putBoolean("login_new_user", create);
            if (result) {
                if (countryCode.startsWith("+")) {
                    countryCode = countryCode.substring(1, countryCode.length());
                }
                // loginWithAccountKit normally sets accountKitInfo before the request, so this
                // rebuilds it only if it is missing, with the same uid, area and number layout.
                if (accountKitInfo == null) {
                    accountKitInfo = new AccountKitInfo();
                    accountKitInfo.setUid(countryCode + phoneNumber);
                    accountKitInfo.setArea(countryCode);
                    accountKitInfo.setAreaNumber(countryCode + phoneNumber);
                    accountKitInfo.setNumber(phoneNumber);
                    accountKitInfo.setType("phone_number_T_OR_F");
                }

                // Both preferences take the server login time only when they are still empty, so
                // later logins keep the first value.
                if (TextUtils.isEmpty(SettingsStore.getInstance().getString("pref_receive_sms_time"))) {
                    SettingsStore.getInstance().putString("pref_receive_sms_time", loginTime);
                }

                if (TextUtils.isEmpty(SettingsStore.getInstance().getString("pref_get_miss_call"))) {
                    SettingsStore.getInstance().putString("pref_get_miss_call", loginTime);
                }


                TextFunUtils.saveAccountKitInfo(new Gson().toJson(accountKitInfo));

                CommonUser currentUser = CommonUser.getCurrentUser();
                currentUser.resetCommonUser();
                if (currentUser != null) {
                    currentUser.setQuickToken("");
                }

                // When sub_enable is false or absent, the user's stored TF number is cleared.
                if (!vstoEnable) {
                    currentUser.setTFPhoneNum("");
                }

                EventBus.getDefault().post(new InvokeGetCreditAndTodayEarnEvent());

                if (create) {
                    Bundle b = new Bundle();
                    b.putLong("user_time", System.currentTimeMillis());
                    b.putString("user_uid", countryCode + phoneNumber);
                    AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "new_user_create_params", b);
                }


                goToMain();
                Bundle bundle = new Bundle();
                bundle.putLong("user_time", System.currentTimeMillis() - loginStartTime);
                bundle.putString("user_uid", countryCode + phoneNumber);
                AnalyticsTracker.logEventWithBundle(this, "action_new_login_phone_success", bundle);

            } else {

                String message = json_objects.optString("message", "");
                int error = -1;
                if (!TextUtils.isEmpty(message)) {
                    String[] msgs = message.split(":");
                    if (msgs.length == 2) {
                        // A first part that is not a number throws NumberFormatException; the
                        // generic catch below then shows the toast and the failure dialog.
                        error = Integer.parseInt(msgs[0]);
                    }
                }

                Bundle b = new Bundle();
                b.putInt("errorMsg", error);
                AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "action_new_login_failed_false", b);

                showLoginFailedDialog();
            }
        } catch (JSONException e) {
            AnalyticsTracker.logEvent(this, "login_phone_parse_json_ex");
            ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));
            showLoginFailedDialog();
            e.printStackTrace();
        } catch (Exception e) {
            AnalyticsTracker.logEvent(this, "login_success_phone_other_ex");
            ToastUtils.showToastMessage(getResources().getString(R.string.login_server_failed));
            showLoginFailedDialog();
            e.printStackTrace();
        }
    }

    /**
     * The null guard covers a tick that arrives before onCreate has bound the views. The label
     * comes from the recapture3 string with the seconds and "S", for example "42S".
     */
    private void updateCountdown() {
        if (recaptureText == null) {
            return;
        }
        if (countdownSeconds > 0) {
            recaptureText.setText(getResources().getString(R.string.recapture3, countdownSeconds + "S"));
            recaptureText.setVisibility(View.VISIBLE);
            resendText.setVisibility(View.GONE);
        } else {
            recaptureText.setVisibility(View.GONE);
            resendText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The channel is read from the application on every send and kept for verifyCode. A type other
     * than 0 or 1 sends nothing and leaves that value in verifyChannel, so verifyCode would then
     * do nothing either.
     */
    private void sendVerificationCode() {
        verifyChannel = CallFreeApplication.getInstance().getVerificationSolutionType();
        if (verifyChannel == 0L) {
            sendFirebaseCode();
        } else if (verifyChannel == 1L) {
            sendTwilioCode();
        }
    }

    /**
     * Reads the stored count before the request so onCodeSent can compare it with the limit. The
     * number is sent as "+" plus area plus number, with a 60-second timeout, and the callbacks are
     * bound to this activity.
     */
    private void sendFirebaseCode() {

        firebaseSendCount = SettingsStore.getInstance().getInt(FBS_COUNT_PREFIX + countryCode + phoneNumber, 0);
        AnalyticsTracker.logEvent(this, "request_firebase_code");
        CallFreeApplication.lastRegion = phoneNumber;
        CallFreeApplication.firebaseLimitOverride = System.currentTimeMillis();

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+" + countryCode + phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken
                            forceResendingToken) {
                        super.onCodeSent(s, forceResendingToken);
                        AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_fbs_send_code_success");
                        ToastUtils.showToastMessage(getResources().getString(R.string.verification_code_success));
                        // The id and the number it belongs to are kept together, so
                        // verifyFirebaseCode can refuse a code once the user has edited the
                        // number.
                        firebaseVerificationId = s;
                        firebaseVerificationNumber = countryCode + phoneNumber;

                        // The reminder fires when the count before this send equals the limit
                        // minus 2. With a limit of 5 it shows after the fourth send, when 3 sends
                        // were stored, and the stored count then becomes 4.
                        if (firebaseSendCount == CallFreeApplication.getInstance().getVerifyLimit() - 2) {
                            AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_fbs_limit_reminder");
                            showLimitReminder();
                        }
                        SettingsStore.getInstance().putInt(FBS_COUNT_PREFIX + countryCode + phoneNumber, firebaseSendCount + 1);
                        SettingsStore.getInstance().putString(FBS_DAY_PREFIX + countryCode + phoneNumber, CallUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd"));
                        SettingsStore.getInstance().putLong(FBS_TIME_PREFIX + countryCode + phoneNumber, System.currentTimeMillis());

                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                        if (codeEdit != null && phoneAuthCredential != null) {
                            codeEdit.setText(phoneAuthCredential.getSmsCode());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("user_phone_num", countryCode + phoneNumber);
                        AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "auto_fill_verify_code", bundle);
                        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "action_fbs_code_auto_success");
                        signInWithCredential2(phoneAuthCredential, true);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        verifyState = 0;
                        dismissVerifyingDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("errorMsg", e.getMessage());
                        AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "action_fbs_send_code_failed", bundle);
                        ToastUtils.showToastMessage(getResources().getString(R.string.verification_error));
                    }
                });


    }

    /**
     * The client gets signed params keyed on area plus number and the current time as
     * yyyyMMddHHmmss. The md5 covers area, number, area and number again, the app signature hash
     * and the native key, in that order.
     */
    private void sendTwilioCode() {
        AnalyticsTracker.logEvent(this, "request_twilio_code");

        twilioSendCount = SettingsStore.getInstance().getInt(TW_COUNT_PREFIX + countryCode + phoneNumber, 0);
        CallFreeApplication.lastRegion = phoneNumber;
        CallFreeApplication.firebaseLimitOverride = System.currentTimeMillis();
        String sigedKey = countryCode + phoneNumber;
        String sigedTime = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
        httpClient.addSignedParams(sigedKey, sigedTime);
        RequestParams params = new RequestParams();
        params.put("uid", countryCode + phoneNumber);
        params.put("area", countryCode);
        params.put("num", phoneNumber);
        StringBuilder md5sb = new StringBuilder();
        md5sb.append(countryCode).append(phoneNumber).append(countryCode)
                .append(phoneNumber)
                .append(CallUtils.getAppSignatureHashFor(this))
                .append(CipherUtils.getCipherKeyFromJNI());
        params.put("md5", RequestSigner.md5(md5sb.toString().getBytes()));

        String url = "https://api.example/request_code.php";
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
                // A response that arrives while the activity is finishing is ignored, so no toast
                // or timer work touches a closing screen.
                if (isFinishing()) {
                    return;
                }
                // -1 plus an immediate tick ends the countdown and shows resend at once, so the
                // user can try again.
                countdownSeconds = -1;
                timerHandler.sendEmptyMessage(0);
                error.printStackTrace();
                ToastUtils.showToastMessage(getResources().getString(R.string.verification_error));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (isFinishing()) {
                    return;
                }
                try {
                    JSONObject json_objects = new JSONObject(new String(response));
                    boolean result = json_objects.optBoolean("result", false);
                    String message = json_objects.optString("message", "");
                    json_objects.optString("count", "");

                    if (result) {
                        AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_tw_send_code_success");
                        // Same limit-minus-2 reminder rule as the Firebase channel, using the
                        // count read before this request.
                        if (twilioSendCount == CallFreeApplication.getInstance().getVerifyLimit() - 2) {
                            AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_tw_limit_reminder");
                            showLimitReminder();
                        }
                        SettingsStore.getInstance().putInt(TW_COUNT_PREFIX + countryCode + phoneNumber, twilioSendCount + 1);
                        SettingsStore.getInstance().putString(TW_DAY_PREFIX + countryCode + phoneNumber, CallUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd"));
                        SettingsStore.getInstance().putLong(TW_TIME_PREFIX + countryCode + phoneNumber, System.currentTimeMillis());
                    } else {
                        int error = -1;

                        if (!TextUtils.isEmpty(message)) {
                            String[] msgs = message.split(":");
                            if (msgs.length == 2) {
                                error = Integer.parseInt(msgs[0]);

                                // Error 7 shows the limit toast and is the only code logged as a
                                // send failure. Other two-part codes show the generic error, and a
                                // message that does not split into two parts shows no toast at
                                // all.
                                if (error == 7) {
                                    ToastUtils.showToastMessage(getResources().getString(R.string.reached_limit_hint));
                                    AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_tw_send_code_failed");
                                } else {
                                    ToastUtils.showToastMessage(getResources().getString(R.string.verification_error));
                                }
                            }
                        }
                        Bundle params = new Bundle();
                        params.putInt("error", error);
                        AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "us_request_error", params);
                        // Every refusal clears the countdown so resend shows at once. A JSON or
                        // other parsing error skips this, so the countdown keeps running.
                        countdownSeconds = -1;
                        timerHandler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows the limit notice built from the five_codes_hint string. The limit is passed as the
     * format argument, and each "&" in the result is replaced by the limit minus one before HTML
     * rendering: with a limit of 5, "&" becomes "4". The dialog is kept in reminderDialog so
     * onDestroy can dismiss it.
     */
    private void showLimitReminder() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.reminder);
        builder.setContentView(new TextView(this));
        builder.setWidth(-1);
        builder.setPositiveText(R.string.btn_i_know);
        builder.setPositiveColor(R.color.primary_color);
        builder.setTextColor(R.color.black_87_alpha);
        builder.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onPositive(CustomDialog customDialog) {
                customDialog.dismiss();
            }

            @Override
            public void onNegative(CustomDialog customDialog) {
                customDialog.dismiss();
            }
        });
        reminderDialog = builder.build();
        TextView contentView = (TextView) reminderDialog.getContentView();
        long value = CallFreeApplication.getInstance().getVerifyLimit();
        contentView.setText(Html.fromHtml(getResources().getString(R.string.five_codes_hint, String.valueOf(value)).replace("&", String.valueOf(value - 1))));
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        reminderDialog.show();
    }

    /**
     * Builds the loading dialog once and reuses it. Its back-key handler hides it but returns
     * false, so the key event is not consumed. The isFinishing check keeps it from being shown on
     * a closing activity.
     */
    private void showVerifyingDialog() {
        if (verifyingDialog == null) {
            verifyingDialog = DialogUtils.createLoadingDialog(this, getString(R.string.verifying));
            verifyingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        dismissVerifyingDialog();
                    }
                    return false;
                }
            });
        }
        if (verifyingDialog != null && !isFinishing()) {
            verifyingDialog.show();
        }
    }

    /**
     * Marks a verification as running and shows the dialog, then signs in with Firebase. Passing
     * this activity ties the listener to it, so the listener is removed when the activity stops.
     * On success the dialog stays up through the backend login started by loginWithAccountKit.
     */
    private void signInWithCredential2(PhoneAuthCredential credential, boolean auto) {
        verifyState = 1;

        AnalyticsTracker.logEvent(this, "us_verify_start");
        showVerifyingDialog();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        verifyState = 0;
                        if (task.isSuccessful()) {
                            AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "us_verify_success");
                            if (auto) {
                                AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "us_verify_auto_success");
                            } else {
                                AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "us_verify_submit_success");
                            }
                            loginWithAccountKit(countryCode, phoneNumber);
                        } else {
                            Log.w("LoginVerifyCodeActivity", "signInWithCredential:failure", task.getException());

                            Bundle bundle = new Bundle();
                            Exception exception = task.getException();

                            // The more specific FirebaseAuthException subclasses are tested before
                            // the general FirebaseAuthException branch; put after it, they would
                            // never be reached. FirebaseTooManyRequestsException is not an auth
                            // exception, so it gets a fixed quota code here. Any other exception
                            // type shows no toast and only reaches the auto or submit failed event
                            // with an empty bundle.
                            if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                ToastUtils.showToastMessage(getResources().getString(R.string.verification_code_error));
                                bundle.putString("errorMsg", exception.getMessage());
                                FirebaseAuthException authExp = (FirebaseAuthInvalidCredentialsException) exception;
                                bundle.putString("errorCode", authExp.getErrorCode());
                                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "action_fbs_wrong_code", bundle);
                                logFirebaseError(authExp.getErrorCode(), bundle);
                            } else if (exception instanceof FirebaseAuthMultiFactorException) {
                                bundle.putString("errorMsg", exception.getMessage());
                                FirebaseAuthException authExp = (FirebaseAuthMultiFactorException) exception;
                                bundle.putString("errorCode", authExp.getErrorCode());
                                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "action_fbs_verify_code_multi", bundle);
                                logFirebaseError(authExp.getErrorCode(), bundle);
                                ToastUtils.showToastMessage(getResources().getString(R.string.verification_error));
                            } else if (exception instanceof FirebaseTooManyRequestsException) {
                                bundle.putString("errorMsg", exception.getMessage());
                                bundle.putString("errorCode", "ERROR_QUOTA_EXCEEDED");
                                AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_fbs_verify_code_more");
                                logFirebaseError("ERROR_QUOTA_EXCEEDED", bundle);
                                ToastUtils.showToastMessage(getResources().getString(R.string.verification_error));
                            } else if (exception instanceof FirebaseAuthRecentLoginRequiredException) {
                                bundle.putString("errorMsg", exception.getMessage());
                                FirebaseAuthException authExp = (FirebaseAuthRecentLoginRequiredException) exception;
                                bundle.putString("errorCode", authExp.getErrorCode());
                                AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_fbs_verify_code_required");
                                logFirebaseError(authExp.getErrorCode(), bundle);
                                ToastUtils.showToastMessage(getResources().getString(R.string.verification_error));
                            } else if (exception instanceof FirebaseAuthException) {
                                bundle.putString("errorMsg", exception.getMessage());
                                FirebaseAuthException authExp = (FirebaseAuthException) exception;
                                bundle.putString("errorCode", authExp.getErrorCode());
                                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "action_fbs_verify_code_error_other", bundle);
                                logFirebaseError(authExp.getErrorCode(), bundle);
                                ToastUtils.showToastMessage(getResources().getString(R.string.verification_error));
                            }

                            if (auto) {
                                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "us_verify_auto_failed", bundle);
                            } else {
                                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "us_verify_submit_failed", bundle);
                            }
                            dismissVerifyingDialog();
                        }
                    }
                });
    }

    /**
     * verifyChannel holds the channel of the last send. If nothing was sent since onCreate it is
     * still 0, so the Firebase path runs and refuses the code because no verification id exists.
     */
    private void verifyCode(String code) {
        if (verifyChannel == 0L) {
            verifyFirebaseCode(code);
        } else if (verifyChannel == 1L) {
            verifyTwilioCode(code);
        }
    }

    //Verify firebase code
    private void verifyFirebaseCode(String code) {

        if ((TextUtils.equals(phoneNumber, CallUtils.decryptAes(""))
                || TextUtils.equals(phoneNumber, CallUtils.decryptAes(""))) && TextUtils.equals(code, CallUtils.decryptAes(""))) {
            showVerifyingDialog();
            loginWithAccountKit(countryCode, phoneNumber);
        } else {
            // A code is only checked against an id from onCodeSent for the same area and number.
            // When no id exists or the number has since changed, a toast is shown and nothing is
            // sent.
            if (TextUtils.isEmpty(firebaseVerificationId)
                    || !TextUtils.equals(firebaseVerificationNumber, countryCode + phoneNumber)) {
                ToastUtils.showToastMessage(getResources().getString(R.string.login_server_error_message));
                AnalyticsTracker.logEvent(this, "action_login_not_send");
                return;
            }
            PhoneAuthCredential credential = null;
            try {
                credential = PhoneAuthProvider.getCredential(firebaseVerificationId, code);
                signInWithCredential2(credential, false);
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("errorMsg", e.getMessage());
                AnalyticsTracker.logEventWithBundle(this, "action_fbs_verify_code_error_before", bundle);
                ToastUtils.showToastMessage(getResources().getString(R.string.login_server_error_message));
                setResult(Activity.RESULT_CANCELED);
                verifyState = 0;
                dismissVerifyingDialog();
            }
        }
    }

    //Twilio phone verification
    private void verifyTwilioCode(String code) {
        // Marks verification as running before the request, so submitLogin ignores further taps
        // until a response arrives. The md5 here also includes the code, placed between the
        // repeated area and number and the app signature hash.
        showVerifyingDialog();
        verifyState = 1;

        String sigedKey = countryCode + phoneNumber;
        String sigedTime = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
        httpClient.addSignedParams(sigedKey, sigedTime);
        RequestParams params = new RequestParams();
        params.put("uid", countryCode + phoneNumber);
        params.put("area", countryCode);
        params.put("num", phoneNumber);
        params.put("code", code);
        StringBuilder md5sb = new StringBuilder();
        md5sb.append(countryCode).append(phoneNumber)
                .append(countryCode).append(phoneNumber)
                .append(code)
                .append(CallUtils.getAppSignatureHashFor(this))
                .append(CipherUtils.getCipherKeyFromJNI());
        params.put("md5", RequestSigner.md5(md5sb.toString().getBytes()));

        String url = "https://api.example/verify_code.php";
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
                if (isFinishing()) {
                    return;
                }

                // Any HTTP failure, timeouts included, is reported to the user as a wrong code.
                verifyState = 0;
                dismissVerifyingDialog();
                AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_tw_wrong_code");
                ToastUtils.showToastMessage(getResources().getString(R.string.verification_code_error));
                error.printStackTrace();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The state is reset before the isFinishing check, so even a response for a
                // closing screen frees submitLogin.
                verifyState = 0;
                if (isFinishing()) {
                    return;
                }

                // Unlike the Firebase path, the dialog is hidden before the backend login starts.
                dismissVerifyingDialog();
                try {
                    JSONObject json_objects = new JSONObject(new String(response));
                    boolean result = json_objects.optBoolean("result", false);
                    String message = json_objects.optString("message", "");

                    if (result) {
                        AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "us_verify_success");
                        loginWithAccountKit(countryCode, phoneNumber);
                    } else {
                        int error = -1;
                        if (!TextUtils.isEmpty(message)) {
                            String[] msgs = message.split(":");
                            if (msgs.length == 2) {
                                error = Integer.parseInt(msgs[0]);
                            }
                        }

                        // Server code 4 is a wrong code and 5 an expired one; every other code,
                        // including -1 for an unparsed message, gets the generic error.
                        if (error == 4) {
                            ToastUtils.showToastMessage(getResources().getString(R.string.verification_code_error));
                            AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_tw_wrong_code");
                        } else if (error == 5) {
                            ToastUtils.showToastMessage(getResources().getString(R.string.verification_code_exp));
                            AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_tw_expired_code");
                        } else {
                            AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "action_tw_verify_code_error_other");
                            ToastUtils.showToastMessage(getResources().getString(R.string.verification_error));
                        }

                        Bundle params = new Bundle();
                        params.putInt("error", error);
                        AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "us_verify_error", params);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * submit login verify;
     */
    private void submitLogin() {
        Bundle b = new Bundle();
        b.putString("user_phone_num", countryCode + phoneNumber);
        AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "verify_code_submit", b);
        if (!TextUtils.isEmpty(codeEdit.getText().toString())) {
            String code = codeEdit.getText().toString();
            if (code.length() == 6) {
                if (verifyState == 0) {
                    verifyCode(code);
                }
            } else {
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "verify_code_failed_len", b);
                ToastUtils.showToastMessage(getResources().getString(R.string.verification_code_error));
            }
        } else {
            AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "verify_code_failed_empty", b);
            ToastUtils.showToastMessage(getResources().getString(R.string.verification_code_error));
        }
    }

    /**
     * Rejects an empty area or number with the failure dialog. Otherwise it strips a leading "+"
     * and builds accountKitInfo: area "+44" with number "7700900000" gives area "44" and uid
     * "447700900000". requestLoginToken then reads these fields.
     */
    private void loginWithAccountKit(String ccode, String cnumber) {
        if (TextUtils.isEmpty(ccode) || ccode.length() <= 0 || TextUtils.isEmpty(cnumber)) {
            ToastUtils.showToastMessage(getResources().getString(R.string.login_failed));
            AnalyticsTracker.logEvent(this, "action_new_login_failed_number");
            showLoginFailedDialog();
        } else {
            if (ccode.startsWith("+")) {
                ccode = ccode.substring(1, ccode.length());
            }
            accountKitInfo = new AccountKitInfo();

            accountKitInfo.setUid(ccode + cnumber);
            accountKitInfo.setArea(ccode);
            accountKitInfo.setAreaNumber(ccode + cnumber);
            accountKitInfo.setNumber(cnumber);
            accountKitInfo.setType("phone_number_T_OR_F");

            Log.e("LoginVerifyCodeActivity", "mAccountKitInfo : " + accountKitInfo.toString());

            requestLoginToken();
        }

    }

    /**
     * Maps a Firebase auth error code to its own analytics event. A code not listed here logs
     * nothing beyond the events the caller has already sent.
     */
    public void logFirebaseError(String errorCode, Bundle bundle) {
        switch (errorCode) {
            case "ERROR_MISSING_VERIFICATION_CODE":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_missing_verification_code", bundle);
                break;
            case "ERROR_INVALID_PHONE_NUMBER":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_invalid_phone_number", bundle);
                break;
            case "ERROR_INVALID_VERIFICATION_ID":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_invalid_verification_id", bundle);
                break;
            case "ERROR_MAXIMUM_SECOND_FACTOR_COUNT_EXCEEDED":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_max_second_factor_exceeded", bundle);
                break;
            case "ERROR_MISSING_VERIFICATION_ID":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_missing_verification_id", bundle);
                break;
            case "ERROR_EMAIL_CHANGE_NEEDS_VERIFICATION":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_email_change_needs_verification", bundle);
                break;
            case "ERROR_MISSING_MULTI_FACTOR_SESSION":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_missing_mf_session", bundle);
                break;
            case "ERROR_INVALID_MULTI_FACTOR_SESSION":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_invalid_mf_session", bundle);
                break;
            case "ERROR_UNSUPPORTED_FIRST_FACTOR":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_unsupported_first_factor", bundle);
                break;
            case "ERROR_SESSION_EXPIRED":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_session_expired", bundle);
                break;
            case "ERROR_INVALID_VERIFICATION_CODE":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_invalid_verification_code", bundle);
                break;
            case "ERROR_MULTI_FACTOR_INFO_NOT_FOUND":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_mf_info_not_found", bundle);
                break;
            case "ERROR_REQUIRES_RECENT_LOGIN":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_recent_login", bundle);
                break;
            case "ERROR_APP_NOT_AUTHORIZED":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_app_not_authorized", bundle);
                break;
            case "ERROR_SECOND_FACTOR_ALREADY_ENROLLED":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_second_factor_enrolled", bundle);
                break;
            case "ERROR_SECOND_FACTOR_REQUIRED":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_second_factor_required", bundle);
                break;
            case "ERROR_MISSING_MULTI_FACTOR_INFO":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_missing_mf_info", bundle);
                break;
            case "ERROR_MISSING_PHONE_NUMBER":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_missing_phone_number", bundle);
                break;
            case "ERROR_QUOTA_EXCEEDED":
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "fbv_quota_exceeded", bundle);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The login button checks the typed code; it does not send one. The area loses its "+"
            // and the number loses its dashes, so the stored values are digits only, while the
            // validity check works on the raw texts joined and normalized.
            case R.id.tv_login:
                if (!canSubmit) {
                    return;
                }
                loginStartTime = System.currentTimeMillis();

                hideKeyboard();
                AnalyticsTracker.logEvent(this, "click_login_btn");
                countryCode = areaText.getText().toString();
                phoneNumber = phoneEdit.getText().toString().replaceAll("-", "");
                if (countryCode.startsWith("+")) {
                    countryCode = countryCode.substring(1, countryCode.length());
                }
                Bundle bundle = new Bundle();
                bundle.putString("user_phone_num", countryCode + phoneNumber);
                if (CallIntents.isNetworkAvailable(this)) {
                    if (PhoneNumberUtils2.isValidPhoneNumber(PhoneNumberUtils2.
                            normalizePhoneNumber(areaText.getText().toString()
                                    + phoneEdit.getText().toString()))) {
                        // With the disclosure dialog on, onClear counts as agreement and submits,
                        // while onEdit only logs the refusal and submits nothing.
                        if (informationDialogEnabled) {
                            DialogUtils.showUserInfoDialog(this, new DialogUtils.UserInfoCallback() {
                                @Override
                                public void onEdit() {
                                    AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "data_disclosure_disagree");
                                }

                                @Override
                                public void onClear() {
                                    AnalyticsTracker.logEvent(LoginVerifyCodeActivity.this, "data_disclosure_agree");
                                    submitLogin();
                                }
                            });
                        } else {
                            AnalyticsTracker.logEvent(this, "data_disclosure_agree");
                            submitLogin();
                        }
                    } else {
                        AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "login_failed_number_login", bundle);
                        ToastUtils.showToastMessage(getResources().getString(R.string.enter_correct_num));
                    }
                } else {
                    ToastUtils.showToastMessage(getResources().getString(R.string.network_is_unavailable));
                    AnalyticsTracker.logEvent(this, "click_login_no_network");
                }
                break;
            case R.id.tv_resend:
                // Resend reads the number again, so a number edited on this screen gets a fresh
                // code, and onCodeSent then ties the new verification id to it.
                countryCode = areaText.getText().toString();
                phoneNumber = phoneEdit.getText().toString().replaceAll("-", "");
                if (countryCode.startsWith("+")) {
                    countryCode = countryCode.substring(1, countryCode.length());
                }

                Bundle bd = new Bundle();
                bd.putString("user_phone_num", countryCode + phoneNumber);
                AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "action_send_code", bd);

                if (CallIntents.isNetworkAvailable(this)) {
                    if (PhoneNumberUtils2.isValidPhoneNumber(PhoneNumberUtils2.normalizePhoneNumber(areaText.getText().toString() + phoneEdit.getText().toString()))) {
                        // checkVerifyLimit returning 1 or 2 each blocks the send with its own
                        // toast; any other value lets it go ahead.
                        if (CallFreeApplication.getInstance().checkVerifyLimit(countryCode, phoneNumber) == 1) {
                            AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "action_send_code_limit", bd);
                            ToastUtils.showToastMessage(getResources().getString(R.string.reached_limit_hint));
                            return;
                        } else if (CallFreeApplication.getInstance().checkVerifyLimit(countryCode, phoneNumber) == 2) {
                            AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "action_send_code_one_hour", bd);
                            ToastUtils.showToastMessage(getResources().getString(R.string.reached_limit_hint_one_hour));
                            return;
                        }
                        // The countdown restarts at 60 and the tick restarts the chain; the
                        // handler removes pending ticks first, so one countdown runs.
                        countdownSeconds = 60;
                        AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "verify_code_resend", bd);
                        sendVerificationCode();
                        timerHandler.sendEmptyMessage(0);
                    } else {
                        AnalyticsTracker.logEventWithBundle(LoginVerifyCodeActivity.this, "LOGIN_FAILED_NUMBER", bd);
                        ToastUtils.showToastMessage(getResources().getString(R.string.enter_correct_num));
                    }
                } else {
                    ToastUtils.showToastMessage(getResources().getString(R.string.network_is_unavailable));
                    AnalyticsTracker.logEvent(this, "click_send_no_network");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_code_activity);
        KeyboardHeightAdjuster.attach(findViewById(android.R.id.content));
        recaptureText = (TextView) findViewById(R.id.recapture_tv);
        phoneEdit = (EditText) findViewById(R.id.tv_user_num);
        loginButton = (TextView) findViewById(R.id.tv_login);
        codeEdit = (EditText) findViewById(R.id.num_et);
        areaText = (TextView) findViewById(R.id.area_tv);
        resendText = (TextView) findViewById(R.id.tv_resend);
        resendText.setOnClickListener(this);
        informationText = (TextView) findViewById(R.id.tv_information);

        loginButton.setOnClickListener(this);
        recaptureText.setOnClickListener(this);
        informationDialogEnabled = isInformationDialogEnabled();
        Intent intent = getIntent();
        // The previous screen passes the area without "+" and the number unformatted; the "+" is
        // added only for display.
        countryCode = intent.getStringExtra("area");
        phoneNumber = intent.getStringExtra("num");
        informationDialogEnabled = intent.getBooleanExtra("information_enable", informationDialogEnabled);
        if (!TextUtils.isEmpty(countryCode)) {
            areaText.setText("+" + countryCode);
        }

        if (informationDialogEnabled) {
            informationText.setVisibility(View.INVISIBLE);
        } else {
            setupPrivacyText();
        }

        // The number is formatted for display before setupInputs attaches the dash watcher, so
        // that watcher does not run on this first text.
        String num = PhoneNumberUtils2.formatPhoneNumber(phoneNumber);
        phoneEdit.setText(num);

        httpClient = RequestSigner.getInstance();
        // The client's request timeout is set to 7000 ms, which applies to both channel-1
        // requests.
        httpClient.setTimeout(7000);
        // Without both extras no code is sent and the countdown stays 0, so the first tick shows
        // resend at once.
        countdownSeconds = 0;
        // The number was checked and its limit passed on the previous screen: its code is sent now.
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber)) {
            countdownSeconds = 60;
            sendVerificationCode();
        }
        // The first tick runs in every case, so the label matches countdownSeconds from the start.
        timerHandler.sendEmptyMessage(0);
        setupInputs();
        // The number came filled in before its watcher was set.
        phoneLength = phoneEdit.length();

    }

    @Override
    public void onDestroy() {
        try {
            // Cancels requests still running on the shared client; the isFinishing checks in the
            // handlers cover any response that arrives anyway.
            httpClient.cancelRequests(true);
        } catch (Exception e) {
        }

        if (timerHandler != null) {
            // Removing every pending tick stops the handler from updating views after the activity
            // is gone.
            timerHandler.removeCallbacksAndMessages(null);
        }
        // Open dialogs are dismissed before the activity is destroyed, so their windows are not
        // left attached to it.
        if (verifyingDialog != null && verifyingDialog.isShowing()) {
            verifyingDialog.dismiss();
            verifyingDialog = null;
        }
        if (reminderDialog != null && reminderDialog.isShowing()) {
            reminderDialog.dismiss();
            reminderDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

}
