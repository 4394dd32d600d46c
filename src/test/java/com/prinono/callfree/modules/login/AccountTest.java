/*
 * Robolectric tests that drive the account screens by clicking views. They cover choosing the
 * displayed number from the profile tab, binding a verified number to a device-only account, the
 * permission onboarding after sign-in, and the settings screen ending in logout. Each test sets up
 * its state with TestApp and BackendServer helpers, then feeds each activity result back to the
 * screen that asked for it using receiveResult. The main looper is idled after each step so posted
 * work and server replies land before the assertions. startSignedIn, positive and grant are steps
 * shared across the tests.
 */
package com.prinono.callfree.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.common.firebase.database.CommonUser;
import com.google.firebase.auth.PhoneAuthProvider;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.event.RefreshUserInfoEvent;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.main.SplashActivity;
import com.prinono.callfree.modules.overlay.OverlayReminderActivity;
import com.prinono.callfree.modules.overlay.ReturnService;
import com.prinono.callfree.modules.perm.MajorPermissionActivity;
import com.prinono.callfree.modules.profile.ProfileSettingActivity;
import com.prinono.callfree.service.CallManagerService;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.ServerErrorDialogHelper;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import backend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

/** Caller ID and number binding, permission onboarding, profile settings and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A signed-in InitialActivity starts MainActivity. nextStarted returns that intent, and open
     * builds the activity from it, so the caller must have signed in first.
     */
    private static MainActivity startSignedIn() throws Exception {
        Robolectric.buildActivity(InitialActivity.class).setup();
        MainActivity main = TestApp.open(TestApp.nextStarted(MainActivity.class));
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * The idle lets handlers posted by the click run before the caller checks their effects.
     */
    private static void positive(Dialog dialog) {
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Profile tab -> "display number": the caller ID dialog shows the verified and the bought number and sets the call type. */
    @Test
    public void callerIdFromProfile() throws Exception {
        // The account buys its number through the app on another phone, then signs in on this one.
        TestApp.reinstall();
        TestApp.signIn("1", "2025550160");
        BackendServer.User user = TestApp.buyPlan("415");
        // The second sign-in uses the same area and number, so it reaches the backend account that
        // already holds the bought number, on a device that has not loaded it yet.
        TestApp.reinstall();
        TestApp.signIn("1", "2025550160");
        MainActivity main = startSignedIn();
        EventBus.getDefault().post(new RefreshUserInfoEvent()); // getPackageLeft.php brings the number
        // idleUntil reports whether the condition came true, so a number that never arrives fails
        // here rather than later in the dialog checks.
        assertTrue(TestApp.idleUntil(() -> user.number.equals(CommonUser.getCurrentUser().getTFPhoneNum())));
        main.findViewById(R.id.btn_tab_profile).performClick();
        TestApp.idleUntil(() -> main.findViewById(R.id.profile_first_group) != null);
        ListView menu = main.findViewById(R.id.profile_first_group);
        // The dialog is opened twice, choosing the verified number and then the bought one, so
        // both choices are shown to be saved.
        for (String choice : new String[]{"verify", "buy"}) {
            for (int i = 0; i < menu.getCount(); i++) {
                // The caller ID row is found by its adapter id 2 rather than a fixed position, and
                // the same id is passed to performItemClick.
                if (menu.getAdapter().getItemId(i) == 2) {
                    menu.performItemClick(null, i, 2);
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Both numbers appear whichever one is chosen. The verified number carries the area
            // code the test signed in with, "1".
            assertTrue(((TextView) dialog.findViewById(R.id.verify_num)).getText().toString().contains("12025550160"));
            assertTrue(((TextView) dialog.findViewById(R.id.tf_num)).getText().toString().contains(user.number));
            ((RadioButton) dialog.findViewById("verify".equals(choice) ? R.id.choose_verify_num_button : R.id.choose_tf_num_button)).setChecked(true);
            positive(dialog);
            // The loop strings are exactly the values getCallType returns for each choice.
            assertEquals(choice, CallUtils.getCallType(main));
        }
    }

    /** A quick (device) login, then SetCallerIDActivity binds a verified number to it: the phone account takes the device. */
    @Test
    public void quickLoginThenBindNumber() throws Exception {
        BackendServer backend = TestApp.backend();
        // A one-element array lets the callback store the id from inside the lambda; idleUntil
        // waits until that callback has run.
        String[] device = new String[1];
        new DeviceIdProvider().requestDeviceId(id -> device[0] = id);
        TestApp.idleUntil(() -> device[0] != null);
        // SplashActivity receives the device id in place of a phone number, along with the
        // quick_login type.
        Activity quick = Robolectric.buildActivity(SplashActivity.class,
                new Intent().putExtra("type", "quick_login").putExtra("login_automatic_number", device[0])).setup().get();
        assertTrue(TestApp.idleUntil(quick::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(quick).getResultCode());
        // The backend stores the device account under the device id itself.
        assertNotNull(backend.user(device[0]));
        assertFalse("a device account keeps the limits", CommonUser.getCurrentUser().isUnlimitedUser());

        Activity setCallerId = Robolectric.buildActivity(SetCallerIDActivity.class).setup().visible().get();
        // Number login closes SetCallerIDActivity and starts SplashActivity, which starts the
        // number screen for a result.
        setCallerId.findViewById(R.id.number_login_layout).performClick();
        assertTrue(setCallerId.isFinishing());
        Activity splash = TestApp.open(TestApp.nextStarted(SplashActivity.class));
        IntentForResult toInput = Shadows.shadowOf(splash).getNextStartedActivityForResult();
        Activity input = TestApp.open(toInput.intent);
        ((TextView) input.findViewById(R.id.num_et)).setText("2025550161");
        // The number is typed without its area code; the code screen then sends to "+1" plus the
        // number.
        input.findViewById(R.id.tv_continue).performClick();
        IntentForResult toVerify = Shadows.shadowOf(input).getNextStartedActivityForResult();
        Activity verify = TestApp.open(toVerify.intent);
        // The idle lets the code screen send its code, so getLastCodeSentTo has a value on the
        // next line.
        ShadowLooper.idleMainLooper();
        ((TextView) verify.findViewById(R.id.num_et)).setText(PhoneAuthProvider.getLastCodeSentTo("+12025550161"));
        verify.findViewById(R.id.tv_login).performClick();
        assertTrue(TestApp.idleUntil(verify::isFinishing));
        // Results go back one screen at a time, code screen to number screen and then number
        // screen to SplashActivity. Skipping one would leave SplashActivity unfinished.
        Shadows.shadowOf(input).receiveResult(toVerify.intent, Shadows.shadowOf(verify).getResultCode(), Shadows.shadowOf(verify).getResultIntent());
        Shadows.shadowOf(splash).receiveResult(toInput.intent, Shadows.shadowOf(input).getResultCode(), Shadows.shadowOf(input).getResultIntent());
        assertTrue(TestApp.idleUntil(splash::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(splash).getResultCode());

        BackendServer.User phone = backend.user("12025550161");
        // The phone account's record now carries the device id, so the bind moved the device onto
        // it.
        assertEquals(device[0], phone.deviceId);
        // With the cached user dropped, getCurrentUser reloads from saved state, which proves the
        // phone login was stored and not just held in memory.
        CommonUser.clearCommonUser();
        assertEquals("phone", CommonUser.getCurrentUser().getLoginType());
        assertEquals("12025550161", CommonUser.getCurrentUser().getTFVerifyNum());
    }

    /** After sign-in the main screen opens the onboarding: notifications, the major permissions, then overlay settings with the hint. */
    @Test
    public void permissionOnboardingAfterSignIn() throws Exception {
        TestApp.signIn("1", "2025550162");
        Context app = RuntimeEnvironment.getApplication();
        // With notifications turned off, the onboarding opens with the notification notice dialog
        // first.
        Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // This extra is what the code screen passes after a phone login, and it makes MainActivity
        // open MajorPermissionActivity.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("login_success", "phone_login_success_tomain")).setup();
        MajorPermissionActivity onboarding = TestApp.open(TestApp.nextStarted(MajorPermissionActivity.class));
        ShadowLooper.idleMainLooper();

        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.notification_permission_allow).performClick();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(onboarding).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.POST_NOTIFICATIONS"), Arrays.asList(asked.requestedPermissions));
        // grant answers the request the way the system dialog would, and the onboarding then
        // continues.
        grant(onboarding, asked);

        // setup asks for the major permissions. Once they are granted, it starts the overlay hint
        // and then the overlay settings screen.
        onboarding.findViewById(R.id.setup).performClick();
        asked = Shadows.shadowOf(onboarding).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains("android.permission.RECORD_AUDIO"));
        grant(onboarding, asked);
        // Started activities come out in start order: the hint first, then the settings intent.
        // toSettings ends up holding the settings intent, which receives the result later.
        IntentForResult toSettings = Shadows.shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals(OverlayReminderActivity.class.getName(), toSettings.intent.getComponent().getClassName());
        toSettings = Shadows.shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", toSettings.intent.getAction());
        java.util.List<String> services = new java.util.ArrayList<>();
        // Every started service is drained. String.valueOf turns a missing component into "null"
        // instead of throwing.
        for (Intent started; (started = Shadows.shadowOf(onboarding).getNextStartedService()) != null; ) {
            services.add(String.valueOf(started.getComponent()));
        }
        assertTrue("the notification grant starts the call service", services.toString().contains(CallManagerService.class.getName()));
        assertTrue("the return poller runs while settings show", services.toString().contains(ReturnService.class.getName()));
        // The hint is built on its own, since the onboarding's start of it was only recorded;
        // tapping the panel closes it.
        Activity hint = Robolectric.buildActivity(OverlayReminderActivity.class).setup().get();
        hint.findViewById(R.id.rl_panel).performClick();
        assertTrue(hint.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // The onboarding finishes even on RESULT_CANCELED, so it checks canDrawOverlays, set just
        // before, rather than the result code.
        Shadows.shadowOf(onboarding).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(onboarding.isFinishing());
        // All granted: the next sign-in opens no onboarding.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("login_success", "phone_login_success_tomain")).setup();
        // nextStarted returns null when no such activity was started.
        assertEquals(null, TestApp.nextStarted(MajorPermissionActivity.class));
    }

    private static void grant(Activity activity, ShadowActivity.PermissionsRequest asked) {
        // The application shadow is granted first, so permission checks made inside the callback
        // agree with the GRANTED results passed to it. The same request code is sent back so the
        // activity can match the reply to its request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The account screen shows the user and credit, and for a phone account (its quick token is
     * the device id: a limited account) the tip in place of logout.
     */
    @Test
    public void profileSettingsAndLogout() throws Exception {
        TestApp.signIn("1", "2025550163");
        // The credit is written straight under the key the screen reads. The check below only
        // asserts that some value is shown.
        SettingsStore.getInstance().putString("textfun_account_credit", "1.25");
        MainActivity main = startSignedIn();
        ProfileSettingActivity settings = TestApp.open(new Intent(main, ProfileSettingActivity.class));
        ShadowLooper.idleMainLooper();
        // Stripping non-digits makes the check ignore formatting; what remains must be "1" plus
        // the signed-in number.
        assertTrue(((TextView) settings.findViewById(R.id.display_name)).getText().toString().replaceAll("[^0-9]", "").equals("12025550163"));
        // The account bought no number, so the field shows the no_textfun_number text.
        assertEquals(main.getString(R.string.no_textfun_number), ((TextView) settings.findViewById(R.id.text_fun_number)).getText().toString());
        assertFalse(((TextView) settings.findViewById(R.id.credit_value)).getText().toString().isEmpty());
        assertFalse(settings.findViewById(R.id.logout_tv).isShown());
        assertTrue(settings.findViewById(R.id.tv_profile_tip).isShown());

        // The app's server-error dialog (the compose screen's, when the account's details are gone
        // from the device) logs out to the start.
        ServerErrorDialogHelper.showServerErrorDialog(settings);
        // Confirming finishes the settings screen and starts MainActivity with from set to
        // "logout".
        positive(ShadowDialog.getLatestDialog());
        assertTrue(settings.isFinishing());
        Intent toMain = TestApp.nextStarted(MainActivity.class);
        assertEquals("logout", toMain.getStringExtra("from"));
        // MainActivity, given that intent, starts WelcomeActivity with FLAG_ACTIVITY_CLEAR_TASK
        // and clears the saved login flag and uid, as the next checks assert.
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Intent toWelcome = TestApp.nextStarted(WelcomeActivity.class);
        assertNotNull(toWelcome);
        assertTrue((toWelcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(SettingsStore.getInstance().getBoolean("pref_user_is_login", false));
        assertEquals(null, CommonUser.getCurrentUser().getUid());
        // A fresh start through InitialActivity goes to WelcomeActivity, so the logout was saved
        // and not just shown.
        Robolectric.buildActivity(InitialActivity.class).setup();
        assertNotNull("the next start is signed out", TestApp.nextStarted(WelcomeActivity.class));
    }
}
