package com.prinono.callfree.modules.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.modules.login.WelcomeActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiManagerActivity;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.modules.record.RecordVoiceListActivity;
import com.prinono.callfree.modules.ringtone.RingtoneActivity;
import com.prinono.callfree.modules.settings.AboutActivity;
import com.prinono.callfree.modules.settings.FaqActivity;
import com.prinono.callfree.modules.settings.wallpaper.WallpaperActivity;
import com.textfun.text.free.call.R;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.config.RemoteConfigManager;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {

    private static String text(ProfileFragment profile, int id) {
        return ((TextView) profile.getView().findViewById(id)).getText().toString();
    }

    /** Seconds the plan of the expired-header test has left when bought. */
    private static final long PLAN_LEFT = 8;

    /** A US number ("1" and 10 digits) as the Profile header shows it: +1(212)5550100. */
    private static String shown(String number) {
        return "+1(" + number.substring(1, 4) + ")" + number.substring(4);
    }

    /** The header follows the account the backend holds, and every entry opens its screen. */
    @Test
    public void profileTabShowsTheAccountAndOpensEachEntry() throws Exception {
        // A phone of its own: the app there remembers no other account's Play purchase to bind.
        TestApp.reinstall();
        TestApp.signIn("1", "3105550100");
        // The monthly plan, bought 10 days ago: 20 days left.
        BackendServer.User user = TestApp.buyPlan("212", true, 10 * 86400L);
        CommonUser.getCurrentUser().setDollars(2.5);
        ProfileFragment profile = ProfileTab.open();

        // The sign-in's refresh of the plan (getPackageLeft) brings the number into the header.
        EventBus.getDefault().post(new InvokeGetCreditAndTodayEarnEvent());
        ProfileTab.waitFor("number in the header", () -> shown(user.number).equals(text(profile, R.id.profile_username)));
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.login_layout).getVisibility());
        assertEquals("valid until " + new SimpleDateFormat("yyyy.MM.dd").format(new Date(user.dateExpired * 1000)),
                text(profile, R.id.profile_stamp));
        assertTrue(text(profile, R.id.credit_value), text(profile, R.id.credit_value).startsWith("250"));

        Class<?>[][] entries = {
                {IapActivity.class, null, RecordVoiceListActivity.class},
                {RingtoneActivity.class, WallpaperActivity.class, EmojiManagerActivity.class, MessagingPreferenceActivity.class},
                {AboutActivity.class, FaqActivity.class}};
        int[] lists = {R.id.profile_first_group, R.id.profile_second_group, R.id.profile_third_group};
        for (int g = 0; g < lists.length; g++) {
            assertEquals(entries[g].length, ((ListView) profile.getView().findViewById(lists[g])).getCount());
            for (int i = 0; i < entries[g].length; i++) {
                Intent started = ProfileTab.tap(profile, lists[g], i);
                if (entries[g][i] == null) {
                    // Caller ID: the dialog to choose the number shown to the called.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    assertTrue(dialog.isShowing() && dialog.findViewById(R.id.choose_send_type_group) != null);
                    dialog.dismiss();
                } else {
                    assertEquals(entries[g][i].getName(), started.getComponent().getClassName());
                    ProfileTab.start(started);
                }
            }
        }
    }

    /** Signed out (a push opens the main screen), the header's restore button leads to sign-in. */
    @Test
    public void signedOutRestoreOpensSignIn() throws Exception {
        TestApp.backend();
        FragmentActivity main = ProfileTab.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.btn_tab_profile).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        main.findViewById(R.id.btn_restore_profile).performClick();
        assertNotNull(TestApp.nextStarted(WelcomeActivity.class));
    }

    /**
     * The header and rows follow the plan: an expired plan takes the number away (the header asks
     * for one, Premium and the header lead to picking one); the rating row comes with its remote
     * config flag and opens the store; installed apps are not recommended, others open the store.
     */
    @Test
    public void headerAndRowsFollowThePlanAndTheConfig() throws Exception {
        // A phone of its own: the app there remembers no other account's Play purchase to bind.
        TestApp.reinstall();
        TestApp.signIn("1", "3105550101");
        // The monthly plan, bought 30 days less a few seconds ago: it ends during the test.
        BackendServer.User user = TestApp.buyPlan("212", true, 30 * 86400L - PLAN_LEFT);
        PackageInfo recorder = new PackageInfo();
        recorder.packageName = "call.recorder.automatic.acr";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(recorder);
        Context config = FirebaseApp.getInstance().getApplicationContext();
        config.getSharedPreferences(FirebaseRemoteConfig.REMOTE_PREFS, 0).edit().putString("boolean_star_dialog_enable", "true").commit();
        RemoteConfigManager.getInstance().fetchConfig2();
        try {
            ProfileFragment profile = ProfileTab.open();
            assertEquals(shown(user.number), text(profile, R.id.profile_username));

            // The plan ends (real seconds: the backend reads the wall clock); the app's refresh learns it.
            while (System.currentTimeMillis() / 1000 <= user.dateExpired) {
                Thread.sleep(200);
            }
            EventBus.getDefault().post(new InvokeGetCreditAndTodayEarnEvent());
            String ask = profile.getString(R.string.get_real_number);
            ProfileTab.waitFor("number taken away", () -> ask.equals(text(profile, R.id.profile_username)));
            assertEquals(View.GONE, profile.getView().findViewById(R.id.profile_stamp).getVisibility());
            profile.getView().findViewById(R.id.profile_username).performClick();
            assertEquals(NumberActivity.class.getName(), Shadows.shadowOf(profile.getActivity()).getNextStartedActivity().getComponent().getClassName());
            assertEquals(NumberActivity.class.getName(), ProfileTab.tap(profile, R.id.profile_first_group, 0).getComponent().getClassName());

            Intent rate = ProfileTab.tap(profile, R.id.profile_third_group, 2);
            assertEquals("market://details?id=com.textfun.text.free.call", rate.getDataString());

            ListView recommended = profile.getView().findViewById(R.id.profile_recommend_group);
            assertEquals(1, recommended.getCount());
            Intent store = ProfileTab.tap(profile, R.id.profile_recommend_group, 0);
            assertEquals("market://details?id=caller.id.phone.number.block", store.getDataString());
        } finally {
            config.getSharedPreferences(FirebaseRemoteConfig.REMOTE_PREFS, 0).edit().clear().commit();
            RemoteConfigManager.getInstance().fetchConfig2();
        }
    }
}
