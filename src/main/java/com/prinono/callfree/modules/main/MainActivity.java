package com.prinono.callfree.modules.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.common.firebase.push.CreditDialogActivity;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.billing.MissCallManager;
import com.prinono.callfree.modules.billing.SubscriptionChecker;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.modules.event.LogoutEvent;
import com.prinono.callfree.modules.event.OnEmergencyPushEvent;
import com.prinono.callfree.modules.event.OnGetSubscriptionInfoEvent;
import com.prinono.callfree.modules.event.OnRefreshUserInfoEvent;
import com.prinono.callfree.modules.event.RefreshUserInfoEvent;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.modules.login.WelcomeActivity;
import com.prinono.callfree.modules.perm.MajorPermissionActivity;
import com.prinono.callfree.modules.version.VersionChecker;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The task's base screen for a signed-in user: hosts the four tabs (MainTabsFragment, whose layout
 * holds the R.id.main_content the tab pages are added to) and routes
 * what its starters ask for: a call (ACTION_CALL + tel: data), the call log, the credit, the dial
 * pad with a number, the conversation list (ACTION_MAIN of type vnd.android-dir/mms-sms), a tab
 * ("target" + "number"), a credit push ("msg_type" = "credit"), the first screen after sign-in
 * ("login_success") and sign-out ("from" = "logout").
 */
public class MainActivity extends BaseActivity {
    public static final String ACTION_CALL_LOG = "com.prinono.callfree.ACTION_CALL_LOG";
    public static final String ACTION_SHOW_CREDIT = "com.prinono.callfree.ACTION_SHOW_CREDIT";
    public static final String ACTION_SHOW_DIAL = "com.prinono.callfree.ACTION_SHOW_DIAL";

    private static final int TAB_DIAL = 0;
    private static final int TAB_MESSAGES = 1;
    private static final int TAB_PROFILE = 3;

