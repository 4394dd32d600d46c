package com.prinono.callfree;

import android.app.Activity;
import android.content.Intent;

import backend.BackendServer;

import com.common.firebase.database.CommonUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.prinono.callfree.dao.data.AccountKitInfo;
import com.prinono.callfree.modules.login.DeviceIdProvider;
import com.prinono.callfree.modules.login.LoginVerifyCodeActivity;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;

import lib.net.retrofit.config.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The backend stand-in on loopback, users signed in as the app's sign-in leaves them, and a few drivers. */
public final class TestApp {

    private static BackendServer backend;

    private TestApp() {
    }

    /** The backend stand-in (one per test JVM), with the app pointed at it. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start();
        }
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
        boolean create = backend.user(area + number) == null;
        BackendServer.User user = backend.account(area + number, area, number);
        String[] deviceId = new String[1];
        new DeviceIdProvider().requestDeviceId(id -> deviceId[0] = id);
        idleUntil(() -> deviceId[0] != null);
        user.deviceId = deviceId[0];
        user.pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        user.loginTime = System.currentTimeMillis() / 1000L;
        boolean live = !user.number.isEmpty() && user.dateExpired > user.loginTime;

        SettingsStore store = SettingsStore.getInstance();
        long now = System.currentTimeMillis();
        store.putInt(LoginVerifyCodeActivity.FBS_COUNT_PREFIX + area + number, 1);
        store.putString(LoginVerifyCodeActivity.FBS_DAY_PREFIX + area + number, CallUtils.formatTime(now, "yyyyMMdd"));
        store.putLong(LoginVerifyCodeActivity.FBS_TIME_PREFIX + area + number, now);
        store.putBoolean("pref_messages_premium", false);
        store.putBoolean("login_new_user", create);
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
        CommonUser.getCurrentUser().resetCommonUser();
        if (!live) {
            CommonUser.getCurrentUser().setTFPhoneNum("");
        }
        CommonUser.getCurrentUser().setInviteCode(user.inviteCode);
        return user;
    }

    /** Runs the main looper (50 ms of its clock a step, at most about 10 s) until done is true. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    /** The next activity started of class cls (the ones started before it are passed over), or null. */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Opens the activity an intent names, created, resumed and visible. */
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }
}
