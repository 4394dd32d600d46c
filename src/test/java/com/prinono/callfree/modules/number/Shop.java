package com.prinono.callfree.modules.number;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.android.billingclient.api.TestPurchases;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.billing.SubscriptionChecker;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.util.TextFunUtils;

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
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Shop() {
    }

    /** Before each test: paused frames, and a Play account that owns nothing yet. */
    static void begin() {
        ShadowChoreographer.setPaused(true);
        TestPurchases.clearOwnedPurchases();
    }

    /** After each test: the screens it opened are destroyed (their billing listeners go with them). */
    static void end() {
        for (ActivityController<?> c : OPEN) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
        OPEN.clear();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        OPEN.add(c);
        idle(100);
        return c.get();
    }

    /** The app from the launcher: InitialActivity and the screen it opens. */
    static Activity launch() throws Exception {
        Activity first = open(InitialActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent next = next(first);
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    static Intent next(Activity from) {
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** The next activity the app started of cls (others before it are skipped), or null. */
    static Intent nextOf(Class<? extends Activity> cls) {
        Intent next;
        do {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !cls.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits (up to 10 s) for what the backend's reply brings about. */
    static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            idle(50);
        }
        return met;
    }

    /**
     * Signed in and started, holding number with a plan for 5 more days and credit on the server,
     * as the app's subscription check and voice token refresh leave it on the phone.
     */
    static BackendServer.User holder(String phone, String number, double credit) throws Exception {
        BackendServer.User user = TestApp.signIn("1", phone);
        user.number = number;
        user.dateExpired = System.currentTimeMillis() / 1000 + 5 * 86400;
        user.callRemaining = 5;
        user.smsRemaining = 3;
        user.credit = credit;
        launch();
        new SubscriptionChecker().checkSubscription(null);
        waitFor(() -> number.equals(CommonUser.getCurrentUser().getTFPhoneNum()));
        CommonUser.getCurrentUser().setDollars(credit);
        TextFunUtils.refreshTwilioTokens();
        waitFor(() -> !user.credential.isEmpty() && user.credential.equals(TwilioManager.getInstance().getCredential()));
        return user;
    }

    /** The texts of the dialog showing now ("" for none). */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** Taps the view showing text in the dialog showing now. */
    static void tap(String text) {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no " + text + " in " + dialogText());
        }
        v.performClick();
        idle(100);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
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
    static int served(String path, int from) throws Exception {
        List<BackendServer.Request> all = new ArrayList<>(TestApp.backend().served);
        int n = 0;
        for (BackendServer.Request r : all.subList(from, all.size())) {
            n += r.path.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    static int served() throws Exception {
        return TestApp.backend().served.size();
    }
}
