/*
 * Sets up, per test, an account with a bought plan on the shared test backend, then lets the test
 * drive the app entirely from its own thread. until() is the engine: each round starts the
 * services the app asked for, runs the main looper and checks a condition, and pump(), next(),
 * type() and start() all rest on it. Every activity and service controller created here is kept,
 * so that close(), called once after the test, can destroy them.
 */
package com.prinono.callfree.modules.calling;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.common.firebase.fcm.MyFirebaseMessagingService;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.external.widget.callfloatingwindow.CallFloatWindow;
import com.prinono.callfree.modules.dial.FragmentDial;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.service.CallManagerService;
import com.prinono.callfree.service.NotificationService;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import backend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The phone the call tests run on: the app from its launcher, the services it starts delivered as
 * the system would (CallManagerService started and bound, NotificationService for notification
 * actions), pushes handed to the app's messaging service, and all of it torn down in close().
 */
final class CallsPhone {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication system = Shadows.shadowOf(app);
    /**
     * The server object shared by all tests in the JVM.
     */
    final BackendServer backend;
    /**
     * The account the constructor signed in and gave a plan; tests read its uid and minutes
     * balance.
     */
    final BackendServer.User user;
    /** The number the plan bought (digits, with the country code). */
    final String own;
    /**
     * Created by deliver() on the first start of CallManagerService and reused for every later
     * one; null until then.
     */
    ServiceController<CallManagerService> calls;
    /**
     * Every activity opened through open(), in order, so close() can destroy them newest first.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * NotificationService and messaging-service instances, one per start, destroyed in close().
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** Accounts signed in so far in this JVM (the server outlives a test): each phone signs in a new one. */
    private static int accounts;

    /** A newly signed-in user who bought the yearly plan (a 202 number, 4200 minutes) in the app; provider serves its calls. */
    CallsPhone(String provider) throws Exception {
        this(provider, false);
    }

    /**
     * A newly signed-in user (no calls, credit or plan on the server yet) who bought a plan with a
     * 202 number in the app (TestApp.buyPlan): the monthly one (300 minutes) when monthly, else the
     * yearly one. The server serves the account's calls through provider.
     */
    CallsPhone(String provider, boolean monthly) throws Exception {
        backend = TestApp.backend();
        // Numbers run 2025550200, 2025550201 and on, so no two phones in a run share an account;
        // the provider is set on the signed-in user.
        TestApp.signIn("1", String.valueOf(2025550200L + accounts++)).provider = provider;
        // The app's database outlives a test in this JVM: start from an empty call log.
        app.getContentResolver().delete(CallLogManager.CALL_LOG_URI, null, null);
        // user and own come from the purchase, not from the sign-in.
        user = TestApp.buyPlan("202", monthly, 0);
        own = user.number;
        // The purchase ends by opening the main screen; the phone is back at its launcher instead,
        // from which start() opens the app.
        while (system.getNextStartedActivity() != null) {
            // passed over
        }
    }

