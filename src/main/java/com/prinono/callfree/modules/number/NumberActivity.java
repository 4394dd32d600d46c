/*
 * Hosts the number-picking screen: the NumPickFrag in the layout gets a listener, and when it
 * reports its action done the activity opens the main screen and closes. While the activity is
 * alive, billing is switched on and the activity is registered on the default EventBus. Both are
 * undone in onDestroy, and an OnFinishSelectNumberEvent closes the page from elsewhere. A
 * successful result for request 10009 only records the login mode and new-user flag.
 * finishThisPage later forwards them to MainActivity through enterMainActivity. Pressing back
 * never pops normally; it always restarts MainActivity and finishes.
 */
package com.prinono.callfree.modules.number;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.billing.BillingManager;
import com.prinono.callfree.modules.event.OnFinishSelectNumberEvent;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.number.fragment.NumPickFrag;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util.AnalyticsTracker;
import app.util.DeviceUtil;

public class NumberActivity extends BaseActivity {

    private static final String TAG = "NumberActivity";
    private static final boolean DBG = false;

    public static final String ACTION_TAG = "number";
    /**
     * Kept so a second request while it is showing returns early instead of stacking dialogs, and
     * so onDestroy can dismiss it.
     */
    private Dialog mDiffDeviceIdHintDialog;
    private static final int MSG_GET_CREDIT = 0x1;
    /**
     * Looked up by id in onCreate; the cast requires the fragment in num_content to be a
     * NumPickFrag.
     */
    private NumPickFrag picker;

    private MyHandler mHandler;


    /**
     * Holds the "action_from" extra, which is null when the launching intent lacks it; the
     * listener opens the main screen only when it is non-null.
     */
    private String mFromTAG = "";
    private boolean choseFreeNum = false;

    /**
     * Both branches run the same test, so whether an intent exists makes no difference: the result
     * is true only when getTextFunInfo returns null and isAlwaysEnabled returns true, otherwise
     * false.
     */
    private boolean checkUserInfo() {
        if (getIntent() != null) {
            if (TextFunUtils.getTextFunInfo() == null) {
                return CallUtils.isAlwaysEnabled(NumberActivity.this);
            }
        } else {
            if (TextFunUtils.getTextFunInfo() == null) {
                return CallUtils.isAlwaysEnabled(NumberActivity.this);
            }
        }
        return false;
    }

    /**
     * goTarget is a no-op here; only onActionDone changes navigation.
     */
    private NumberFragment.FragmentListener mListener = new NumberFragment.FragmentListener() {
        @Override
        public void goTarget(int target, Bundle extras) {
        }

        @Override
        public void onActionDone() {
            if (mFromTAG != null) {
                TextFunUtils.openMainActivity(NumberActivity.this);
                finish();
            }
        }
    };

    /**
     * -1 means no successful sign-in result has been received yet; onActivityResult overwrites
     * both fields.
     */
    private int mLoginMode = -1;
    private boolean mIsNew = false;

    /**
     * Opens MainActivity with the recorded login result only when one was stored; the page
     * finishes in either case.
     */
    public void finishThisPage() {
        if (mLoginMode != -1) {
            enterMainActivity(mLoginMode, mIsNew);
        }
        finish();
    }

    /**
     * Builds the MainActivity intent with signInResult=true and login_success set to "newUser" or
     * "oldUser". It also sets the app-wide SMS flag to match, resets two preferences and then
     * starts the activity.
     */
    private void enterMainActivity(int mode, boolean newUser) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("signInResult", true);
        // Only mode 2 is forwarded; for example, the default mode 1 from onActivityResult adds no
        // login_mode extra.
        if (2 == mode) {
            i.putExtra("login_mode", mode);
        }
        if (newUser) {
            i.putExtra("login_success", "newUser");
            CallFreeApplication.getInstance().setSmsEnabled(true);
        } else {
            i.putExtra("login_success", "oldUser");
            CallFreeApplication.getInstance().setSmsEnabled(false);
        }

        if (getIntent() != null && getIntent().getBooleanExtra("action_push_credit", false)) {
            // Copies this intent's action and data into the new intent when the page was opened
            // with action_push_credit=true.
            i.fillIn(getIntent(), Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
        }
        SharedPreferences.Editor editor = SettingsStore.getInstance().getEditor();
        editor.putBoolean("pref_show_recommend_dialog", false);
        editor.putInt("pref_send_sms_success_count", 0);
        // commit writes synchronously, so both preference values are stored before startActivity
        // runs.
        editor.commit();
        startActivity(i);

    }

    private static final double CREDIT_INSUFFICIENT = 1;
    private static final int MSG_GET_USER_INFO = 0x2;

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed
     * activity reachable.
     */
    private static class MyHandler extends Handler {
        WeakReference<NumberActivity> mActivityReference;

