/*
 * Test helpers that set up, drive and inspect the app under Robolectric for the push and
 * background tests. `fresh()` wipes the state kept between tests, and `holder()` reinstalls, signs
 * in a new account and buys the monthly plan, waiting until the subscription check finishes. Tests
 * then deliver pushes with `push()`, fire alarms found by `alarm()`, and read what the app did.
 * Started activities and services are a queue that `next()` and `startedService()` consume. The
 * backend request list is read by index: take `served()` before an action, then pass it to
 * `served(from, path)`.
 */
package com.prinono.callfree.push;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import app.config.RemoteConfigManager;

import com.bumptech.glide.Glide;
import com.common.firebase.database.CommonUser;
import com.common.firebase.fcm.MyFirebaseMessagingService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.billing.SubscriptionChecker;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.version.VersionChecker;
import com.prinono.callfree.util.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the push and background tests share: a number holder, pushes as FCM delivers them, alarms. */
final class Background {
    private Background() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * This phone as after a new install (TestApp.reinstall: a Play account that owns nothing yet),
     * a new account signed in, holding a number bought through the app (TestApp.buyPlan: the 212
     * area's first number for sale) until about expiry (s): the monthly plan, dated so much earlier
     * on Play that it ends then.
     */
    static BackendServer.User holder(long expiry) throws Exception {
        signInNewAccount();
        // Seconds left until expiry. The plan is dated back by 30 days minus this, so it ends at
        // about expiry. For expiry = now + 3 days + 7200: remaining = 266400, and the offset is
        // 2592000 − 266400 = 2325600 s, about 26 days 22 h.
        long remaining = expiry - System.currentTimeMillis() / 1000;
        return bought(TestApp.buyPlan("212", true, 30 * 86400L - remaining));
    }

    static BackendServer.User holder() throws Exception {
        // A 30-day expiry makes the offset in `holder(long)` zero, so the plan is bought just now.
        return holder(System.currentTimeMillis() / 1000 + 30 * 86400);
    }

    /**
     * The buyer as the main screen the purchase goes back to leaves it: that screen (passed over
     * here) runs the app's subscription check, which brings the plan's provider and balance.
     */
    private static BackendServer.User bought(BackendServer.User user) {
        // Empties the started-activity queue so that activities started during the purchase are
        // not returned by a later `next()`.
        clearStarted();
        final boolean[] done = {false};
        new SubscriptionChecker().checkSubscription(new SubscriptionChecker.SubscriptionCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(boolean expired) {
                done[0] = true;
            }
        });
        // Success and failure both end the wait. If neither callback runs, `waitFor` fails the
        // test after 10 s.
        waitFor(() -> done[0]);
        return user;
    }

    /**
     * After a new install of the app (an install that bought a plan would otherwise bind the next
     * number to that plan's subscription), signs in an account the backend does not know yet (212
     * 555-0100, -0101, ...).
     */
    private static void signInNewAccount() throws Exception {
        TestApp.reinstall();
        int n = 100;
        // Tries 2125550100, 2125550101 and so on until the backend has no user with that number,
        // so each call signs in an account the backend has not seen.
        while (backend().user("2125550" + n) != null) {
            n++;
        }
        TestApp.signIn("212", "5550" + n);
    }

    /** A fresh install: prefs, user, Glide, Remote Config and the dialog outlive each test's app here. */
    static void fresh() {
        SettingsStore store = SettingsStore.getInstance();
        // Each editor is cleared with `commit()`, which writes at once, so the next test's reads
        // see empty prefs.
        store.getEditor().clear().commit();
        store.openDataPrefs().edit().clear().commit();
        store.getSettingPrefs().edit().clear().commit();
        store.getDefaultPrefs().edit().clear().commit();
        CommonUser.clearCommonUser();
        VersionChecker.dismissEmergencyDialog();
        // Nulling these static singletons makes the next `getInstance` call build them again,
        // instead of reusing objects bound to an earlier test's Application.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(RemoteConfigManager.class, "instance", null);
    }

