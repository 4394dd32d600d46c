/*
 * Serves as the launch entry point. It first turns push-notification extras on the launching
 * intent into a PushData, then routes to the main screen or the welcome screen based on a stored
 * login flag. Push parsing runs before routing, so the two pending-reward flags it may set are
 * known when openMainScreen decides whether to forward the launch action and data. Display-type
 * pushes are posted to pushHandler, which passes them to PushDispatcher on a later pass of the
 * message loop.
 */
package com.prinono.callfree.modules.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.common.firebase.database.CommonUser;
import com.common.firebase.push.PushData;
import com.common.firebase.push.PushDispatcher;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.login.WelcomeActivity;
import com.prinono.callfree.util.AppViewUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.ToastUtils;
import com.textfun.text.free.call.R;
import app.config.RemoteConfigManager;
import app.util.AnalyticsTracker;

import java.lang.reflect.Field;
import java.util.Set;

public class InitialActivity extends BaseActivity {
    /**
     * Set only by an "invite_reward" push and never cleared here. In openMainScreen, this flag
     * plus a logged-in user causes the launch action and data to be forwarded.
     */
    private boolean inviteRewardPending;
    /**
     * Set only by a "credit" push that passes the referrer check. openMainScreen uses it the same
     * way as inviteRewardPending.
     */
    private boolean creditRewardPending;
    /**
     * A message with what 0 carries the dispatch id in arg1 and the PushData in obj. Sending a
     * message rather than calling PushDispatcher directly defers dispatch until the current
     * callback has returned.
     */
    private Handler pushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                int id = msg.arg1;
                PushData pushData = (PushData) msg.obj;
                PushDispatcher.dispatchPush(InitialActivity.this, pushData, id);
            }
        }
    };

    /**
     * Copies known keys into one PushData and ignores unknown ones. A known key whose value is not
     * a String throws ClassCastException. Only the type value decides what happens next.
     */
    private void handlePushIntent() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            PushData pushData = new PushData();
            String type = null;
            Bundle bundle = getIntent().getExtras();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object obj = getIntent().getExtras().get(key);
                if (TextUtils.equals(PushData.KEY_TITLE, key)) {
                    pushData.title = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_CONTENT, key)) {
                    pushData.content = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_ICON_URL, key)) {
                    pushData.iconUrl = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_PACKAGE_NAME, key)) {
                    pushData.packageName = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_VERSION_CODE, key)) {
                    pushData.versionCode = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_URL, key)) {
                    pushData.url = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_IMAGE_URL, key)) {
                    pushData.imageUrl = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_EXTRA, key)) {
                    pushData.extra = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_BUTTON_TEXT, key)) {
                    pushData.buttonText = (String) obj;
                } else if (TextUtils.equals(PushData.KEY_TYPE, key)) {
                    type = (String) obj;
                }

            }

            // Types map to dispatch ids as follows: "upgrade" gives 0, "recommend_app" gives 1,
            // "theme" gives 2 and "emergency" gives 3. Any other type leaves id at -1, so nothing
            // is sent. The two reward types return early and never reach the handler.
            if (!TextUtils.isEmpty(type)) {
                int id = -1;
                switch (type) {
                    case "invite_reward":
                        inviteRewardPending = true;
                        return;
                    case "credit":
                        boolean canMinusCredit = true;
                        // Below API 22 the check is skipped and the credit flag is always set.
                        // From API 22 on, the reflected referrer must equal a fixed package name,
                        // or the flag stays false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            String refer = getReferrerPackage();
                            //if myreferrer is not self
                            if (!TextUtils.equals(refer, "com.textfun.text.free.call")) {
                                canMinusCredit = false;
                            }
                        }
                        if (canMinusCredit) {
                            creditRewardPending = true;
                        }
                        return;
                    case "emergency":
                        id = 3;
                        break;
                    case "upgrade":
                        id = 0;
                        break;
                    case "recommend_app":
                        id = 1;
                        break;
                    case "theme":
                        id = 2;
                        break;
                    default:
                }
                if (id != -1) {
                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = id;
                    message.obj = pushData;
                    pushHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Copies the launch action and data to MainActivity only for a permitted call, a call-log
     * action, or a pending reward with a logged-in user. If getIntent() is null, nothing is
     * started but the activity still finishes.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        Intent startIntent = getIntent();
        if (startIntent != null) {
            String action = startIntent.getAction();
            boolean isMakeCallAction = false;
            boolean isCallLogAction = false;
            if (action != null) {
                isMakeCallAction = action.equals(Intent.ACTION_CALL);
                isCallLogAction = action.equals("com.prinono.callfree.ACTION_CALL_LOG");
                // The toast is only a warning. Without phone permissions the call action is not
                // forwarded, so MainActivity opens without it.
                if (isMakeCallAction && !PermissionUtils.hasPermissions(this, ContactPermissions.PHONE_PERMISSIONS)) {
                    ToastUtils.showToastMessage(getResources().getString(R.string.no_phone_permission));
                }
            }
            // Login here means the current CommonUser has a non-empty uid, which is separate from
            // the stored flag checked in onCreate.
            boolean isUserLogin = !TextUtils.isEmpty(CommonUser.getCurrentUser().getUid());
            if ((isMakeCallAction && PermissionUtils.hasPermissions(this, ContactPermissions.PHONE_PERMISSIONS))
                    || isCallLogAction || (inviteRewardPending && isUserLogin)
                    || (creditRewardPending && isUserLogin)) {
                // The FILL_IN flags let the launch intent's action and data be copied onto the
                // MainActivity intent.
                intent.fillIn(startIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
            }
            if (action != null) {
                if (startIntent.getAction().equals(Intent.ACTION_CALL)) {
                    // A call launch opens MainActivity in a cleared task, dropping any earlier
                    // activities in that task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
            AnalyticsTracker.logEvent(this, "enter_main");
            startActivity(intent);
        }
        finish();
    }

    // Reads the private Activity.mReferrer field via reflection.
    private String getReferrerPackage() {
        // Returned unchanged if reflection throws. In that case, and if the field holds null,
        // TextUtils.equals reports a mismatch, so the credit flag is not set.
        String referRer = "No referrer";
        try {
            Class<?> activityClass = Class.forName("android.app.Activity");
            Field referrer = activityClass.getDeclaredField("mReferrer");
            referrer.setAccessible(true);
            referRer = (String) referrer.get(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return referRer;
    }

    /**
     * Reached when the stored login flag is false. It logs the event, opens WelcomeActivity and
     * finishes.
     */
    private void openWelcomeScreen() {
        AnalyticsTracker.logEvent(this, "no_login_user_start");
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppViewUtils.sendDataUpdateBroadcast(this);
        handlePushIntent();
        // Called only to create the singleton before routing; the result is discarded.
        RemoteConfigManager.getInstance();
        SettingsStore store = SettingsStore.getInstance();
        // Defaults to false, so with no stored value the user goes to the welcome screen.
        boolean isLogin = store.getBoolean("pref_user_is_login", false);
        if (isLogin) {
            openMainScreen();
        } else {
            openWelcomeScreen();
        }
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reruns push parsing only; the routing in onCreate is not repeated.
        handlePushIntent();
    }
}
