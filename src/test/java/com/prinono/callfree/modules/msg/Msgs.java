/*
 * Test helpers shared by the messaging tests, driving the app and its Android environment under
 * Robolectric. userWithPlan resets the install and the process statics, signs in and buys a plan.
 * start or startRefreshed then launches the app from InitialActivity, and open builds whichever
 * activity an intent names, since Robolectric only records started activities. step is the single
 * clock: it idles the main looper, gives background threads a moment, and runs each started
 * messaging service, keeping one ServiceController per class. until repeats step up to 300 times.
 * The remaining helpers read the store, the backend's sent texts and the views, or inject touches,
 * menu taps and FCM pushes.
 */
package com.prinono.callfree.modules.msg;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.common.firebase.database.CommonUser;
import com.common.firebase.fcm.MyFirebaseMessagingService;
import com.prinono.callfree.FreshInstall;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.dao.providers.local.LocalDatabaseHelper;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverService;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.util.SettingsStore;

import com.textfun.text.free.call.R;

import backend.BackendServer;
import backend.MessageApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared by the messaging tests: a user with a plan bought through the app, the app's start, the system's part. */
final class Msgs {

    /**
     * One controller per service class, so a service started many times is created once and
     * receives every intent through startCommand, as on a device; start clears the map so each app
     * start begins with no service instances.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * The start id for each startCommand; it is never reset, so ids keep growing across starts and
     * tests in one run.
     */
    private static int startId;

    private Msgs() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a new process starts without: the message store's open database and the caches of
     * threads and contacts (Robolectric keeps static fields from test to test).
     */
    static void freshProcess() throws Exception {
        // FreshInstall.field gives reflective access to a private static; the singleton is closed
        // before it is cleared so its open database handle does not carry into the next test.
        Field db = FreshInstall.field(LocalDatabaseHelper.class, "instance");
        if (db.get(null) != null) {
            ((LocalDatabaseHelper) db.get(null)).close();
            db.set(null, null);
        }
        ((Map<?, ?>) FreshInstall.field(Conversation.class, "cache").get(null)).clear();
        ((java.util.Set<?>) FreshInstall.field(Conversation.class, "draftThreads").get(null)).clear();
        ((Map<?, ?>) FreshInstall.field(ContactInfo.class, "cache").get(null)).clear();
        // The sending flag is reset too, so the receiver service begins each test as not sending.
        FreshInstall.field(SmsReceiverService.class, "sending").set(null, false);
        MessagingNotification.setCurrentThreadId(0);
    }

    /**
     * Signs in "1" + phone on a phone of its own and buys the yearly plan through the app
     * (TestApp.buyPlan) with a number of area code 212: the user holds user.number, with 4200
     * texts for a year. The phone is as after a new install (TestApp.reinstall): the app there
     * remembers no Play purchase of another account, which it would bind instead of buying.
     */
    static BackendServer.User userWithPlan(String phone) throws Exception {
        return userWithPlan(phone, "212", false, 0);
    }

    /**
     * The same with the number's area code, the monthly plan (300 texts) when monthly, and Play's
     * purchase dated secondsAgo earlier, so that the plan ends that much sooner.
     */
    static BackendServer.User userWithPlan(String phone, String areaCode, boolean monthly, long secondsAgo) throws Exception {
        TestApp.reinstall();
        freshProcess();
        // A number right after sign-in means the account already owns one, so the helper fails at
        // once instead of buying over it.
        if (!TestApp.signIn("1", phone).number.isEmpty()) {
            throw new AssertionError("1" + phone + " holds a number already: a test buys for an account of its own");
        }
        BackendServer.User user = TestApp.buyPlan(areaCode, monthly, secondsAgo);
        // Drains every activity the purchase started, so that later nextActivity calls see only
        // what the test triggers.
        while (nextActivity() != null) {
            // the purchase's screens are behind; the app's start comes next
        }
        return user;
    }

