/*
 * Exercises the recorded calls screen, RecordVoiceListActivity: recordings put on the backend for
 * a signed-in user through RecordApi, the merge of the server list into RecordInfo rows kept by
 * RecordInfoManager, and the actions on each row. The tests open the screen, wait with idleUntil
 * for the loading dialog or the list to settle, and find rows by their shown name with row. They
 * then read back both the backend's list and the local rows to see that each action reached both.
 * Times are seconds since the epoch, which is why DAY is 86400.
 */
package com.prinono.callfree.modules.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.dial.FragmentDial;
import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.main.MainTabsFragment;
import com.prinono.callfree.modules.player.PlayerController;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import backend.BackendServer;
import backend.RecordApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The recorded calls screen, opened from the Profile tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordedCallsTest {

    private static final long DAY = 86400;
    /**
     * Taken once per test instance, so every start time in a test is relative to the same moment.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Test
    public void recordedCallsFromTheProfileTab() throws Exception {
        BackendServer backend = TestApp.backend();
        BackendServer.User user = TestApp.signIn("1", "2025550140");
        // The returned url locates CA-job-1's file and is used below to find where its download
        // lands.
        String url = RecordApi.record(backend, user.uid, "CA-job-1", "2025550140", "4155550100", now - 3600, 5, 0);
        // 27 days old; the first assertion below shows it with 3 days left.
        RecordApi.record(backend, user.uid, "CA-job-2", "4155550101", "2025550140", now - 27 * DAY, 3, 1);
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the download proceeds without a permission request.
        Shadows.shadowOf(app).grantPermissions(ContactPermissions.STORAGE_PERMISSIONS);
        // The system side: the downloader's service, and the phone's external storage.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(new Intent()));
        // Points external storage at CallUtils.externalStorageDir, so the path CallUtils builds
        // for the recording lies under the directory Robolectric reports.
        ShadowEnvironment.setExternalStorageDirectory(CallUtils.externalStorageDir.toPath());

        // start runs the launcher flow into MainActivity.
        Activity home = start();
        home.findViewById(R.id.btn_tab_profile).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = home.findViewById(R.id.profile_first_group);
        // Clicks the row whose adapter id is 13, wherever it sits in the group; the screen it asks
        // for is then built from the started intent.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == 13) {
                menu.performItemClick(menu.getChildAt(i), i, 13);
            }
        }
        ActivityController<RecordVoiceListActivity> opened = Robolectric.buildActivity(RecordVoiceListActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().visible();
        RecordVoiceListActivity screen = opened.get();
        RecyclerView all = screen.findViewById(R.id.record_list);
        // Two recordings give three children: the list keeps one child beyond its recordings, as
        // the later counts of 2 and then 1 show.
        idleUntil(() -> all.getChildCount() == 3);
        // Recording 1 is the 27-day-old one, named first as the older; age and days left add to 30
        // across these tests, such as 27 and 3, 25 and 5, and 2 and 28.
        assertEquals("Deleted from the server in 3 days", text(row(all, "Recording 1"), R.id.tv_record_expire_mine));

        // Tap: download from the server; tap again: play, pause, seek.
        row(all, "Recording 2").performClick();
        // The first tap only downloads; the row gains its edit button once the file is there, and
        // the second tap plays.
        File file = new File(CallUtils.getRecordFilePath(screen, "Record", url));
        idleUntil(file::exists);
        // 44 + 5 * 8000 = 40044 bytes.
        assertEquals(44 + 5 * 8000, file.length());
        // Robolectric's media player needs media info for each data source; 5000 ms here leaves
        // room to seek to 4 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        View newest = row(all, "Recording 2");
        assertEquals(View.VISIBLE, newest.findViewById(R.id.tv_edit).getVisibility());
        newest.performClick();
        // 2.5 s of main-thread clock; the row shows whole seconds, so 00:02.
        idleFor(2500);
        PlayerController player = PlayerController.getInstance(screen);
        assertTrue(player.isPlaying());
        assertEquals("00:02", text(newest, R.id.tv_current_time));
        newest.findViewById(R.id.iv_play).performClick();
        assertFalse(player.isPlaying());
        SeekBar bar = newest.findViewById(R.id.seek_bar_controls);
        // Called as a user seek: progress 4 becomes position 4000 ms, so progress counts seconds,
        // shown as 00:04.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4, true);
        ShadowLooper.idleMainLooper();
        assertEquals(4000, player.getCurrentPosition());
        assertEquals("00:04", text(newest, R.id.tv_current_time));

        // Share, rename, favourite.
        newest.findViewById(R.id.tv_share_btn).performClick();
        // The started intent wraps, in EXTRA_INTENT, the ACTION_SEND intent that carries the
        // recording as EXTRA_STREAM.
        Intent share = Shadows.shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        newest.findViewById(R.id.tv_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) ((CustomDialog) rename).getContentView()).setText("Lawyer");
        // The dialog's content view is the name field; confirming saves the name to the local row
        // of CA-job-1.
        rename.findViewById(R.id.custom_dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Lawyer", stored(user.uid, "CA-job-1").display_name);
        // Favouriting Lawyer makes it appear on tab 1, favourites; the test then returns to tab 0
        // for the rest.
        row(all, "Lawyer").findViewById(R.id.cb_favourite).performClick();
        assertTrue(stored(user.uid, "CA-job-1").favourite);
        ((TabLayout) screen.findViewById(R.id.record_voice_tab_flag)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertNotNull(row(tab(screen, 1).findViewById(R.id.record_list), "Lawyer"));
        ((TabLayout) screen.findViewById(R.id.record_voice_tab_flag)).getTabAt(0).select();
        ShadowLooper.idleMainLooper();

        // Search by name, then select one and delete it on the server and here.
        ((SearchView) screen.findViewById(R.id.menu_search)).setQuery("Law", true);
        ShadowLooper.idleMainLooper();
        // The search hides rows that do not match with View.GONE rather than removing them, so row
        // still finds Recording 1.
        assertEquals(View.GONE, row(all, "Recording 1").getVisibility());
        // Edit mode brings selection boxes; only Lawyer is selected before the delete.
        Shadows.shadowOf(screen).clickMenuItem(R.id.menu_edit);
        ShadowLooper.idleMainLooper();
        row(all, "Lawyer").findViewById(R.id.cb_selected).performClick();
        tab(screen, 0).findViewById(R.id.delete_btn).performClick();
        // The delete must reach the server first; then the row, the downloaded file and the local
        // row go, leaving one local row.
        confirm();
        idleUntil(() -> !RecordApi.recordings(backend, user.uid).contains("CA-job-1"));
        idleUntil(() -> all.getChildCount() == 2);
        assertFalse(file.exists());
        assertEquals(1, RecordInfoManager.getInstance(screen).queryRecords(user.uid).size());

        // Select all, delete, then the empty state's "make a call" goes to the Dial tab.
        Shadows.shadowOf(screen).clickMenuItem(R.id.menu_edit);
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // In edit mode every ImageButton on the toolbar is clicked, and this selects every row, as
        // the empty server list afterwards shows.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        tab(screen, 0).findViewById(R.id.delete_btn).performClick();
        confirm();
        idleUntil(() -> RecordApi.recordings(backend, user.uid).isEmpty());
        // With nothing left, the list keeps only its one extra child and the page shows its
        // empty-state button.
        idleUntil(() -> all.getChildCount() == 1);
        View empty = tab(screen, 0).findViewById(R.id.empty_btn);
        assertTrue(empty.isShown());
        empty.performClick();
        // 500 ms for the button's action: the screen finishes and the home activity's tabs show
        // the Dial tab.
        idleFor(500);
        assertTrue(screen.isFinishing());
        // The finished screen is taken through pause, stop and destroy before the home tabs are
        // read.
        opened.pause().stop().destroy();
        MainTabsFragment tabs = (MainTabsFragment) ((MainActivity) home).getSupportFragmentManager().findFragmentByTag(MainTabsFragment.PAGE_NAME);
        assertTrue(tabs.getCurrentFragment() instanceof FragmentDial);
    }

    @Test
    public void serverListMergesIntoLocalRecordsByCallUuid() throws Exception {
        BackendServer backend = TestApp.backend();
        TestApp.signIn("1", "2025550151");
        // CA-m-9 is saved while another account is signed in, so it belongs to that account and
        // must not show for the next one.
        local("CA-m-9", "Other", "30");
        BackendServer.User user = TestApp.signIn("1", "2025550150");
        RecordApi.record(backend, user.uid, "CA-m-1", "2025550150", "4155550100", now - 2 * DAY, 60, 0);
        RecordApi.record(backend, user.uid, "CA-m-2", "4155550101", "2025550150", now - 3600, 30, 1);
        // What an earlier visit left: CA-m-1 renamed, with 30 days left then; the name counter at 1.
        local("CA-m-1", "Dentist", "30");
        // CA-m-1 is stored as "30" two days ago; a visit rewrites it from the server to "28". With
        // Dentist already named and the counter at 1, the only unnamed recording becomes Recording
        // 2 and the counter becomes 2.
        SettingsStore.getInstance().putInt("radioCounter", 1);
        // The second visit must neither add rows nor advance the counter, as the checks after the
        // loop confirm.
        for (int visit = 0; visit < 2; visit++) {
            RecyclerView all = open().findViewById(R.id.record_list);
            assertEquals(3, all.getChildCount());
            assertEquals("Deleted from the server in 28 days", text(row(all, "Dentist"), R.id.tv_record_expire_mine));
            assertNotNull(row(all, "Recording 2"));
        }
        // Two local rows: the merge matches by CallUUID without duplicating, and CA-m-9 stays out.
        assertEquals(2, RecordInfoManager.getInstance(RuntimeEnvironment.getApplication()).queryRecords(user.uid).size());
        assertEquals("28", stored(user.uid, "CA-m-1").expired);
        assertEquals(2, SettingsStore.getInstance().getInt("radioCounter"));
    }

    @Test
    public void expiryWarnsFromFiveDaysLeftAndTheServerDropsOldRecordings() throws Exception {
        BackendServer backend = TestApp.backend();
        BackendServer.User user = TestApp.signIn("1", "2025550170");
        RecordApi.record(backend, user.uid, "CA-e-1", "2025550170", "4155550100", now - 25 * DAY, 10, 0);
        RecordApi.record(backend, user.uid, "CA-e-2", "2025550170", "4155550101", now - 24 * DAY, 10, 0);
        RecordApi.record(backend, user.uid, "CA-e-3", "2025550170", "4155550102", now - 31 * DAY, 10, 0);
        RecordVoiceListActivity screen = open();
        RecyclerView all = screen.findViewById(R.id.record_list);
        assertEquals(3, all.getChildCount());
        // By the time the list is shown the server no longer holds the 31-day-old CA-e-3, so three
        // children are two recordings plus the extra child.
        assertFalse(RecordApi.recordings(backend, user.uid).contains("CA-e-3"));
        TextView five = row(all, "Recording 1").findViewById(R.id.tv_record_expire_mine);
        TextView six = row(all, "Recording 2").findViewById(R.id.tv_record_expire_mine);
        // 25 days old leaves 5 days, shown in red; 24 days old leaves 6, shown in the hint colour,
        // so the warning starts at five days.
        assertEquals("Deleted from the server in 5 days", five.getText().toString());
        assertEquals(ContextCompat.getColor(screen, R.color.secondary_olor_red), five.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(screen, R.color.searchbox_hint_text_color), six.getCurrentTextColor());
        View tip = screen.findViewById(R.id.record_tip_layout);
        // Closing the tip hides it, and a newly opened screen does not show it again, so the close
        // is remembered across openings.
        assertTrue(tip.isShown());
        screen.findViewById(R.id.record_tip_close).performClick();
        assertFalse(tip.isShown());
        assertFalse(open().findViewById(R.id.record_tip_layout).isShown());
    }

    @Test
    public void deleteNeedsTheNetworkAndTheServer() throws Exception {
        BackendServer backend = TestApp.backend();
        // A neighbour's recording on the same backend, checked at the end to be untouched by this
        // user's deletes.
        BackendServer.User neighbour = TestApp.signIn("1", "2025550181");
        RecordApi.record(backend, neighbour.uid, "CA-d-9", "2025550181", "4155550100", now - DAY, 10, 0);
        BackendServer.User user = TestApp.signIn("1", "2025550180");
        RecordApi.record(backend, user.uid, "CA-d-1", "2025550180", "4155550100", now - 2 * DAY, 10, 0);
        RecordApi.record(backend, user.uid, "CA-d-2", "2025550180", "4155550101", now - DAY, 10, 0);
        RecordVoiceListActivity screen = open();
        RecyclerView all = screen.findViewById(R.id.record_list);
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the offline part.
        NetworkInfo online = cm.getActiveNetworkInfo();

        // Offline: nothing is sent and nothing is removed.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        row(all, "Recording 1").findViewById(R.id.tv_delete_btn).performClick();
        confirm();
        // With no active network the delete is refused with a toast and nothing changes: two
        // recordings on the server, three children.
        assertEquals(screen.getString(R.string.network_is_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(2, RecordApi.recordings(backend, user.uid).size());
        assertEquals(3, all.getChildCount());

        // From the FAVORITES tab, then from the ALL tab.
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        // Recording 2 is favourited so that it can be deleted from the favourites tab.
        row(all, "Recording 2").findViewById(R.id.cb_favourite).performClick();
        TabLayout tabs = screen.findViewById(R.id.record_voice_tab_flag);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        RecyclerView favourites = tab(screen, 1).findViewById(R.id.record_list);
        row(favourites, "Recording 2").findViewById(R.id.tv_delete_btn).performClick();
        confirm();
        // The favourites list falls to its one extra child, and the server keeps only CA-d-1.
        idleUntil(() -> favourites.getChildCount() == 1);
        assertEquals(Collections.singletonList("CA-d-1"), RecordApi.recordings(backend, user.uid));
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        // The ALL tab has dropped the row deleted from favourites as well.
        assertEquals(2, all.getChildCount());
        row(all, "Recording 1").findViewById(R.id.tv_delete_btn).performClick();
        confirm();
        idleUntil(() -> all.getChildCount() == 1);
        assertTrue(RecordApi.recordings(backend, user.uid).isEmpty());
        assertTrue(RecordInfoManager.getInstance(screen).queryRecords(user.uid).isEmpty());
        // Only the signed-in user's recordings were removed; the neighbour's remain.
        assertEquals(Collections.singletonList("CA-d-9"), RecordApi.recordings(backend, neighbour.uid));
    }

    /** Opens the screen and waits for the server's list. */
    private static RecordVoiceListActivity open() throws InterruptedException {
        RecordVoiceListActivity screen = Robolectric.buildActivity(RecordVoiceListActivity.class).setup().visible().get();
        // The screen shows a loading dialog during setup; open waits until it is hidden, when the
        // server list has been applied.
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());
        return screen;
    }

    /** A row kept on the phone for the signed-in user. */
    private static void local(String callUuid, String name, String expired) {
        RecordInfo info = new RecordInfo();
        info.CallUUID = callUuid;
        info.RecordingUrl = "http://recordings.invalid/" + callUuid;
        // Two days before now, in seconds; save must succeed for the row to exist.
        info.StartTime = System.currentTimeMillis() / 1000 - 2 * DAY;
        info.display_name = name;
        info.expired = expired;
        assertTrue(info.save());
    }

    private static void confirm() {
        // Confirms the latest dialog through its positive button, then runs the main thread so the
        // confirmation is handled.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Activity start() {
        // Launched as a launcher tap would be; the intent InitialActivity starts is then used to
        // build MainActivity.
        Activity first = Robolectric.buildActivity(InitialActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        return Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(first).getNextStartedActivity()).setup().visible().get();
    }

    /** The page of tab 0 (all) or 1 (favourites). */
    private static View tab(RecordVoiceListActivity screen, int tab) {
        ViewPager pager = screen.findViewById(R.id.record_voice_viewpager_flag);
        // The fragment for the position comes from the pager's adapter, and its view is the tab's
        // page.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    /** The row named name (null for none). */
    private static View row(RecyclerView list, String name) {
        // Only laid-out children are searched, so a row scrolled out of view is not found; a child
        // with no tv_name, such as the extra child, is skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tv_name);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RecordInfo stored(String uid, String callUuid) {
        // Null when the uid has no row with that CallUUID; callers dereference the result
        // directly.
        for (RecordInfo info : RecordInfoManager.getInstance(RuntimeEnvironment.getApplication()).queryRecords(uid)) {
            if (callUuid.equals(info.CallUUID)) {
                return info;
            }
        }
        return null;
    }

    /** Runs the main thread (its clock too) until done, for at most 10 s. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper's clock by 50 ms and sleeps 10 ms of real time so
        // background threads can progress; 200 rounds give 10 s of looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Checked once more, so a condition never met fails the test here.
        assertTrue(done.getAsBoolean());
    }

    private static void idleFor(long millis) {
        // Advances only the main looper, by millis of its clock, running what falls due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