    private MainTabsFragment tabsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab pages set their own toolbars, so the window has no action bar.
        setTheme(R.style.CoreMainTheme);
        super.onCreate(savedInstanceState);
        if (handleLogout(getIntent())) {
            return;
        }
        setContentView(R.layout.activity_main);
        Fragment existing = getSupportFragmentManager().findFragmentByTag(MainTabsFragment.PAGE_NAME);
        if (existing instanceof MainTabsFragment) {
            tabsFragment = (MainTabsFragment) existing;
        } else {
            tabsFragment = MainTabsFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_tabs_host, tabsFragment, MainTabsFragment.PAGE_NAME)
                    .commitNow();
        }
        EventBus.getDefault().register(this);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
        TextFunUtils.scheduleDailyAlarm(this);
        VersionChecker.checkOnLaunch(this);
    }

    /**
     * Results of screens the tab pages started through this activity (the dial pad's contact
     * pick) go to the tabs, which hand them to the page showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (tabsFragment != null) {
            tabsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!handleLogout(intent)) {
            handleIntent(intent);
        }
    }

    /**
     * Signs the user out and leaves for the welcome screen, clearing the task. Returns true when
     * the intent asked for it.
     */
    private boolean handleLogout(Intent intent) {
        if (intent == null || !TextUtils.equals("logout", intent.getStringExtra("from"))) {
            return false;
        }
        logout();
        Intent welcome = new Intent(this, WelcomeActivity.class);
        welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(welcome);
        finish();
        return true;
    }

    private void logout() {
        if (SettingsStore.getInstance().getBoolean("pref_user_is_login", false)) {
            TextFunUtils.logout(this);
            SettingsStore.getInstance().putBoolean("pref_user_is_login", false);
            AnalyticsTracker.logEvent(this, "logout_to_welcome");
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_CALL.equals(action)) {
            Uri data = intent.getData();
            String number = data != null ? data.getSchemeSpecificPart() : null;
            if (!TextUtils.isEmpty(number)) {
                tabsFragment.fillNumber(number);
            } else {
                tabsFragment.showFragment(TAB_DIAL);
            }
        } else if (ACTION_CALL_LOG.equals(action)) {
            tabsFragment.showFragment(TAB_DIAL);
        } else if (ACTION_SHOW_CREDIT.equals(action)) {
            tabsFragment.showFragment(TAB_PROFILE);
        } else if (ACTION_SHOW_DIAL.equals(action)) {
            String number = intent.getStringExtra("number");
            if (!TextUtils.isEmpty(number)) {
                tabsFragment.fillNumber(number);
            } else {
                tabsFragment.showFragment(TAB_DIAL);
            }
        } else if (Intent.ACTION_MAIN.equals(action) && "vnd.android-dir/mms-sms".equals(intent.getType())) {
            tabsFragment.showFragment(TAB_MESSAGES);
        } else if (intent.hasExtra("target")) {
            showTarget(intent.getIntExtra("target", -1), intent.getStringExtra("number"));
        }

        if (TextUtils.equals("credit", intent.getStringExtra("msg_type"))) {
            showCreditDialog(intent);
        }
        String loginSuccess = intent.getStringExtra("login_success");
        if (!TextUtils.isEmpty(loginSuccess)) {
            Bundle bundle = new Bundle();
            bundle.putString("login_success", loginSuccess);
            bundle.putInt("login_mode", intent.getIntExtra("login_mode", 0));
            AnalyticsTracker.logEventWithBundle(this, "main_after_login", bundle);
            // The sign-in posted its InvokeGetCreditAndTodayEarnEvent before this screen subscribed.
            refreshUserInfo();
            // The permission onboarding follows a sign-in when something is still missing.
            if (PermissionUtils.isAnyPermissionMissing(this)) {
                startActivity(new Intent(this, MajorPermissionActivity.class));
            }
        }
    }

    /** Tab 0 with a number fills it in on the dial pad; -1 shows nothing new. */
    private void showTarget(int target, String number) {
        if (target < 0) {
            return;
        }
        if (target == TAB_DIAL && !TextUtils.isEmpty(number)) {
            tabsFragment.fillNumber(number);
        } else {
            tabsFragment.showFragment(target);
        }
    }

    /** The credit push comes with its credit as text; the credit screen takes a number. */
    private void showCreditDialog(Intent intent) {
        double credit = 0;
        try {
            credit = Double.parseDouble(intent.getStringExtra("push_credit_credit"));
        } catch (NumberFormatException | NullPointerException e) {
            return;
        }
        Intent dialog = new Intent(this, CreditDialogActivity.class);
        dialog.putExtra("push_credit_title", intent.getStringExtra("push_credit_title"));
        dialog.putExtra("push_credit_content", intent.getStringExtra("push_credit_content"));
        dialog.putExtra("push_credit_credit", credit);
        dialog.putExtra("string_push_auth", intent.getStringExtra("string_push_auth"));
        // The pushed credit is claimed as push coins (NotificationService int_utm 2).
        dialog.putExtra("after_action", 2);
        startActivity(dialog);
    }

    private void refreshUserInfo() {
        if (!SettingsStore.getInstance().getBoolean("pref_user_is_login", false)) {
            return;
        }
        new SubscriptionChecker().checkSubscription(new SubscriptionChecker.SubscriptionCallback() {
            @Override
            public void onSuccess() {
                // The dial pad takes it from here: the voice token and its registration.
                EventBus.getDefault().post(new OnGetSubscriptionInfoEvent());
            }

            @Override
            public void onFailure(boolean expired) {
            }
        });
        // Calls missed while none could ring here (e.g. during a call) are on the server only.
        new MissCallManager().fetchMissCalls(new MissCallManager.MissCallListener() {
            @Override
            public void onSynced() {
            }

            @Override
            public void onFinished(boolean updateTime) {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowTargetFragEvent(ShowTargetFragEvent event) {
        showTarget(event.getTarget(), event.getNumber());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogoutEvent(LogoutEvent event) {
        logout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmergencyPushEvent(OnEmergencyPushEvent event) {
        VersionChecker.showEmergencyContent(this, event.getContent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvokeGetCreditAndTodayEarnEvent(InvokeGetCreditAndTodayEarnEvent event) {
        refreshUserInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshUserInfoEvent(RefreshUserInfoEvent event) {
        refreshUserInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshUserInfoEvent(OnRefreshUserInfoEvent event) {
        refreshUserInfo();
    }

    @Override
    public void onBackPressed() {
        BaseFragment current = tabsFragment != null ? tabsFragment.getCurrentFragment() : null;
        if (current != null && current.shouldKeepAlive()) {
            return;
        }
        // The main screen stays in memory: back sends the task to the background.
        if (!moveTaskToBack(true)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