        MyHandler(NumberActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final NumberActivity activity = mActivityReference.get();
            switch (msg.what) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the mode defaults to 1 and the new-user flag to false when absent; data is
        // dereferenced without a null check.
        if (requestCode == 10009) {
            if (resultCode == RESULT_OK) {
                int mode = data.getIntExtra("mode", 1);
                boolean isNewUser = data.getBooleanExtra("create", false);
                mLoginMode = mode;
                mIsNew = isNewUser;
            } else {
                // On any other result a troubles dialog is offered: the positive button reruns
                // checkUserInfo, and cancelling goes through onBackPressed, which returns to
                // MainActivity.
                CustomDialog dg = DialogUtils.showTroublesDialog(NumberActivity.this, new CustomDialog.ButtonListener() {
                    @Override
                    public void onPositive(CustomDialog dialog) {
                        // get user info again
                        checkUserInfo();
                    }

                    @Override
                    public void onNegative(CustomDialog dialog) {
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed();
                    }
                });
                // showTroublesDialog can hand back null, so the dialog is shown only when one was
                // built.
                if (dg != null) {
                    dg.show();
                }
            }
        }
    }

    private void switchHome() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Overrides the default back behavior: no back-stack pop, always a fresh MainActivity plus
     * finish.
     */
    @Override
    public void onBackPressed() {
        switchHome();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.num_layout);
        // Billing stays enabled for the activity's lifetime; onDestroy turns it off again.
        BillingManager.getInstance().setBillingEnabled(true);
        mHandler = new MyHandler(this);
        // Registration here is paired with unregister in onDestroy; onFinishSelectNumberEvent
        // receives events only in between.
        EventBus.getDefault().register(this);
        mFromTAG = getIntent().getStringExtra("action_from");

        FragmentManager fmMgr = getSupportFragmentManager();
        picker = (NumPickFrag) fmMgr.findFragmentById(R.id.num_content);
        // Must come after setContentView, because the fragment is created from
        // R.layout.num_layout.
        picker.setListener(mListener);

        AnalyticsTracker.logEvent(this, "tf_get_number_activity_in");
        // Logs a general entry event plus one split by the stored login_new_user flag.
        if (SettingsStore.getInstance().getBoolean("login_new_user", false)) {
            AnalyticsTracker.logEvent(this, "tf_new_get_number_activity_in");
        } else {
            AnalyticsTracker.logEvent(this, "tf_old_get_number_activity_in");
        }
        checkUserInfo();

        // The device-id tip appears only when the pref_show_diff_deviceid_dialog preference is
        // true.
        if (SettingsStore.getInstance().getBoolean("pref_show_diff_deviceid_dialog", false)) {
            showDiffDeviceIdOrderTip(getString(R.string.diff_deviceid_tip));
        }
    }

    /**
     * Shows a non-cancelable centered dialog with the given text. Its button sends an email with
     * device info but leaves the dialog open. Only the back key closes it, and that also finishes
     * the activity. Any exception is swallowed, so a failure just means no dialog.
     */
    private void showDiffDeviceIdOrderTip(final String msg) {
        try {
            if (mDiffDeviceIdHintDialog != null && mDiffDeviceIdHintDialog.isShowing()) {
                return;
            }

            View view = LayoutInflater.from(this).inflate(R.layout.get_credit_daily_check_in_dialog, null);
            TextView ok = (TextView) view.findViewById(R.id.get_credits_dialog_content_yes);
            TextView contentTV = (TextView) view.findViewById(R.id.dialog_content);

            contentTV.setText(msg);
            mDiffDeviceIdHintDialog = CallUtils.showCenteredDialog(this, view);

            // Non-cancelable means touching outside does nothing; the key listener below is the
            // only way out.
            mDiffDeviceIdHintDialog.setCancelable(false);

            ok.setText(R.string.about_activity_email_us);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreLauncher.sendEmail(NumberActivity.this, DeviceUtil.getDeviceInfo(NumberActivity.this));
                }
            });
            mDiffDeviceIdHintDialog.show();
            mDiffDeviceIdHintDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_DOWN keeps the matching key-up from triggering a
                    // second dismiss and finish.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        mDiffDeviceIdHintDialog.dismiss();
                        finish();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Cleanup runs after super.onDestroy; each step is inside one try, so an exception skips the
     * remaining steps silently.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            BillingManager.getInstance().setBillingEnabled(false);
            EventBus.getDefault().unregister(this);
            if (mDiffDeviceIdHintDialog != null) {
                mDiffDeviceIdHintDialog.dismiss();
            }
            if (picker != null) {
                // Lets the picker persist a failed order before the activity goes away.
                picker.saveFailedOrderIfNecessary();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Delivered on the main thread, so finish is called from the UI thread whatever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishSelectNumberEvent(final OnFinishSelectNumberEvent event) {
        finish();
    }

}
