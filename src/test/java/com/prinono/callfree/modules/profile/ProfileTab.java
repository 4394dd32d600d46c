/*
 * Test helpers for the profile tests, used in this order: open goes from the launcher start to the
 * Profile tab; tap clicks a row and returns the intent it started; start runs that intent's
 * activity. waitFor polls a condition while acting as the system for the app's messaging and call
 * services, push delivers an FCM data message, and page, openFile and press drive pagers, file
 * pickers and dialogs. The services map and servicesApp are the only shared state. They keep one
 * controller for each service class, so later start requests reach the same running instance. They
 * are cleared whenever Robolectric supplies a new Application.
 */
package com.prinono.callfree.modules.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.common.firebase.fcm.MyFirebaseMessagingService;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.main.InitialActivity;
import com.textfun.text.free.call.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Reaches the Profile tab from the app's start, as a signed-in user does, and its entries. */
final class ProfileTab {

    /** The app's services the system is running (one instance each, as on a phone). */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The Application the services map belongs to. It is compared by identity, so controllers left
     * from another test's application are dropped.
     */
    private static Object servicesApp;

    /**
     * Only static helpers; never instantiated.
     */
    private ProfileTab() {
    }

    /** The launcher start, then a tap on the Profile tab of MainActivity. */
    static ProfileFragment open() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher intent starts InitialActivity. The screen it starts next is expected to be
        // the main FragmentActivity and is run through start.
        Activity first = Robolectric.buildActivity(InitialActivity.class, launcher).setup().get();
        FragmentActivity main = (FragmentActivity) start(Shadows.shadowOf(first).getNextStartedActivity());
        main.findViewById(R.id.btn_tab_profile).performClick();
        // 300 ms of looper time lets delayed work from the tab switch run before the fragment is
        // looked up by its tag.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("FragmentProfile");
        assertTrue("Profile tab shown", profile != null && profile.isVisible());
        return profile;
    }

    /** Taps row `position` of one of the profile's lists; returns the screen it started (or null). */
    static Intent tap(ProfileFragment profile, int listId, int position) {
        ListView list = profile.getView().findViewById(listId);
        // The row view comes from the adapter (getView with no recycled view), so rows that are
        // not attached can still be tapped. The result is null when the row started no screen, for
        // example when it opened a dialog.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(profile.getActivity()).getNextStartedActivity();
    }

    /** Runs the started screen through its start (create, start, resume, shown). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        assertNotNull("a screen was started", intent);
        // The intent must name its component; the class is loaded from that name, then the
        // activity is set up, shown and given one looper pass.
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Idles the main looper until the state shows (background replies post to it), running the
     * messaging and call services started meanwhile as the system would.
     */
    static void waitFor(String what, BooleanSupplier state) throws Exception {
        // At most 100 rounds of a 50 ms real sleep, so background threads can post, followed by
        // 100 ms of looper time. That is about 5 s of real time and 10 s of looper time before the
        // final assert fails with the given text.
        for (int i = 0; i < 100 && !state.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (servicesApp != RuntimeEnvironment.getApplication()) {
                services.clear();
                servicesApp = RuntimeEnvironment.getApplication();
            }
            Intent service;
            // Drains every service started since the last round. Only classes in a .modules.msg.
            // package or ending in CallManagerService are run; the others are dropped.
            while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // A service intent with no component gets an empty name, which matches neither
                // test and is skipped.
                String name = service.getComponent() == null ? "" : service.getComponent().getClassName();
                if (name.contains(".modules.msg.") || name.endsWith(".CallManagerService")) {
                    ServiceController<? extends Service> running = services.get(name);
                    if (running == null) {
                        // Created once per class name; later intents reuse the controller, and
                        // each intent is delivered through startCommand.
                        running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create();
                        services.put(name, running);
                    }
                    running.withIntent(service).startCommand(0, services.size());
                }
            }
        }
        assertTrue(what, state.getAsBoolean());
    }

    /** Delivers an FCM data push (as the backend sends with a text) to the app's messaging service. */
    static void push(Map<String, String> data) {
        // Every data entry becomes a string extra on an intent with the FCM action. A new service
        // instance is created for each push and started once.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Swipes the screen's pager to page index; returns that page's view. */
    static View page(FragmentActivity activity, int pagerId, int index) {
        ViewPager pager = activity.findViewById(pagerId);
        // Switches without animation, then idles so the page's fragment exists before it is looked
        // up.
        pager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
        // Fragments from a FragmentPagerAdapter are tagged "android:switcher:<pager
        // id>:<position>"; for index 2 the tag ends in ":2".
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + index).getView();
    }

    /** Taps the row of a file picker's list that shows the file (or folder) name. */
    static void openFile(ListView files, String name) {
        for (int i = 0; i < files.getCount(); i++) {
            // The picker's adapter items must be File objects; the name must match exactly, and
            // the first match is clicked.
            if (((File) files.getItemAtPosition(i)).getName().equals(name)) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A CustomDialog has its own button views. POSITIVE and NEUTRAL map to their views, and
        // any other value presses the negative one. Any other dialog must be an AlertDialog.
        if (dialog instanceof CustomDialog) {
            dialog.findViewById(which == DialogInterface.BUTTON_POSITIVE ? R.id.custom_dialog_positive
                    : which == DialogInterface.BUTTON_NEUTRAL ? R.id.custom_dialog_neutral : R.id.custom_dialog_negative).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }
}