    /** The Remote Config values the (stand-in) server holds now, fetched as the app fetches them. */
    static void remoteConfig(String... keyValues) {
        SharedPreferences.Editor remote = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences(FirebaseRemoteConfig.REMOTE_PREFS, Context.MODE_PRIVATE).edit().clear();
        // Takes arguments in key/value pairs. A trailing key without a value is ignored by the `i
        // + 1 < length` bound.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            remote.putString(keyValues[i], keyValues[i + 1]);
        }
        remote.commit();
        RemoteConfigManager.getInstance().fetchConfig2();
        // Runs the work the fetch posted to the main looper, so the values are applied when this
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for a visible `TextView` whose text contains `text` as a substring.
     */
    static boolean shows(View root, String text) {
        // A view that is GONE or INVISIBLE hides its whole subtree: its children are never
        // searched.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The next service the app started of cls (others before it are skipped), or null. */
    static Intent startedService(Class<?> cls) {
        Intent service;
        do {
            // Each call takes the intent off the queue. Skipped intents of other classes are lost,
            // and null means the queue is empty.
            service = Shadows.shadowOf(app()).getNextStartedService();
        } while (service != null && (service.getComponent() == null
                || !cls.getName().equals(service.getComponent().getClassName())));
        return service;
    }

    /** The app opened from the launcher: InitialActivity, then the screen it opens. */
    static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // `setup()` runs create, start and resume, during which `InitialActivity` starts the next
        // screen. If it starts nothing, `next()` returns null and `open` throws a
        // NullPointerException.
        Robolectric.buildActivity(InitialActivity.class, launcher).setup();
        return open(next());
    }

    static Activity open(Intent intent) {
        try {
            // The activity class comes from the intent's component name. A class that is not an
            // Activity makes `asSubclass` throw ClassCastException.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so callers need no throws clause, while the test still
            // fails.
            throw new AssertionError(e);
        }
    }

    /** The next activity the app started, or null. */
    static Intent next() {
        // Idles first, so activities started by tasks posted to the main looper are in the queue
        // before it is read.
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(app()).getNextStartedActivity();
    }

    static void clearStarted() {
        Shadows.shadowOf(app()).clearNextStartedActivities();
    }


    static BackendServer backend() {
        try {
            return TestApp.backend();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int served() {
        // The index of the next request. Pass it as `from` to `served(int, String)` to look only
        // at requests made after this point.
        return backend().served.size();
    }

    /** Whether the app asked the backend for path since request number from. */
    static boolean served(int from, String path) {
        List<BackendServer.Request> served = backend().served;
        // Holds the list's monitor while the sub-list is streamed. The path check is a suffix
        // match, so "get_miss_call.php" matches a request for that file under any directory.
        synchronized (served) {
            return served.subList(from, served.size()).stream().anyMatch(r -> r.path.endsWith(path));
        }
    }

    /** Delivers a push as FCM does (an intent on the service) and waits until it is handled. */
    static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Same pairing as `remoteConfig`: an odd last key is dropped, and a repeated key keeps its
        // last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        push(data);
    }

    static void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Every value goes in as a String extra.
        data.forEach(intent::putExtra);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, intent)
                .create().startCommand(0, 1).get();
        // Relies on the service calling `stopSelf` once it has handled the push. A service that
        // never stops makes this time out.
        waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The main looper is idled before each check, so even a condition that is already true
            // runs pending main-thread tasks once. `waitFor(() -> true)` therefore just idles
            // once.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so the condition always gets one
            // last try.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeps between checks so that background threads, such as backend responses, can
                // make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers a bare package in the shadow package manager, so the app's installed-package
        // checks see it as installed.
        Shadows.shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The alarm set for action, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Returns the first scheduled alarm whose PendingIntent holds an intent with this action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // Idles so the receiver the PendingIntent reaches runs before the caller checks its
        // effects.
        ShadowLooper.idleMainLooper();
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with this id is posted, for example after it was cancelled.
        return Shadows.shadowOf(manager).getNotification(id);
    }

    static String text(Notification notification) {
        // `String.valueOf` makes a missing text read as "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
