/*
 * Robolectric tests that sign in by phone through the real screens, from the launcher to the main
 * screen, against TestApp's in-process backend and a PhoneAuthProvider that records the last code
 * it sent to each number. openNumberScreen must run first, because it fills the activity and
 * result-intent fields that enterNumber, submitCode and assertSignedIn read. assertSignedIn hands
 * each screen's result back to its caller with receiveResult, from the code screen down to
 * WelcomeActivity. The tests cover a Firebase code, a backend code chosen by remote config, an
 * account with a plan, and the rules for numbers, wrong codes and the daily code limit.
 */
package com.prinono.callfree.modules.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.common.firebase.database.CommonUser;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.calling.CallingActivity;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import app.config.RemoteConfigManager;
import backend.AccountApi;
import backend.BackendServer;
import backend.NumberApi;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Sign-in by phone from the start, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The screens along the sign-in chain, kept so that the later helpers can act on them and pass
     * results between them.
     */
    private Activity welcome;
    private Activity splash;
    private Activity input;
    /**
     * The for-result intents that each screen started; receiveResult needs the same intent so that
     * its request code matches the one the caller used.
     */
    private IntentForResult toSplash;
    private IntentForResult toInput;
    private IntentForResult toVerify;

    /** Launcher -> WelcomeActivity -> "Sign in with phone number" -> SplashActivity -> the number screen. */
    private void openNumberScreen() throws Exception {
        TestApp.backend();
        // A launcher intent makes InitialActivity act as at a cold start; with no account saved,
        // it starts WelcomeActivity, which nextStarted picks up.
        Robolectric.buildActivity(InitialActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        welcome = TestApp.open(TestApp.nextStarted(WelcomeActivity.class));
        welcome.findViewById(R.id.welcome_sign_in).performClick();
        // The sign-in button starts SplashActivity for a result, and that result later finishes
        // WelcomeActivity.
        toSplash = Shadows.shadowOf(welcome).getNextStartedActivityForResult();
        splash = TestApp.open(toSplash.intent);
        // SplashActivity starts the number screen for a result as soon as it opens, so nothing
        // needs to be tapped here.
        toInput = Shadows.shadowOf(splash).getNextStartedActivityForResult();
        input = TestApp.open(toInput.intent);
    }

    /** Types the number and continues: the code screen, or null when the number screen refuses. */
    private Activity enterNumber(String number) throws Exception {
        ((TextView) input.findViewById(R.id.num_et)).setText(number);
        // Continue either starts the code screen, starts nothing, or starts some other screen;
        // only the first case counts as accepted.
        input.findViewById(R.id.tv_continue).performClick();
        toVerify = Shadows.shadowOf(input).getNextStartedActivityForResult();
        if (toVerify == null || !toVerify.intent.getComponent().getClassName().equals(LoginVerifyCodeActivity.class.getName())) {
            return null;
        }
        Activity verify = TestApp.open(toVerify.intent);
        // Idling runs the code screen's posted work, such as sending the code, before the caller
        // reads the code that was sent.
        ShadowLooper.idleMainLooper();
        return verify;
    }

    /**
     * Returns once the code screen finishes, which it does only when the code is accepted.
     */
    private static void submitCode(Activity verify, String code) throws Exception {
        ((TextView) verify.findViewById(R.id.num_et)).setText(code);
        verify.findViewById(R.id.tv_login).performClick();
        TestApp.idleUntil(verify::isFinishing);
    }

    /** The main screen opens; the results go back (as each screen comes to the front) through the number screen to SplashActivity, and its to Welcome. */
    private void assertSignedIn(BackendServer backend, Activity verify, String area, String number) throws Exception {
        // A successful check starts MainActivity with the login_success extra that is checked
        // below.
        Intent main = TestApp.nextStarted(MainActivity.class);
        assertNotNull("the code screen opens the main screen", main);
        assertEquals("phone_login_success_tomain", main.getStringExtra("login_success"));
        // The results go back in launch order, from the code screen to the number screen, then to
        // SplashActivity, then to Welcome; each step needs the result of the screen that the
        // previous step finished.
        Shadows.shadowOf(input).receiveResult(toVerify.intent,
                Shadows.shadowOf(verify).getResultCode(), Shadows.shadowOf(verify).getResultIntent());
        assertTrue(input.isFinishing());
        Shadows.shadowOf(splash).receiveResult(toInput.intent, Shadows.shadowOf(input).getResultCode(), Shadows.shadowOf(input).getResultIntent());
        // SplashActivity finishes only after its login_acct.php round trip, so the test waits here
        // instead of checking at once.
        assertTrue("SplashActivity signs in with login_acct.php", TestApp.idleUntil(splash::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(splash).getResultCode());
        Shadows.shadowOf(welcome).receiveResult(toSplash.intent, Shadows.shadowOf(splash).getResultCode(), Shadows.shadowOf(splash).getResultIntent());
        assertTrue(welcome.isFinishing());

        // The backend keys users by area code plus number, for example "1" + "2025550140" gives
        // "12025550140".
        BackendServer.User user = backend.user(area + number);
        assertNotNull("login.php made the account", user);
        // login_acct.php carries the number without its area code in the "num" parameter.
        assertTrue(backend.served.stream().anyMatch(r -> r.path.endsWith("/login_acct.php") && number.equals(r.param("num"))));
        assertTrue(SettingsStore.getInstance().getBoolean("pref_user_is_login", false));
        // Clearing the cached user makes getCurrentUser load the saved account, which shows the
        // sign-in was stored.
        CommonUser.clearCommonUser(); // as after a restart: the saved account
        assertEquals(area + number, CommonUser.getCurrentUser().getUid());
        assertEquals(user.inviteCode, CommonUser.getCurrentUser().getInviteCode());
        MainActivity home = TestApp.open(main);
        assertFalse(home.isFinishing());
        // The next start goes straight to the main screen.
        Robolectric.buildActivity(InitialActivity.class).setup();
        assertNotNull(TestApp.nextStarted(MainActivity.class));
    }

    @Test
    public void signInWithFirebaseCode() throws Exception {
        BackendServer backend = TestApp.backend();
        openNumberScreen();
        Activity verify = enterNumber("2025550140");
        // The recorded code is keyed by the full number, "+" plus the area code plus the number.
        String code = PhoneAuthProvider.getLastCodeSentTo("+12025550140");
        assertNotNull("the code screen sends the code at once", code);
        // The code signs in the number it was sent to, not another typed over it.
        ((TextView) verify.findViewById(R.id.tv_user_num)).setText("2025550149");
        ((TextView) verify.findViewById(R.id.num_et)).setText(code);
        // The code was sent to ...140 while the field now shows ...149, so the tap fails with the
        // server-error toast and no account is made for ...149.
        verify.findViewById(R.id.tv_login).performClick();
        assertEquals(verify.getString(R.string.login_server_error_message), toast());
        assertNull(backend.user("12025550149"));
        ((TextView) verify.findViewById(R.id.tv_user_num)).setText("2025550140");
        submitCode(verify, code);
        assertSignedIn(backend, verify, "1", "2025550140");
    }

    /**
     * An account that holds a number (bought through the app on another phone) signs in on a
     * fresh install: the main screen loads its number, expiry and voice token at once, a call
     * goes out and a pushed credit can be claimed.
     */
    @Test
    public void anAccountWithAPlanIsLoadedAtSignIn() throws Exception {
        // The plan is bought on the backend first; reinstall then wipes the app's local state, so
        // the account is known only to the server.
        BackendServer backend = TestApp.backend();
        TestApp.signIn("1", "2025550144");
        BackendServer.User user = TestApp.buyPlan("212");
        TestApp.reinstall();
        // Requests made before the fresh sign-in are ignored by the getPackageLeft check below.
        int before = backend.served.size();
        openNumberScreen();
        Activity verify = enterNumber("2025550144");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        submitCode(verify, PhoneAuthProvider.getLastCodeSentTo("+12025550144"));
        MainActivity main = TestApp.open(TestApp.nextStarted(MainActivity.class));
        // Call permissions are granted so that the dial button can start CallingActivity.
        Shadows.shadowOf(main.getApplication()).grantPermissions(ContactPermissions.CALL_PERMISSIONS);

        TextView signal = main.findViewById(R.id.dia_signal_text);
        assertTrue("the dial pad's signal", TestApp.idleUntil(() -> main.getString(R.string.signal_free).contentEquals(signal.getText())));
        assertTrue(backend.served.subList(before, backend.served.size()).stream().anyMatch(r -> r.path.endsWith("/getPackageLeft.php")));
        main.findViewById(R.id.btn_tab_profile).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The header writes a US number as "+1(area)rest".
        assertEquals("+1(212)5550100", ((TextView) main.findViewById(R.id.profile_username)).getText().toString());
        // dateExpired is in seconds, so it is multiplied by 1000 to give the milliseconds that
        // Date expects.
        assertEquals("valid until " + new SimpleDateFormat("yyyy.MM.dd").format(new Date(user.dateExpired * 1000)),
                ((TextView) main.findViewById(R.id.profile_stamp)).getText().toString());

        // The event with 0 and a number, followed by idling, puts that number on the dial pad so
        // the next tap places a call.
        EventBus.getDefault().post(new ShowTargetFragEvent(0, "4155550123"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        main.findViewById(R.id.dialpad_floating_action_button).performClick();
        assertNotNull("the first call tap", TestApp.nextStarted(CallingActivity.class));

        TestApp.claimCredit(NumberApi.offerCredit(backend, user.uid, "push_coins", 0.5));
        // The credit line shows the dollar balance times 100, so 0.5 is shown as text starting
        // with "50".
        assertTrue(TestApp.idleUntil(() -> ((TextView) main.findViewById(R.id.credit_value)).getText().toString().startsWith("50")));
        assertEquals(0.5, user.credit, 1e-9);
    }


    /**
     * Idles first so that a toast posted by the tap is shown; String.valueOf gives "null" when no
     * toast appeared.
     */
    private static String toast() {
        ShadowLooper.idleMainLooper();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Waits out the 60 s countdown and taps "resend"; returns the toast. */
    private static String resend(Activity verify) {
        // 61 seconds passes the 60-second countdown, so the resend button is live again.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        verify.findViewById(R.id.tv_resend).performClick();
        return toast();
    }

    /** As if the hours had passed since the number's last code (the app reads the wall clock). */
    private static void hoursPass(String areaNumber, int hours) {
        SettingsStore store = SettingsStore.getInstance();
        // Moves the stored time of the last code back; one hour is 3,600,000 ms, and the long
        // literal keeps hours * 3600_000L from overflowing int.
        long last = store.getLong(LoginVerifyCodeActivity.FBS_TIME_PREFIX + areaNumber, 0L) - hours * 3600_000L;
        store.putLong(LoginVerifyCodeActivity.FBS_TIME_PREFIX + areaNumber, last);
        if (hours >= 24) { // the count is per calendar day: an hour back stays today, whatever the clock says
            // The stored day, in yyyyMMdd form, becomes the shifted date, so the daily count
            // starts again.
            store.putString(LoginVerifyCodeActivity.FBS_DAY_PREFIX + areaNumber, CallUtils.formatTime(last, "yyyyMMdd"));
        }
    }

    /** An empty or malformed number, a wrong code, and five codes a number a day with the last an hour after the fourth. */
    @Test
    public void numberCodeAndDailyLimitRules() throws Exception {
        openNumberScreen();
        // An empty number starts no screen and makes enterNumber return null.
        assertNull("an empty number goes nowhere", enterNumber(""));
        // Five digits are refused with the enter_correct_num toast, and no code screen opens.
        assertNull(enterNumber("12345"));
        assertEquals(input.getString(R.string.enter_correct_num), toast());

        // Opening the code screen sends the first code of the day for this number.
        Activity verify = enterNumber("2025550142");
        String sent = verify.getString(R.string.verification_code_success);
        assertEquals(sent, toast());
        String code = PhoneAuthProvider.getLastCodeSentTo("+12025550142");
        ((TextView) verify.findViewById(R.id.num_et)).setText(code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.tv_login).performClick();
        assertEquals(verify.getString(R.string.verification_code_error), toast());
        assertFalse(verify.isFinishing());
        assertNull(TestApp.nextStarted(MainActivity.class));

        // Codes two, three and four.
        assertEquals(sent, resend(verify));
        assertEquals(sent, resend(verify));
        assertEquals(sent, resend(verify)); // the fourth code: one is left today
        // After the fourth code, a dialog warns that one code is left for the day.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The fifth code within an hour of the fourth is refused with the one-hour hint.
        assertEquals(verify.getString(R.string.reached_limit_hint_one_hour), resend(verify));
        // Once that hour has passed, the fifth code is sent; a sixth is refused for the rest of
        // the day.
        hoursPass("12025550142", 1);
        assertEquals(sent, resend(verify));
        assertEquals(verify.getString(R.string.reached_limit_hint), resend(verify));
        verify.finish();
        // With the code screen finished, the number screen itself refuses the limited number.
        assertNull("the number screen refuses it too", enterNumber("2025550142"));
        assertEquals(input.getString(R.string.reached_limit_hint), toast());
        assertNotNull("another number is not limited", enterNumber("2025550143"));
        // Moving the last code a full day back starts a new count.
        hoursPass("12025550142", 24);
        assertNotNull("a new day starts a new count", enterNumber("2025550142"));
    }

    /** Verification type 1: request_code.php and verify_code.php; a wrong code is refused. */
    @Test
    public void signInWithBackendCode() throws Exception {
        BackendServer backend = TestApp.backend();
        // The value is written into the remote-config preferences; fetch and activateFetched make
        // it active, and loadVerifyConfig reads it as at a start.
        RuntimeEnvironment.getApplication().getSharedPreferences(FirebaseRemoteConfig.REMOTE_PREFS, 0).edit()
                .putString("long_verification_solution_type", "1").commit();
        FirebaseRemoteConfig config = RemoteConfigManager.getInstance().getRemoteConfig();
        config.fetch(0);
        config.activateFetched();
        CallFreeApplication.getInstance().loadVerifyConfig(); // as at the next start
        openNumberScreen();
        Activity verify = enterNumber("2025550141");
        // With type "1", the code is requested from the backend's request_code.php instead of
        // PhoneAuthProvider.
        assertTrue(TestApp.idleUntil(() -> AccountApi.codeSentTo(backend, "1", "2025550141") != null));
        assertNull(PhoneAuthProvider.getLastCodeSentTo("+12025550141"));
        String code = AccountApi.codeSentTo(backend, "1", "2025550141");

        String wrong = code.equals("000000") ? "111111" : "000000";
        ((TextView) verify.findViewById(R.id.num_et)).setText(wrong);
        verify.findViewById(R.id.tv_login).performClick();
        String refused = verify.getString(R.string.verification_code_error);
        // The refusal comes after a backend round trip, so the test waits for the toast instead of
        // reading it once.
        assertTrue(TestApp.idleUntil(() -> refused.contentEquals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(verify.isFinishing());
        // A refused code makes no account.
        assertNull(backend.user("12025550141"));

        submitCode(verify, code);
        assertSignedIn(backend, verify, "1", "2025550141");
    }
}
