/*
 * Shared helpers for the number, purchase and credit tests. open builds an activity through setup,
 * records its controller in OPEN and idles. The rule pauses frames before a test and tears down
 * everything in OPEN after it. idle and waitFor advance the paused main looper in 50 ms steps with
 * short real sleeps, so replies from background threads can land. The account builders holder,
 * credit and boughtByAnother chain signIn, launch, purchase and waits. Dialog and view-text
 * readers, along with request counters, let tests assert on what the backend served.
 */
package com.prinono.callfree.modules.number;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import backend.NumberApi;

import com.android.billingclient.api.TestPurchases;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.evroria.billing.Billing;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.util.CallUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the number, purchase and credit tests share: the app started from the launcher, screens
 * opened and closed as the app opens them, and waits for the backend's replies. Frames are paused
 * and the clock moves 50 ms per wait, so the paywall's endless animation doesn't hold the looper.
 */
final class Shop {
    /**
     * Static and shared across the JVM's tests. Every controller open creates is added here, and
     * only the rule's after() empties it.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Shop() {
    }

    /**
     * What each test class holds as its rule ({@code @Rule public final ExternalResource shop =
     * Shop.rule();}): before each test, paused frames;
     * after it, the screens it opened are destroyed (their billing listeners go with them).
     */
    static ExternalResource rule() {
        return new ExternalResource() {
            @Override
            protected void before() {
                // With frames paused, frame callbacks run only when the looper's clock is moved by
                // idle.
                ShadowChoreographer.setPaused(true);
            }

            @Override
            protected void after() {
                // Pauses, stops and destroys each opened screen in turn. A RuntimeException from
                // one controller is ignored so that the rest are still torn down.
                for (ActivityController<?> c : OPEN) {
                    try {
                        c.pause().stop().destroy();
                    } catch (RuntimeException ignored) {
                        // already finished or destroyed
                    }
                }
                // Cleared so the next test starts with no controllers from this one.
                OPEN.clear();
            }
        };
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start, post-create and resume. The controller is recorded for
        // teardown, and idle(100) runs two 50 ms steps of posted work before the activity is
        // returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        OPEN.add(c);
        idle(100);
        return c.get();
    }

