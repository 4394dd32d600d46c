/*
 * Shared helpers for the Robolectric tests. There is one loopback backend per JVM, and the app's
 * config is pointed at it. signIn writes the backend account and the device's stored state
 * directly, without walking the sign-in screens. The other drivers buy a plan, wipe the install,
 * or claim a pushed credit by building each screen and service the app starts. Started activities
 * and services are taken off Robolectric's queues in order. idleUntil moves the main looper
 * forward in 50 ms steps until a condition holds.
 */
package com.prinono.callfree;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import backend.BackendServer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestPurchases;
import com.common.firebase.database.CommonUser;
import com.common.firebase.fcm.MyFirebaseMessagingService;
import com.common.firebase.push.CreditDialogActivity;
import com.common.twilio.TwilioManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.modules.billing.SubscribeActivity;
import com.prinono.callfree.modules.login.DeviceIdProvider;
import com.prinono.callfree.modules.login.LoginVerifyCodeActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.service.NotificationService;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.tencent.mmkv.MMKV;
import com.textfun.text.free.call.R;

import lib.net.retrofit.config.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The backend stand-in on loopback, users signed in as the app's sign-in leaves them, and a few drivers. */
public final class TestApp {

    /**
     * Created on first use and kept for the rest of the JVM; it is only touched inside the
     * synchronized backend().
     */
    private static BackendServer backend;

    private TestApp() {
    }

    /** The backend stand-in (one per test JVM), with the app pointed at it. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start();
        }
        // Reassigned on every call, so the app's URL points at this server even when the instance
        // already existed.
        AppConfig.backendUrl = backend.url();
        return backend;
    }

    /**
     * Signs in area + number as the phone sign-in leaves it (LoginVerifyCodeActivity with
     * login.php, then SplashActivity with login_acct.php): the backend account with the device id,
     * push token and login time, and on the device the saved account (type "phone"), the
     * signed-in flag, invite code, message start times, the empty number when the account has no
     * live one, and the day's verify counters.
     */
    public static BackendServer.User signIn(String area, String number) throws Exception {
        BackendServer backend = backend();
        // Checked before account() so that login_new_user records whether this sign-in created the
        // account.
        boolean create = backend.user(area + number) == null;
        BackendServer.User user = backend.account(area + number, area, number);
        // A one-element array lets the callback lambda store the id, and the looper runs for at
        // most 200 steps until the array is filled.
        String[] deviceId = new String[1];
        new DeviceIdProvider().requestDeviceId(id -> deviceId[0] = id);
        idleUntil(() -> deviceId[0] != null);
        user.deviceId = deviceId[0];
        user.pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        // In seconds, the same unit as dateExpired in the check below: an account with an empty
        // number, or one whose expiry is not after the login time, is not live.
        user.loginTime = System.currentTimeMillis() / 1000L;
        boolean live = !user.number.isEmpty() && user.dateExpired > user.loginTime;

        SettingsStore store = SettingsStore.getInstance();
        long now = System.currentTimeMillis();
        // Keys are per area and number; for example, area "1" and number "2025550123" add
        // "12025550123" to each prefix. A count of 1 with today's yyyyMMdd day records one
        // verification today.
        store.putInt(LoginVerifyCodeActivity.FBS_COUNT_PREFIX + area + number, 1);
        store.putString(LoginVerifyCodeActivity.FBS_DAY_PREFIX + area + number, CallUtils.formatTime(now, "yyyyMMdd"));
        store.putLong(LoginVerifyCodeActivity.FBS_TIME_PREFIX + area + number, now);
        store.putBoolean("pref_messages_premium", false);
        store.putBoolean("login_new_user", create);
        // These are set only when empty, so a repeat sign-in keeps the earlier start times for
        // messages and missed calls.
        if (store.getString("pref_receive_sms_time", "").isEmpty()) {
            store.putString("pref_receive_sms_time", String.valueOf(user.loginTime));
        }
        if (store.getString("pref_get_miss_call", "").isEmpty()) {
            store.putString("pref_get_miss_call", String.valueOf(user.loginTime));
        }
        store.putBoolean("pref_first_login", false);
        store.putBoolean("pref_first_login_success_after_failed", true);
        store.putBoolean("pref_user_is_login", true);

        AccountKitInfo info = new AccountKitInfo();
        info.setUid(area + number);
        info.setArea(area);
        info.setAreaNumber(area + number);
        info.setNumber(number);
        info.setType("phone");
        TextFunUtils.saveAccountKitInfo(new Gson().toJson(info));
        // The reset comes after the account info is saved and before the number and invite code
        // are set, so those two values land on the reset user.
        CommonUser.getCurrentUser().resetCommonUser();
        if (!live) {
            CommonUser.getCurrentUser().setTFPhoneNum("");
        }
        CommonUser.getCurrentUser().setInviteCode(user.inviteCode);
        return user;
    }