    /** The app from the launcher to the Dial tab, the plan fetched as after the sign-in. */
    MainActivity start() {
        // InitialActivity must itself launch MainActivity; open() fails the test otherwise.
        Activity first = open(new Intent(Intent.ACTION_MAIN).setClass(app, InitialActivity.class), InitialActivity.class);
        MainActivity main = open(Shadows.shadowOf(first).getNextStartedActivity(), MainActivity.class);
        EventBus.getDefault().post(new InvokeGetCreditAndTodayEarnEvent());
        // The plan arrives before the system gets round to the services the app started (as on
        // a phone that knows its number already); then the voice client registers.
        for (int i = 0; i < 500 && !CallUtils.hasTfPhoneNum(); i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        // The result is not checked: a registration that never completes costs only the 20 s wait.
        until(() -> SettingsStore.getInstance().getSettingPrefs().getBoolean("pref_call_reg_ready", false));
        return main;
    }

    <T extends Activity> T open(Intent intent, Class<T> cls) {
        // Fails the test on an unexpected screen or none, instead of opening whatever came.
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
        }
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The next activity of cls the app starts (others started meanwhile are skipped). */
    <T extends Activity> T next(Class<T> cls) {
        // A one-slot array, because the lambda can capture only effectively final locals.
        Intent[] found = new Intent[1];
        until(() -> {
            // Intents read before the match are consumed and lost; those queued after it stay for
            // the next read.
            for (Intent i; found[0] == null && (i = system.getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) ? i : null;
            }
            return found[0] != null;
        });
        if (found[0] == null) {
            throw new AssertionError("no " + cls.getSimpleName() + " started");
        }
        return open(found[0], cls);
    }

    /** The system hands a running activity an intent (single top), or with none takes it off screen. */
    void deliverTo(Activity activity, Intent newIntent) {
        // Only activities opened through this phone are found; any other makes get() throw.
        ActivityController<?> c = activities.stream().filter(a -> a.get() == activity).findFirst().get();
        if (newIntent != null) {
            c.newIntent(newIntent);
        } else {
            c.pause().stop();
        }
        pump(300);
    }

    /** Runs the main looper (its clock too) and the started services until cond holds (20 s at most). */
    boolean until(BooleanSupplier cond) {
        // The limit is wall-clock time, and each round sleeps 20 ms, so the app's background
        // threads get real time to run.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(20)) {
            deliver(); // service starts asked for come before what the app posted after asking
            // The looper's clock moves 20 ms per round, so delayed posts come due as rounds pass.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) {
                return true;
            }
        }
        // A timeout gives false, not an exception; callers wrap the result in assertTrue.
        return false;
    }

    void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        // At least one round always runs, so even pump(0) delivers services and idles the looper
        // once.
        until(() -> System.currentTimeMillis() >= end);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the services the app asked for, as the system does. */
    void deliver() {
        for (Intent i; (i = system.getNextStartedService()) != null; ) {
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (cls.equals(CallManagerService.class.getName())) {
                // Only the first start creates the service and registers its binder, so every
                // later bind from the app gets this same binder.
                if (calls == null) {
                    calls = Robolectric.buildService(CallManagerService.class, i).create();
                    system.setComponentNameAndServiceForBindService(new ComponentName(app, CallManagerService.class),
                            calls.get().onBind(i));
                }
                // Every start intent, the first included, reaches onStartCommand with start id 1.
                calls.withIntent(i).startCommand(0, 1);
            } else if (cls.equals(NotificationService.class.getName())) {
                // A new NotificationService per intent; intents for any other service are dropped.
                services.add(Robolectric.buildService(NotificationService.class, i).create().startCommand(0, 1));
            }
        }
    }

    /** A push as FCM hands it to the app. */
    void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Each entry becomes a string extra on the intent.
        data.forEach(intent::putExtra);
        // A fresh messaging service per push, kept for close().
        services.add(Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1));
    }

    static FragmentDial dial(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentDial) {
                return (FragmentDial) f;
            }
        }
        throw new AssertionError("no dial tab");
    }

    /** Presses the dial pad's keys. */
    void type(FragmentDial dial, String digits) {
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
                R.id.eight, R.id.nine};
        for (char c : digits.toCharArray()) {
            // Only the characters 0 to 9 are accepted: any other indexes outside keys and throws.
            View key = dial.getView().findViewById(keys[c - '0']);
            key.setPressed(true);
            key.setPressed(false);
        }
        // Gives the app 600 ms to take in the keys before the test reads the field or taps.
        pump(600);
    }

    /** The app's call log, oldest first: "number out type duration reserve1" a row. */
    List<String> log() {
        List<String> rows = new ArrayList<>();
        // Sorted by _id, so rows come in the order they were inserted.
        try (Cursor c = app.getContentResolver().query(CallLogManager.CALL_LOG_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("number")) + " " + c.getString(c.getColumnIndex("out")) + " "
                        + c.getString(c.getColumnIndex("type")) + " " + c.getString(c.getColumnIndex("duration"))
                        + " " + c.getString(c.getColumnIndex("reserve1")));
            }
        }
        return rows;
    }

    /** The posted notification that is which, or null. */
    Notification notification(Predicate<Notification> which) {
        // The first matching notification in the shadow's list, or null when none matches.
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().filter(which).findFirst().orElse(null);
    }

    void close() {
        // Newest first, so an activity is destroyed before the one that opened it; one the app
        // already finished throws and is skipped.
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException finishedByTheApp) {
                // nothing to tear down
            }
        }
        services.forEach(ServiceController::destroy);
        if (calls != null) {
            calls.destroy();
        }
        // Dismissed so that the next test doesn't start with the call's floating window still
        // shown.
        CallFloatWindow.dismiss(app);
        // Runs whatever the teardown posted to the main looper before the next test begins.
        ShadowLooper.idleMainLooper();
    }
}