    /** The app from the launcher: InitialActivity and the screen it opens (screens started before are passed over). */
    static Activity launch() throws Exception {
        // Drains earlier started intents, so that next(first) returns what InitialActivity itself
        // started.
        passOver();
        Activity first = open(InitialActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent next = next(first);
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Passes over the screens started so far that no test has taken (they aren't what comes next). */
    private static void passOver() {
        // Each call removes one intent from the application's started-activity queue. The empty
        // body loops until the queue is empty.
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // not what the test waits for
        }
    }

    static Intent next(Activity from) {
        // Takes, and removes, the oldest intent this activity started, or null. A second call
        // returns the following intent.
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** The next activity the app started of cls (others before it are skipped), or null. */
    static Intent nextOf(Class<? extends Activity> cls) {
        Intent next;
        // Drains the application's queue until an intent for cls appears. Skipped intents are
        // discarded, and null means no match was found.
        do {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !cls.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    static void idle(long ms) {
        // Rounds up to 50 ms steps: idle(100) runs two steps and idle(30) runs one. The 5 ms real
        // sleep gives background threads time to post replies between steps.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked exception so callers need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits (up to 10 s) for what the backend's reply brings about. */
    static boolean waitFor(BooleanSupplier done) {
        // The deadline is in real time, 10 s from now. The condition is checked before every 50 ms
        // idle, so at least once.
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            idle(50);
        }
        // Returns the last evaluation, so a condition that is false when the deadline passes
        // yields false.
        return met;
    }

    /**
     * Signed in as phone and started from the launcher, then holding the first number free in
     * areaCode on the yearly plan bought through the app, with the voice token the main screen
     * fetched once the purchase was bound.
     */
    static BackendServer.User holder(String phone, String areaCode) throws Exception {
        // The yearly plan with secondsAgo 0.
        return holder(phone, areaCode, false, 0);
    }

    /**
     * The same on the monthly plan when monthly, bought secondsAgo earlier on Play: the plan ends
     * that much sooner (25 days ago leaves 5 days, 30 days less a few seconds leaves those seconds).
     */
    static BackendServer.User holder(String phone, String areaCode, boolean monthly, long secondsAgo) throws Exception {
        TestApp.signIn("1", phone);
        launch();
        BackendServer.User user = TestApp.buyPlan(areaCode, monthly, secondsAgo);
        // The purchase is only treated as done once the backend's credential is non-empty and
        // equals TwilioManager's, which the main screen fetches after the bind.
        if (!waitFor(() -> !user.credential.isEmpty() && user.credential.equals(TwilioManager.getInstance().getCredential()))) {
            throw new AssertionError("no voice token after the purchase");
        }
        return user;
    }

    /** The server offers the user dollars of credit by push, and the app claims it from the push. */
    static void credit(BackendServer.User user, double dollars) throws Exception {
        // Computed from the backend's credit before claiming, so a user with 0 claiming 3.0 waits
        // for local dollars within 1e-9 of 3.0.
        double expected = user.credit + dollars;
        TestApp.claimCredit(NumberApi.offerCredit(TestApp.backend(), user.uid, "push_coins", dollars));
        if (!waitFor(() -> Math.abs(CommonUser.getCurrentUser().getDollars() - expected) < 1e-9)) {
            throw new AssertionError("credit not claimed: " + user.credit);
        }
    }

    /**
     * Another account, signed in on this phone, buys the first number free in areaCode through the
     * app (the yearly plan), as on a phone of its own: its Play purchase and the screens its
     * purchase opened go with it (Play here owns nothing after, and the app reads that back as a
     * billing screen does when it opens). The test signs its own account in again after
     * (TestApp.signIn).
     */
    static BackendServer.User boughtByAnother(String phone, String areaCode) throws Exception {
        TestApp.signIn("1", phone);
        BackendServer.User other = TestApp.buyPlan(areaCode);
        // Clears Play's owned purchases and reconnects billing, so the app re-reads them and
        // forgets the other account's token, which waitFor confirms.
        TestPurchases.clearOwnedPurchases();
        Billing.INSTANCE.connect();
        if (!waitFor(() -> !CallUtils.hasGoogleSubPurchaseToken())) {
            throw new AssertionError("the other account's Play purchase is still known here");
        }
        // Drops the screens the other account's purchase started, so the caller's next read does
        // not return them.
        passOver();
        return other;
    }

    /** Waits, in real time, until the user's plan has ended on the server. */
    static void untilEnded(BackendServer.User user) {
        // Both sides are in epoch seconds. The <= check means it returns only once the clock is
        // strictly past dateExpired, and idling keeps the looper running meanwhile.
        while (System.currentTimeMillis() / 1000 <= user.dateExpired) {
            idle(50);
        }
    }

    /** The texts of the dialog showing now ("" for none). */
    static String dialogText() {
        // Only the most recent dialog is read. A missing or dismissed one gives "".
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** Taps the view showing text in the dialog showing now. */
    static void tap(String text) {
        // Fails with the dialog's visible text when no view in it shows exactly this text.
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no " + text + " in " + dialogText());
        }
        v.performClick();
        idle(100);
    }

    private static View find(View v, String text) {
        // Exact match of the whole text. contentEquals compares a styled CharSequence by its
        // characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // Depth-first over the children in order, so the first match found is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String texts(View v) {
        // INVISIBLE and GONE views, with their whole subtrees, contribute nothing.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Each non-empty TextView adds its text followed by a newline, in depth-first order, so
        // callers can test with contains.
        if (v instanceof TextView && !TextUtils.isEmpty(((TextView) v).getText())) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Requests to path the backend has served since it had served from requests in all. */
    static int served(String path, int from) {
        // Copies the list first, since the backend may add requests from another thread while it
        // is being counted.
        List<BackendServer.Request> all = new ArrayList<>(backend().served);
        int n = 0;
        // Counts only from index from onward, and endsWith matches a path by its ending. With from
        // = 10 and 15 requests served, five of them to subscription.php, the result is 5.
        for (BackendServer.Request r : all.subList(from, all.size())) {
            n += r.path.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    static int served() {
        return backend().served.size();
    }

    private static BackendServer backend() {
        try {
            // Turns the checked exception from TestApp.backend into an unchecked one, so served
            // can be called inside lambdas.
            return TestApp.backend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