    /**
     * The signed-in user buys a plan through the app, as from the Profile tab: NumberActivity with
     * the area code typed on its keypad, its first number picked, and SubscribeActivity's yearly
     * plan (4200 minutes and texts) paid in Play's purchase screen (TestPurchases), which
     * subscription.php binds.
     */
    public static BackendServer.User buyPlan(String areaCode) throws Exception {
        return buyPlan(areaCode, false, 0);
    }

    /**
     * The same with the monthly plan (300 minutes and texts) when monthly, and Play's purchase
     * dated secondsAgo earlier, so that the plan ends that much sooner.
     */
    public static BackendServer.User buyPlan(String areaCode, boolean monthly, long secondsAgo) throws Exception {
        // The user is looked up by the signed-in uid, so signIn must have run first.
        BackendServer.User user = backend().user(CommonUser.getCurrentUser().getUid());
        TestPurchases.clearOwnedPurchases(); // the Play account of this phone owns nothing yet
        // The previous pause state is saved and restored at the end, so the caller's setting
        // survives.
        boolean paused = ShadowChoreographer.isPaused();
        ShadowChoreographer.setPaused(true); // the paywall animates without end
        ActivityController<NumberActivity> pick = Robolectric.buildActivity(NumberActivity.class, new Intent()).setup();
        int[] keys = {R.id.number_0, R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5,
                R.id.number_6, R.id.number_7, R.id.number_8, R.id.number_9};
        for (char digit : areaCode.toCharArray()) {
            // digit - '0' maps each character to its key, so '4' gives R.id.number_4; areaCode
            // must therefore hold only digits.
            pick.get().findViewById(keys[digit - '0']).performClick();
        }
        idleUntil(() -> pick.get().findViewById(R.id.number_layout).getVisibility() == View.VISIBLE);
        // Picks the first number; the activity this starts is read from the picker's queue and
        // built as the payment screen.
        pick.get().findViewById(R.id.num_pick).performClick();
        ActivityController<SubscribeActivity> pay = Robolectric.buildActivity(SubscribeActivity.class,
                Shadows.shadowOf(pick.get()).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // Play connects
        if (monthly) {
            // Without this click the yearly plan is bought.
            pay.get().onClickMonthly(null);
        }
        // The size is taken before confirming, so only a subscription.php request made after this
        // point counts.
        int served = backend.served.size();
        pay.get().onClickConfirm(null);
        // The purchase time is moved back by secondsAgo; for example, 3600 gives a purchase one
        // hour old.
        TestPurchases.makePurchase(monthly ? "subscription_textfun_300" : "subscription_textfun_4200",
                BillingClient.ProductType.SUBS, System.currentTimeMillis() - secondsAgo * 1000);
        // The served list is copied before streaming. Success needs three things: the payment
        // screen finishing, a new subscription.php request, and a number bound to the user.
        if (!idleUntil(() -> pay.get().isFinishing() && new ArrayList<>(backend.served).stream().skip(served)
                .anyMatch(r -> r.path.endsWith("/subscription.php")) && !user.number.isEmpty())) {
            throw new AssertionError("no plan bound");
        }
        for (ActivityController<?> c : new ActivityController<?>[]{pay, pick}) {
            // Both screens are paused, stopped and destroyed, payment first, so they do not stay
            // alive into the caller's next steps.
            c.pause().stop().destroy();
        }
        ShadowChoreographer.setPaused(paused);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the last frame, held while paused
        return user;
    }

    /**
     * This phone as after a new install: the app's stored data, the state it keeps in static
     * fields and the voice client gone, and a Play account that owns nothing.
     */
    public static void reinstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An .xml name is a SharedPreferences file and is cleared through the platform; any other
        // file is opened and cleared as an MMKV store of that id.
        for (File dir : new File[]{new File(app.getDataDir(), "shared_prefs"), new File(app.getFilesDir(), "SharedCpp")}) {
            // A missing directory adds nothing.
            for (File f : dir.exists() ? dir.listFiles() : new File[0]) {
                if (f.getName().endsWith(".xml")) {
                    // commit writes synchronously, so each file is cleared before the next step.
                    app.getSharedPreferences(f.getName().replace(".xml", ""), 0).edit().clear().commit();
                } else {
                    MMKV.mmkvWithID(f.getName()).clear().commit();
                }
            }
        }
        new FreshInstall().reset(null);
        // Setting a static field with a null receiver clears TwilioManager's sInstance, so the old
        // install's voice client is dropped.
        FreshInstall.field(TwilioManager.class, "sInstance").set(null, null);
        // Empties the started-activity queue, so later nextStarted calls see only what starts
        // after the reinstall.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // the old install's screens are gone with it
        }
    }

    /**
     * A credit push as FCM hands it over, then what the app makes of it: the main screen it opens
     * shows CreditDialogActivity, whose button closes it, and the NotificationService that starts
     * claims the credit. Returns the dialog.
     */
    public static CreditDialogActivity claimCredit(Map<String, String> push) throws Exception {
        // Each push entry becomes a string extra on the intent that FCM's service receives.
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.forEach(fcm::putExtra);
        MyFirebaseMessagingService fcmService = Robolectric.buildService(MyFirebaseMessagingService.class, fcm)
                .create().startCommand(0, 1).get();
        // Waits until the service stops itself, which marks the push as handled.
        idleUntil(() -> Shadows.shadowOf(fcmService).isStoppedBySelf());
        Intent main;
        // Started MainActivity intents without the "credit" msg_type are passed over; if none has
        // it, nextStarted returns null and the loop condition throws.
        do {
            main = nextStarted(MainActivity.class);
        } while (!"credit".equals(main.getStringExtra("msg_type")));
        // The main screen is built only so that it starts CreditDialogActivity, which is taken off
        // the queue next.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        ActivityController<CreditDialogActivity> dialog = Robolectric.buildActivity(CreditDialogActivity.class,
                nextStarted(CreditDialogActivity.class)).setup();
        dialog.get().findViewById(R.id.get_credits_enjoy).performClick();
        // The dialog is destroyed before the service is looked up, so the activity returned is
        // already torn down.
        dialog.pause().stop().destroy();
        Intent service;
        // Services with no component or of another class are skipped; the loop stops at the first
        // NotificationService, or at an empty queue with a null intent.
        do {
            service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && (service.getComponent() == null
                || !NotificationService.class.getName().equals(service.getComponent().getClassName())));
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        return dialog.get();
    }

    /** Runs the main looper (50 ms of its clock a step, at most about 10 s) until done is true. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 steps of 50 ms, which is 10 s of looper clock; the 5 ms real sleep gives
        // other threads, such as the server's, time to run between steps.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // Checked once more so that a condition met on the last step still counts; false means the
        // wait timed out.
        return done.getAsBoolean();
    }

    /** The next activity started of class cls (the ones started before it are passed over), or null. */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so intents of other classes
        // passed over here are gone for later calls.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Opens the activity an intent names, created, resumed and visible. */
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // Unchecked cast: the caller's T must match the class the intent names, or a
        // ClassCastException is thrown where the result is used.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }
}
