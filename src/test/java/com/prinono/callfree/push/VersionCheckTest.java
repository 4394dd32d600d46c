/*
 * Checks the prompts VersionChecker gives from a stored version code and from Remote Config
 * values, by setting those values, running the launch path and inspecting the dialogs and started
 * activities. setUp resets the shared Background state. Each test then fills Remote Config keys
 * under the FORCED, STORE and EMERGENCY names, using JSON built by forced() and store() or written
 * inline. started() turns the next started intent into its class name, so a test can assert that a
 * check started nothing. Dialogs are read through ShadowDialog.getLatestDialog, and activities
 * through Background.open on a started intent.
 */
package com.prinono.callfree.push;

import static com.prinono.callfree.push.Background.app;
import static com.prinono.callfree.push.Background.next;
import static com.prinono.callfree.push.Background.remoteConfig;
import static com.prinono.callfree.push.Background.shows;
import static com.prinono.callfree.push.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.common.firebase.push.PushWindowActivity;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.version.UpgradeAppWithinActivity;
import com.prinono.callfree.modules.version.VersionChecker;
import com.prinono.callfree.service.UpdateCompatService;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The version change at start and the upgrade, emergency and what's-new prompts. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * These are the Remote Config keys the tests fill; the JSON values come from forced(), store()
     * or inline text.
     */
    private static final String FORCED = "json_forced_upgrade_popup";
    private static final String STORE = "json_app_version_in_store";
    private static final String EMERGENCY = "json_emergency_fix_popup";

    @Before
    public void setUp() throws Exception {
        Background.fresh();
        Background.holder();
    }

    /**
     * Builds the JSON of a forced-upgrade popup, with version_code quoted as a string and
     * force_show as a bare boolean; forced(5, true) ends with
     * "version_code":"5","force_show":true}.
     */
    private static String forced(int version, boolean force) {
        return "{\"package_name\":\"com.textfun.text.free.call\",\"url\":\"https://store.example/app\","
                + "\"title\":\"Please upgrade\",\"version_code\":\"" + version + "\",\"force_show\":" + force + "}";
    }

    /**
     * Builds the JSON of the store entry, where the version name is "2." plus the code; store(5)
     * gives the name 2.5, which remoteConfigPromptsShowAtLaunch looks for on screen.
     */
    private static String store(int version) {
        return "{\"int_versioncode\":" + version + ",\"str_versionname\":\"2." + version
                + "\",\"str_whatsnew\":\"Clearer calls\"}";
    }

    private static String started() {
        Intent intent = next();
        // A missing intent gives null, so assertNull(started()) means the check started nothing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** An update (stored version 0, running 1): the rate tables are reset once and what's new shows. */
    @Test
    public void updateResetsRatesAndShowsWhatsNew() {
        // A stored code of 0 is below the running build's code, so handleVersionChange sees an
        // update.
        SettingsStore.getInstance().putInt("VersionChecker_current_version_code", 0);
        VersionChecker.handleVersionChange(app());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Builds the start screen from a launcher intent; the service intent it starts is then
        // taken and run by hand.
        Robolectric.buildActivity(InitialActivity.class, launcher).setup();
        Intent service = Background.startedService(UpdateCompatService.class);
        // Robolectric does not run a started service by itself, so the test creates it and
        // delivers startCommand with flags 0 and start id 1.
        Robolectric.buildService(UpdateCompatService.class, service).create().startCommand(0, 1);
        // Waits until updateCompatInfoKey is true before reading clearCallRateFileKey, so the
        // check does not run before the update work has recorded its result.
        waitFor(() -> SettingsStore.getInstance().getSettingPrefs().getBoolean(UpdateCompatService.updateCompatInfoKey, false));
        assertTrue(SettingsStore.getInstance().getSettingPrefs().getBoolean(UpdateCompatService.clearCallRateFileKey, false));

        // The what's-new dialog must carry version name 1.0; afterwards shouldShowWhatsNew is
        // false, so the dialog shows only once.
        Background.open(next());
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        assertTrue(shows(whatsNew.getWindow().getDecorView(), app().getString(R.string.update_version_summary_title, "1.0")));
        assertFalse(VersionChecker.shouldShowWhatsNew(app()));
    }

    /** What Remote Config holds shows at launch: the emergency notice, a forced upgrade, a store upgrade. */
    @Test
    public void remoteConfigPromptsShowAtLaunch() {
        // All three keys are set before one launch, so that launch has to handle the emergency
        // notice, the forced popup and the store offer together.
        remoteConfig(EMERGENCY, "{\"enable\":true,\"content\":\"Calls are down for an hour\"}",
                FORCED, forced(5, true), STORE, store(5));
        Background.launch();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(shows(notice.getWindow().getDecorView(), "Calls are down for an hour"));

        Intent last = next();   // the newest first: the store offer came after the forced popup
        Activity popup = Background.open(next());
        assertTrue(popup instanceof PushWindowActivity);
        assertTrue(shows(popup.getWindow().getDecorView(), "Please upgrade"));
        // A forced popup is expected to hide its close button and to ignore back, so the popup is
        // not finishing after onBackPressed.
        assertEquals(View.GONE, popup.findViewById(R.id.iv_close_pushpage).getVisibility());
        popup.onBackPressed();
        assertFalse(popup.isFinishing());

        Activity offer = Background.open(last);
        assertTrue(offer instanceof UpgradeAppWithinActivity);
        assertTrue(shows(offer.getWindow().getDecorView(), "2.5"));
        assertTrue(shows(offer.getWindow().getDecorView(), "Clearer calls"));
        // Upgrade now is expected to open a store link for the app's own package.
        offer.findViewById(R.id.upgrade_now).performClick();
        assertTrue(next().getDataString().contains("id=com.textfun.text.free.call"));
    }

    /** Each prompt shows when due and no more: once per newer version, a forced one every launch. */
    @Test
    public void promptRules() {
        Activity main = Background.launch();
        Background.clearStarted();
        // Version 1 is not above the running version, so no popup is expected.
        remoteConfig(FORCED, forced(1, false));
        VersionChecker.checkOnLaunch(main);
        assertNull(started());
        remoteConfig(FORCED, forced(5, false));
        // A non-forced popup for version 5 shows once, and a second check for the same version
        // starts nothing.
        VersionChecker.checkOnLaunch(main);
        assertEquals(PushWindowActivity.class.getName(), started());
        VersionChecker.checkOnLaunch(main);
        assertNull(started());
        // With force_show true, the same version is expected to show on every check: two calls
        // give two starts.
        remoteConfig(FORCED, forced(5, true));
        VersionChecker.checkOnLaunch(main);
        VersionChecker.checkOnLaunch(main);
        assertEquals(PushWindowActivity.class.getName(), started());
        assertEquals(PushWindowActivity.class.getName(), started());

        remoteConfig(STORE, store(5));
        VersionChecker.checkOnLaunch(main);
        // The offer is opened before the repeat check; after that the same version 5 starts
        // nothing, while a newer version 6 starts it again.
        Background.open(next());
        VersionChecker.checkOnLaunch(main);
        assertNull(started());
        remoteConfig(STORE, store(6));
        VersionChecker.checkOnLaunch(main);
        assertEquals(UpgradeAppWithinActivity.class.getName(), started());

        remoteConfig(EMERGENCY, "{\"enable\":true,\"content\":\"Down\"}");
        VersionChecker.checkOnLaunch(main);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Turning enable off is expected to dismiss the notice already showing; waitFor allows the
        // dismissal to happen after the call returns.
        remoteConfig(EMERGENCY, "{\"enable\":false}");
        VersionChecker.checkOnLaunch(main);
        waitFor(() -> !notice.isShowing());
    }
}