    /** The app from its launcher start to the activity the launcher leads to (MainActivity when signed in). */
    static ActivityController<? extends Activity> start() throws Exception {
        // Clearing the controllers makes the services started by this launch be created afresh.
        services.clear();
        Activity first = Robolectric.buildActivity(InitialActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // setup runs create, start and resume on the launcher intent, and the activity
        // InitialActivity starts next is opened as the home screen.
        ActivityController<? extends Activity> home = open(Shadows.shadowOf(first).getNextStartedActivity());
        step();
        return home;
    }

    /**
     * The app's start, on the Messages tab, pulled to refresh: the balance, number and plan come
     * to the device as the app reads them (getPackageLeft), and the refresh is over.
     */
    static ActivityController<? extends Activity> startRefreshed() throws Exception {
        ActivityController<? extends Activity> home = start();
        home.get().findViewById(R.id.btn_tab_message).performClick();
        until("messages tab", () -> home.get().findViewById(R.id.main_conversation_list) != null);
        // The stamp read before the pull lets the wait tell this refresh from an earlier one.
        long stamp = SettingsStore.getInstance().getLong("refresh_stamp", 0);
        pull(home.get().findViewById(R.id.main_conversation_list));
        until("refreshed", () -> SettingsStore.getInstance().getLong("refresh_stamp", 0) != stamp);
        // Waits until the locally held text count is anything but "0", so the balance has reached
        // CommonUser.
        until("balance on the device", () -> !"0".equals(CommonUser.getCurrentUser().getTextCount()));
        return home;
    }

    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The intent must name a component; its class is loaded by reflection and asSubclass
        // throws ClassCastException if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // visible attaches the window, so the views get laid out and have the sizes that the row
        // checks read.
        return Robolectric.buildActivity(cls, intent).setup().visible();
    }

    static Intent nextActivity() {
        // Removes and returns the earliest recorded start, or null once none are left, which is
        // how callers drain the queue.
        return Shadows.shadowOf(app()).getNextStartedActivity();
    }

    /** Lets time pass (the main looper's clock, background work, network replies) and runs the messaging services started meanwhile. */
    static void step() throws Exception {
        // Advances the looper clock by 100 ms so delayed posts run; the short real sleep gives
        // background threads such as database and network work time to reply.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
        Intent s;
        while ((s = Shadows.shadowOf(app()).getNextStartedService()) != null) {
            // Only services whose class name contains .msg. are run; other started services are
            // taken off the queue and skipped.
            if (s.getComponent() == null || !s.getComponent().getClassName().contains(".msg.")) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<?> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(cls, s).create();
                services.put(cls, c);
            }
            c.withIntent(s).startCommand(0, ++startId);
        }
        // A final idle runs whatever the services posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** Steps until the condition holds. */
    static void until(String what, BooleanSupplier condition) throws Exception {
        // Up to 300 steps, each with at least 100 ms of looper time and 20 ms of real sleep; the
        // error names the condition that never held.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            step();
        }
        throw new AssertionError("never happened: " + what);
    }

    /** A pull down on the view, as a finger does it. */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 100 and 700, then up at 700, 10 ms apart: a 690-pixel downward
        // drag at x 100.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 700, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 700, 0));
    }

    /** Delivers an FCM data push to the app's messaging service, as FCM does. */
    static void push(Map<String, String> data) throws Exception {
        // Each data entry becomes a string extra of a MESSAGING_EVENT intent; every push builds a
        // new service instance and starts it with id 1.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Rows of the app's message store: "type|address|body|error_code|locked" each. */
    static List<String> messages(String selection, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://tf_sms"),
                new String[]{"type", "address", "body", "error_code", "locked"}, selection, args, "_id ASC")) {
            while (c.moveToNext()) {
                // Example row: 1|+14155550100|ping from afar|0|0, which is a received text with no
                // error code and no lock.
                rows.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getInt(4));
            }
        }
        return rows;
    }

    /** The last text the backend took: "from -> to: body". */
    static String lastSent(BackendServer backend) {
        List<MessageApi.Text> sent = MessageApi.sent(backend);
        // The last element is the latest text the backend accepted; an empty list makes get(-1)
        // throw.
        MessageApi.Text t = sent.get(sent.size() - 1);
        return t.from + " -> " + t.to + ": " + t.body;
    }

    /** Taps an action of the toolbar's menu, which must be offered. */
    static void tap(Activity activity, int toolbar, int id) throws Exception {
        MenuItem item = ((Toolbar) activity.findViewById(toolbar)).getMenu().findItem(id);
        // A hidden item fails with the id's resource name, so an action that is not offered never
        // counts as tapped.
        if (!item.isVisible()) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " not offered");
        }
        // Dispatches the item as the options panel would, then steps so the action's effects run.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        step();
    }

    static boolean hasText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, case-insensitively, anywhere in the
        // window's view tree.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    static List<Long> threadIds() {
        List<Long> ids = new ArrayList<>();
        // One id per row of the conversations view, one row per thread.
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://tf_mmssms/conversations"),
                new String[]{"_id"}, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }
}
