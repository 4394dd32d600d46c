/*
 * Lets the signed-in user redeem an invite code for a bonus credit. The send button shows a
 * loading dialog and calls verifyInviteCode. That method checks the whitespace-stripped code kept
 * by the text watcher, builds a signed parameter map from the current user and the voice
 * credential, and posts it. Network callbacks never touch views themselves; they post codes 100 to
 * 103 to the handler, which parses a success reply, dismisses the dialog or shows a message
 * dialog. A message dialog of type 3 finishes the screen with a result that asks the caller to
 * open sharing.
 */
package com.prinono.callfree.modules.invite;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import app.net.sign.RequestSigner;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.Logger2;
import com.textfun.text.free.call.R;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterInviteCodeActivity extends BaseActivity {
    private static String TAG = EnterInviteCodeActivity.class.getSimpleName();
    /**
     * Compile-time switch for debug logging; while false, every logging branch below is skipped.
     */
    private static boolean debug = false;

    /**
     * Obtained in onCreate, where its timeout is set to 7000 ms; the request signature itself
     * comes from the static RequestSigner.md5.
     */
    private RequestSigner client;
    /**
     * Bonus read from the launching intent, defaulting to 0.05; it is shown in the hint, sent as
     * the credit parameter and included in the signature.
     */
    private double inviteBonus;

    private EditText inviteCodeInput;

    /**
     * Current input with all whitespace removed, refreshed on every keystroke; it stays null until
     * the user first types, which TextUtils.isEmpty treats as empty.
     */
    private String inviteCode;

    private Button sendButton;

    /**
     * Holds whichever dialog is showing, either the loading dialog from the send button or a
     * message dialog that replaces it; dismissLoadingDialog closes either one.
     */
    private Dialog loadingDialog;
    // 100: server response to parse, 101: dismiss dialog, 102: generic failure, 103: failure with message
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Network callbacks can post after the activity is destroyed; returning here keeps
            // dialogs from being shown on a dead window.
            if (isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 100:
                    // Drops any further queued 100 messages, so a burst of replies is parsed only
                    // once.
                    removeMessages(100);
                    if (msg.obj != null) {
                        parseInviteResponse(msg.obj.toString());
                    }
                    break;
                case 101:
                    dismissLoadingDialog();
                    break;
                case 102:
                    showMessageDialog(getString(R.string.invite_code_verification_fail_5), 6);
                    break;
                case 103:
                    if(msg.obj != null){
                        Log.d(TAG, "message : " + msg.obj.toString());
                        String fail5 = getString(R.string.invite_code_verification_fail_5);
                        // The server message is matched by substring in this order: anything
                        // containing the digit 3 gets the fail_3 text with the formatted bonus and
                        // dialog type 3, which leads to the share screen; otherwise 4, then 5;
                        // anything else gets the generic text as type 6. For example, "code 35"
                        // matches 3 first.
                        if(msg.obj.toString().contains("3")) {
                            String amount = CallUtils.formatCentsPrecise(EnterInviteCodeActivity.this, inviteBonus, false);
                            fail5 = getString(R.string.invite_code_verification_fail_3, amount);
                            showMessageDialog(fail5, 3);
                        }else if (msg.obj.toString().contains("4")){
                            fail5 = getString(R.string.invite_code_verification_fail_4);
                            showMessageDialog(fail5, 4);
                        } else if (msg.obj.toString().contains("5")){
                            fail5 = getString(R.string.invite_code_verification_fail_5);
                            showMessageDialog(fail5, 5);
                        }else {
                            showMessageDialog(fail5, 6);
                        }
                        Bundle param = new Bundle();
                        param.putString("invite_code_invalid_info", msg.obj.toString());
                    }
                    break;
            }
        }
    };


    /**
     * Back navigation only finishes, without setting a result, so the caller receives
     * RESULT_CANCELED.
     */
    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.enter_invite_code_toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Replaces the loading dialog with a one-button message dialog stored in the same field. Only
     * type 3 makes the button end the activity, returning show_share_invite_code=true with
     * RESULT_OK; every other type just closes the dialog.
     */
    private void showMessageDialog(String content, final int type) {
        dismissLoadingDialog();

        View  v = LayoutInflater.from(this).inflate(
                R.layout.get_credit_daily_check_in_dialog, null);
        TextView yesText = (TextView) v.findViewById(R.id.get_credits_dialog_content_yes);
        TextView messageText = (TextView) v.findViewById(R.id.dialog_content);
        messageText.setText(content);
        loadingDialog = CallUtils.showCenteredDialog(this, v);
        loadingDialog.setCancelable(true);
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                // Type 3 asks the caller to show the share invite code screen
                if(type == 3) {
                    Intent intent = new Intent();
                    intent.putExtra("show_share_invite_code", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        loadingDialog.show();
    }

    /**
     * Runs right after the send button has shown the loading dialog, so every early return must
     * close it. The empty and length checks do this through showMessageDialog, and the user and
     * credential checks call dismissLoadingDialog directly.
     */
    private void verifyInviteCode() {
        if (debug) {
            Log.d(TAG, "addDollarForInviteCodeVerification()");
        }
        if(TextUtils.isEmpty(inviteCode)) {
            showMessageDialog(getString(R.string.enter_invite_code_empty), 6);
            return;
        }
        int length = inviteCode.length();
        // Accepted lengths after whitespace removal are exactly 6, 7, 8, 10 or 16 characters; a
        // 9-character code, for example, is rejected without any network call.
        boolean isValidLength = (length == 6 || length == 7 || length == 8 || length == 10 || length == 16);
        if(!isValidLength) {
            showMessageDialog(getString(R.string.enter_invite_code_invalid), 6);
            return;
        }

        CommonUser mUser = CommonUser.getCurrentUser();

        // Without a signed-in user id or a voice credential, nothing is sent and no message is
        // shown; the loading dialog simply closes.
        if (mUser == null || TextUtils.isEmpty(mUser.getUid())) {
            dismissLoadingDialog();
            return;
        }
        String credential = TwilioManager.getInstance().getCredential();
        if (TextUtils.isEmpty(credential)){
            dismissLoadingDialog();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        String area = mUser.getRegArea();
        String number = mUser.getNumParam();
        String loginType = mUser.getLoginType();
        // Device logins send an empty area, and the same empty string goes into the signature
        // below, so the hash matches the sent values.
        if("device".equals(loginType)){
            area = "";
        }
        params.put("area", area);
        params.put("num", number);
        params.put("invite_code", inviteCode);
        params.put("credit", inviteBonus);
        params.put("type", loginType);
        // MD5 over the five request values in this exact order, with the credit in Java's
        // double-to-string form (0.05 becomes "0.05"), followed by the credential, the app
        // signature hash and the key from CipherUtils. Any change to a sent value or to this order
        // alters the hash.
        params.put("md5", RequestSigner.md5((area + number + inviteCode + inviteBonus + loginType + credential + CallUtils.getAppSignatureHashFor(this) + CipherUtils.getCipherKeyFromJNI()).getBytes()));

        // Results are handed to the handler instead of touching views here, so all UI work runs on
        // the handler's looper thread.
        ApiRequests.postSettings(params, new ApiCallback(new ResultCallback() {
            @Override
            public void onFault(String errorMsg, Throwable e) {
                if (EnterInviteCodeActivity.debug) {
                    if (errorMsg != null) {
                        Logger2.logDebug(TAG, "onFailure-responseBody :" + errorMsg);
                    }
                    Logger2.logDebug(TAG, "onFailure-throwable :" + e);
                }

                // isDestroyed exists only from API 17, the first level above JELLY_BEAN, so older
                // devices fall back to isFinishing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    if (!isDestroyed()) {
                        handler.sendEmptyMessage(102);
                        logInviteBonus(inviteBonus, inviteCode);
                    }
                } else {
                    if (!isFinishing()) {
                        handler.sendEmptyMessage(102);
                        logInviteBonus(inviteBonus, inviteCode);
                    }
                }
            }

            @Override
            public void onSuccess(String result) {
                if (EnterInviteCodeActivity.debug) {
                    if (result != null) {
                        Logger2.logDebug(TAG, "onSuccess-responseBody :" + new String(result));
                    }
                }
                try {
                    JSONObject json = new JSONObject(new String(result));
                    // A missing or non-boolean result field counts as failure.
                    boolean succ = json.optBoolean("result", false);
                    if (succ) {
                        // The credit refresh event is posted on success even when the activity is
                        // already gone.
                        InvokeGetCreditAndTodayEarnEvent event = new InvokeGetCreditAndTodayEarnEvent();
                        EventBus.getDefault().post(event);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            if (isDestroyed()) return;
                        } else {
                            if (isFinishing()) return;
                        }
                        Bundle param = new Bundle();
                        param.putDouble("dollar", inviteBonus);
                        param.putString("invite_code", inviteCode);
                        Message msg = handler.obtainMessage();
                        msg.what = 100;
                        msg.obj = new String(result);
                        // The raw body is parsed again in parseInviteResponse on the handler
                        // thread, where a successful result only closes the loading dialog.
                        handler.sendMessage(msg);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 103;
                        // optString yields an empty string when message is absent; that matches no
                        // digit, so the handler shows the generic type 6 dialog.
                        msg.obj = json.optString("message");
                        handler.sendMessage(msg);
                        logInviteBonus(inviteBonus, inviteCode);
                    }
                } catch (Exception e) {
                    // Malformed JSON, or a null result that makes the String copy throw, is
                    // reported as the generic failure.
                    handler.sendEmptyMessage(102);
                    logInviteBonus(inviteBonus, inviteCode);
                }
            }
        }));
    }

    private void logInviteBonus(double inviteBonus, String inviteCode){
        Bundle bundle = new Bundle();
        bundle.putDouble("dollar", inviteBonus);
        bundle.putString("invite_code", inviteCode);
    }

    private void setupViews() {
        inviteCodeInput = findViewById(R.id.enter_invite_code_view);
        inviteCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s != null) {
                    // Removes every whitespace character, including inner ones, so "AB 12 CD"
                    // becomes "AB12CD" and is length-checked as 6.
                    inviteCode = s.toString().replaceAll("\\s*", "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        sendButton = findViewById(R.id.send_invite_code);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new loading dialog and assigns it over the previous
                // reference.
                loadingDialog = DialogUtils.createLoadingDialog(EnterInviteCodeActivity.this, getString(R.string.dialog_loading));
                loadingDialog.show();
                verifyInviteCode();
            }
        });

        final TextView hintText = findViewById(R.id.enter_invite_code_hint_text);
        // The hint reads inviteBonus, so onCreate must read the intent extra before calling
        // setupViews.
        String amount = CallUtils.formatCentsPrecise(this, Double.valueOf(inviteBonus), false);
        hintText.setText(getString(R.string.enter_invite_code_tip, amount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_invite_code_layout);
        setupToolbar();

        if (getIntent() != null) {
            // Falls back to 0.05 when the caller passes no bonus extra.
            inviteBonus = getIntent().getDoubleExtra("invite_friend_bonus", 0.05);
        }
        client = RequestSigner.getInstance();
        client.setTimeout(7000);


        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Clears pending messages so that queued results are not handled after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Closes whichever dialog loadingDialog holds; any exception thrown by dismiss is swallowed.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Second pass over a reply already known to be successful. A true result only closes the
     * dialog, anything else is rerouted to the 103 message path, and unparsable text goes to 102.
     */
    public void parseInviteResponse(String result) {
        if (debug) {
            Log.d(TAG, "parseInviteFriendsJson() json: " + result);
        }

        try {
            JSONObject object = new JSONObject(result);
            boolean succ = object.optBoolean("result", false);
            String msg = object.optString("message");

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                if (isDestroyed()) return;
            } else {
                if (isFinishing()) return;
            }

            if (succ) {
                handler.sendEmptyMessage(101);
            } else {
                Message message = handler.obtainMessage();
                message.what = 103;
                message.obj = msg;
                handler.sendMessage(message);
            }

        } catch (JSONException je) {
            je.printStackTrace();
            handler.sendEmptyMessage(102);
        }

    }
}
