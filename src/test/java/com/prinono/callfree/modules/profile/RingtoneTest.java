/*
 * Checks the Ringtone screen reached from the Profile tab: its call and text pages store the
 * chosen sound, or a mute flag, in SettingsStore, and later incoming pushes must ring or notify
 * with it. ringtones prepares a fresh signed-in user with a plan and opens the screen. Every media
 * player the app creates is recorded through Robolectric's create listener, so played can tell
 * what each was given to play. callAndText and earlierText push a call and texts, and
 * messageChannel reads the sound from the channel of the shown message notification. Each test
 * finishes the screen before the final pushes, so what rings then comes only from stored settings.
 */
package com.prinono.callfree.modules.profile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import backend.MessageApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The app's media players, as they were created (each knows what it was given to play). */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final SettingsStore prefs = SettingsStore.getInstance();
    /**
     * Set by ringtones and read by callAndText and earlierText for the uid and number the pushes
     * are addressed to, so ringtones must run first.
     */
    private BackendServer.User user;

    /** A user who bought a number through the app (plan fetched as after the sign-in) on the Ringtone screen. */
    private FragmentActivity ringtones(String phone) throws Exception {
        // A phone of its own: the app there remembers no other account's Play purchase to bind.
        TestApp.reinstall();
        TestApp.signIn("1", phone);
        user = TestApp.buyPlan("212");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Every data source gets media info of 3000 ms, so any sound the app sets up can be
        // prepared without registering each file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each player the app creates is captured, as its shadow, for played to inspect.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ProfileFragment profile = ProfileTab.open();
        // After this event is posted, the wait below holds until CallUtils reports a number on the
        // device; only then is row 0 of the second group tapped and the activity it asks for
        // started.
        EventBus.getDefault().post(new InvokeGetCreditAndTodayEarnEvent());
        ProfileTab.waitFor("plan on the device", CallUtils::hasTfPhoneNum);
        return ProfileTab.start(ProfileTab.tap(profile, R.id.profile_second_group, 0));
    }

    private boolean played(String uri) {
        // A match needs a player whose data source equals the one built from uri, so a file path
        // and a resource URI are each compared in the form the player holds.
        return players.stream().anyMatch(p -> DataSource.toDataSource(uri).equals(p.getDataSource()));
    }

    /** A call and a text come in (the pushes the backend sends). */
    private void callAndText(String sid, String from) throws Exception {
        // A voice-call push addressed to "client:" plus the user's uid, carrying the given call
        // sid and caller, then a text from the same caller to the user's number.
        ProfileTab.push(Map.of("twi_account_sid", "AC1", "twi_message_type", "twilio.voice.call", "twi_call_sid", sid,
                "twi_from", from, "twi_to", "client:" + user.uid));
        ProfileTab.push(MessageApi.deliver(TestApp.backend(), from, user.number, "Hello"));
    }

    /** A text comes in before the sound is changed, and is notified. */
    private void earlierText(String from) throws Exception {
        ProfileTab.push(MessageApi.deliver(TestApp.backend(), from, user.number, "Before"));
        // Waits until a notification with id 123 is shown, so a text channel already exists before
        // the sound is changed.
        ProfileTab.waitFor("earlier text notified", () -> messageChannel() != null);
    }

    /** The channel of the new-message notification showing, or null. */
    private static NotificationChannel messageChannel() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = Shadows.shadowOf(nm).getNotification(123);
        // Null when nothing is shown under id 123; otherwise the channel named by that
        // notification.
        return shown == null ? null : nm.getNotificationChannel(shown.getChannelId());
    }

    private static void answerPermission(FragmentActivity activity, int grant) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is compared with the storage set.
        assertEquals(ContactPermissions.STORAGE_PERMISSIONS[0], request.requestedPermissions[0]);
        // Drops the started activity recorded before the answer, so a later getNextStartedActivity
        // returns what the answer itself starts.
        Shadows.shadowOf(activity).getNextStartedActivity();
        // grant is the result for that single permission: the tests pass 0
        // (PackageManager.PERMISSION_GRANTED) and -1 (PERMISSION_DENIED).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
    }

    /**
     * From the Profile tab, a sound file on the phone for calls (file picker, after the
     * storage permission) and a built-in sound for texts; an incoming call rings with the file
     * and a text that comes in is notified with the built-in sound, though a text was notified
     * with the old one before.
     */
    @Test
    public void chosenSoundsRingForCallsAndTexts() throws Exception {
        // An empty file is enough here, because the media info provider supplies every source's
        // duration.
        File sound = new File(Environment.getExternalStorageDirectory(), "Music/Chime.mp3");
        sound.getParentFile().mkdirs();
        sound.createNewFile();
        FragmentActivity ringtones = ringtones("3105550104");

        View calls = ProfileTab.page(ringtones, R.id.ringtone_viewpager, 0);
        calls.findViewById(R.id.custom_sound_layout).performClick();
        // Granted at the app level as well, so a later check of the permission agrees with the
        // answer given below.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ContactPermissions.STORAGE_PERMISSIONS);
        answerPermission(ringtones, 0);
        Intent pick = Shadows.shadowOf(ringtones).getNextStartedActivity();
        // The picker intent runs as its own activity; its result intent is then handed back to the
        // Ringtone screen as RESULT_OK.
        Activity picker = ProfileTab.start(pick);
        ListView files = picker.findViewById(R.id.file_picker_list);
        ProfileTab.openFile(files, "Music");
        ProfileTab.openFile(files, "Chime.mp3");
        Shadows.shadowOf(ringtones).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        assertEquals(sound.getAbsolutePath(), prefs.getString("pref_key_call_ringtone", null));
        // The shown name is the file name without its extension: Chime.mp3 becomes Chime.
        assertEquals("Chime", ((TextView) calls.findViewById(R.id.custom_sound_name)).getText().toString());

        // Sent before the new text sound is chosen, so the check at the end covers a text channel
        // that already existed with the old sound.
        earlierText("+13105550114");
        ListView builtIn = ProfileTab.page(ringtones, R.id.ringtone_viewpager, 1).findViewById(R.id.ringtone_sound_list);
        // Row 2 of the built-in list is Ting, stored as an android.resource URI built from the
        // package name and the raw resource id.
        builtIn.performItemClick(builtIn.getChildAt(2), 2, 2);
        String ting = "android.resource://" + ringtones.getPackageName() + "/" + R.raw.ting;
        assertEquals(ting, prefs.getString("pref_key_msg_ringtone", null));
        // Choosing a row also previews it, so a player given that URI must appear.
        ProfileTab.waitFor("preview of Ting", () -> played(ting));
        // Finished so the pushes below are handled with the screen closed.
        ringtones.finish();

        // Cleared so the preview's player cannot satisfy the call's check.
        players.clear();
        callAndText("CA104", "+13105550104");
        ProfileTab.waitFor("the call rings with the file", () -> played(sound.getAbsolutePath()));
        // The text channel must carry Ting even though the earlier text was notified with the old
        // sound.
        ProfileTab.waitFor("text notified with Ting", () -> Uri.parse(ting).equals(messageChannel().getSound()));
    }

    /**
     * The system picker's choice is kept (a cancelled one is not); the first row goes back to the
     * system default; a refused storage permission leads to the app's settings; a muted page
     * locks its rows, and muted calls ring and muted texts sound with nothing.
     */
    @Test
    public void systemPickerDefaultPermissionAndMute() throws Exception {
        FragmentActivity ringtones = ringtones("3105550105");
        View texts = ProfileTab.page(ringtones, R.id.ringtone_viewpager, 1);
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // Cancelled first, so the stored sound must still be null; then OK, which stores the
        // picked URI as a string.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            texts.findViewById(R.id.ringtone_sys).performClick();
            Intent system = Shadows.shadowOf(ringtones).getNextStartedActivity();
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, system.getAction());
            // The text page asks the system picker for notification sounds.
            assertEquals(RingtoneManager.TYPE_NOTIFICATION, system.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
            Shadows.shadowOf(ringtones).receiveResult(system, result, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
            assertEquals(result == Activity.RESULT_OK ? picked.toString() : null, prefs.getString("pref_key_msg_ringtone", null));
        }
        ListView builtIn = texts.findViewById(R.id.ringtone_sound_list);
        // Row 0 stores the system's default notification URI rather than one of the app's own
        // sounds.
        builtIn.performItemClick(builtIn.getChildAt(0), 0, 0);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString(), prefs.getString("pref_key_msg_ringtone", null));

        View calls = ProfileTab.page(ringtones, R.id.ringtone_viewpager, 0);
        calls.findViewById(R.id.custom_sound_layout).performClick();
        // With -1, the refused permission, the next activity is the app details settings page
        // rather than a file picker.
        answerPermission(ringtones, -1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(ringtones).getNextStartedActivity().getAction());

        earlierText("+13105550115");
        // Both switches are turned on while a notification shown with the earlier sound still
        // exists.
        calls.findViewById(R.id.ringtone_silent_switch).performClick();
        texts.findViewById(R.id.ringtone_silent_switch).performClick();
        assertTrue(prefs.getBoolean("pref_call_is_mute", false) && prefs.getBoolean("pref_msg_is_mute", false));
        // Muting the calls page hides its sound list and takes the click listener off its system
        // picker row.
        assertEquals(View.GONE, calls.findViewById(R.id.ringtone_sound_list).getVisibility());
        assertTrue(!calls.findViewById(R.id.ringtone_sys).hasOnClickListeners());
        ringtones.finish();

        players.clear();
        callAndText("CA105", "+13105550105");
        // The stored current calling number confirms the call push was handled; the text's channel
        // must have no sound.
        ProfileTab.waitFor("call and text came", () -> messageChannel().getSound() == null && "+13105550105".equals(
                prefs.getSettingPrefs().getString("pref_current_calling_number", "")));
        // Runs whatever is still posted on the main thread before checking, so a player created
        // late would still be counted.
        ShadowLooper.idleMainLooper();
        assertTrue("nothing rang", players.isEmpty());
    }
}
