/*
 * Drives the compose screen's bottom panel through real activity launches under Robolectric: the
 * emoji and emoticon keyboards with their delete key and recents, the attachment grid with emoji
 * settings, signature and clipboard, and the quick-reply screens. Every test starts from
 * startSignedIn, which wipes the static preference store and clip list, signs in and builds the
 * main screen into the shared field main. openCompose and openProfileEntry click through main, and
 * next builds whatever activity was started last. After each click the main looper is idled so
 * posted work lands before the views are read. The other settings test reuses these helpers and
 * this setup.
 */
package com.prinono.callfree.modules.msg.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prinono.callfree.TestApp;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.msg.keyboard.quickresponse.QuickResponseSettingsActivity;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiManagerActivity;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The compose screen's input panel, its attachment grid and clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ComposePanelsTest {

    /**
     * The main screen of the current test, written by startSignedIn and read by openCompose and
     * openProfileEntry, including from the other test class; it is static so those static helpers
     * can reach it.
     */
    static Activity main;

    /**
     * A fresh install (the app's preference store and the clip list are static, so they outlive
     * each test's application here), signed in, at MainActivity.
     */
    @Before
    public void setUp() throws Exception {
        startSignedIn();
    }

    static void startSignedIn() throws Exception {
        // The store and ComposeMessageActivity.clipHistory are static and outlive the per-test
        // application, so both are emptied first; otherwise one test's signature, style or clips
        // would show up in the next.
        SettingsStore.getInstance().getEditor().clear().commit();
        ComposeMessageActivity.clipHistory.clear();
        TestApp.signIn("212", "5550123");
        // Launching as the launcher would lets InitialActivity decide where to go, and next then
        // builds the screen it forwarded to.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = next(Robolectric.buildActivity(InitialActivity.class, launcher).setup().get());
    }

    /** Builds the activity that {@code from} started last. */
    static Activity next(Activity from) throws Exception {
        // Only the most recent start is returned; if the click started nothing the assertion names
        // the activity it came from.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        // The class is resolved from the intent's component name, so any activity of the app can
        // be built without being named in the test.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, which isShown checks and the ViewPager page lookup in
        // shownPage need, and the idle runs work the new screen posted while starting.
        Activity shown = Robolectric.buildActivity(cls, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return shown;
    }

    /** Messages tab, then its new-message button. */
    static ComposeMessageActivity openCompose() throws Exception {
        // The new-message button exists only on the Messages tab, so the tab is selected first.
        click(main, R.id.btn_tab_message);
        click(main, R.id.new_msg_floating_button);
        return (ComposeMessageActivity) next(main);
    }

    /** Profile tab, then an entry of its second group (2 emoji, 3 messaging settings). */
    static Activity openProfileEntry(int position) throws Exception {
        click(main, R.id.btn_tab_profile);
        // Positions count within this list only: 2 opens the emoji style manager and 3 the
        // messaging settings, as the other test class relies on.
        Shadows.shadowOf((ListView) main.findViewById(R.id.profile_second_group)).performItemClick(position);
        return next(main);
    }

    /**
     * Idles after the click so handlers and animations posted by it have run before the caller
     * asserts.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The page a ViewPager shows now. */
    static View shownPage(ViewPager pager) {
        // The page on screen is the child whose left edge equals the pager's horizontal scroll; a
        // page set without smooth scrolling and then laid out lines up exactly.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Thrown when no child lines up, for example before layout or mid-scroll.
        throw new AssertionError("no page shown");
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
     * has the id.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void panelTypesEmojiAndEmoticonsDeletesAndSetsTheSignature() throws Exception {
        ComposeMessageActivity compose = openCompose();
        EditText editor = compose.findViewById(R.id.embedded_text_editor);
        // The attachment button opens the emoji panel first.
        click(compose, R.id.attachment_button);
        assertTrue(compose.findViewById(R.id.emoji_view).isShown());

        // No recents yet: the keyboard opens on the first category, shown as plain emoji text.
        ViewPager emojiPager = compose.findViewById(R.id.emoji_pager);
        // With no recents stored, the pager starts on the first category rather than the recents
        // page.
        GridView faces = shownPage(emojiPager).findViewById(R.id.emoji_gridview);
        assertEquals("\uD83D\uDE00", text(faces.getChildAt(0), R.id.icon));
        // Cells 0 and 2 are tapped, so the editor gets the first and third emoji in that order.
        faces.getChildAt(0).performClick();
        faces.getChildAt(2).performClick();
        assertEquals("\uD83D\uDE00\uD83D\uDE02", editor.getText().toString());
        View delete = compose.findViewById(R.id.delete_btn);
        // The delete key acts on touch rather than click, so a down and an up are sent by hand.
        // One tap removes the whole last emoji, both halves of its surrogate pair, not a single
        // char.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("\uD83D\uDE00", editor.getText().toString());

        // The recents page lists what was typed, newest first.
        emojiPager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        GridView recents = compose.findViewById(0).findViewById(R.id.emoji_gridview);
        // Recents are stored as hex code point strings, newest first, so the emoji tapped second
        // leads.
        assertEquals("1f602", recents.getAdapter().getItem(0));
        assertEquals("1f600", recents.getAdapter().getItem(1));

        click(compose, R.id.emoticon_btn);
        GridView emoticons = shownPage((ViewPager) compose.findViewById(R.id.emoticon_keyboard_view)
                .findViewById(R.id.emoticons_keyboard_pager)).findViewById(R.id.gv_emoticon);
        // The first emoticon's text is read from the adapter, so the check does not depend on the
        // emoticon set.
        String face = (String) emoticons.getAdapter().getItem(0);
        emoticons.getChildAt(0).performClick();
        assertEquals("\uD83D\uDE00" + face, editor.getText().toString());

        // The attachment grid: Emoji opens the emoji settings, Signature edits the signature,
        // which the compose text takes at once.
        click(compose, R.id.attachment_grid_btn);
        // The grid's item positions are fixed: 0 emoji settings, 1 signature, 2 clipboard.
        GridView grid = compose.findViewById(R.id.top_menu_grid_view);
        assertTrue(grid.isShown());
        Shadows.shadowOf(grid).performItemClick(0);
        assertEquals(EmojiManagerActivity.class.getName(),
                Shadows.shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
        Shadows.shadowOf(grid).performItemClick(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((CustomDialog) dialog).getCustomView()).setText("Ann");
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ann", MessagingPreferenceActivity.getSignature(compose));
        // A new signature is put at once into the open compose text, after a newline.
        assertEquals("\uD83D\uDE00" + face + "\nAnn", editor.getText().toString());
    }

    @Test
    public void clipboardKeepsTwelveNewestUnlessPinnedAndComesBackFromItsFile() throws Exception {
        ComposeMessageActivity compose = openCompose();
        EditText editor = compose.findViewById(R.id.embedded_text_editor);
        click(compose, R.id.attachment_button);
        click(compose, R.id.attachment_grid_btn);
        // Item 2 swaps the grid for the clipboard panel.
        Shadows.shadowOf((GridView) compose.findViewById(R.id.top_menu_grid_view)).performItemClick(2);
        assertTrue(compose.findViewById(R.id.clipboard_view).isShown());

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The same text copied twice is kept once, so the second row stays empty.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "first"));
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "first"));
        ShadowLooper.idleMainLooper();
        assertEquals("first", text(compose, R.id.text_1));
        assertEquals("", text(compose, R.id.text_2));

        // Lock "first" from its long-press menu, then copy twelve more: the oldest unlocked one
        // drops out, the locked one stays.
        compose.findViewById(R.id.text_1).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.lock, 0);
        // Thirteen clips compete for twelve rows; the oldest unpinned one, "copy 1", is dropped.
        // The rest are listed newest first, so "copy 12" is row 1 and "copy 2" row 11. The pinned
        // "first" is kept in row 12.
        for (int i = 1; i <= 12; i++) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, "copy " + i));
        }
        ShadowLooper.idleMainLooper();
        assertEquals("copy 12", text(compose, R.id.text_1));
        assertEquals("copy 2", text(compose, R.id.text_11));
        assertEquals("first", text(compose, R.id.text_12));
        // Only the pinned row's image is checked here, as the marker that sets it apart.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.image_12).getVisibility());

        // Tapping a clip puts its text into the editor.
        compose.findViewById(R.id.text_1).performClick();
        assertEquals("copy 12", editor.getText().toString());

        // Clear keeps the locked clip; the list is saved and a new compose screen reads it back.
        click(compose, R.id.clear_clipboard_btn);
        assertEquals("first", text(compose, R.id.text_1));
        assertEquals("", text(compose, R.id.text_2));
        click(compose, R.id.back_btn);
        assertTrue(compose.findViewById(R.id.top_menu_grid_view).isShown());
        // The static list is emptied by hand so that its refill can only come from the saved file,
        // which the new compose screen reads without blocking; hence the wait before the checks.
        compose.finish();
        ComposeMessageActivity.clipHistory.clear();
        openCompose();
        TestApp.idleUntil(() -> !ComposeMessageActivity.clipHistory.isEmpty());
        assertEquals(1, ComposeMessageActivity.clipHistory.size());
        assertEquals("first", ComposeMessageActivity.clipHistory.get(0).text);
        assertTrue(ComposeMessageActivity.clipHistory.get(0).pinned);
    }

    @Test
    public void quickRepliesOpenFromTheComposeTipWhenAWatchIsPaired() throws Exception {
        // The permission is granted first so the app may read the bonded devices.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A bonded device of the wrist-watch class is what makes the compose screen show its
        // quick-reply tip dialog.
        BluetoothDevice watch = adapter.getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(watch).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.WEARABLE_WRIST_WATCH)));
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(watch));

        ComposeMessageActivity compose = openCompose();
        // Accepting the tip opens the quick-reply settings, which start from a default list with
        // "Yes" first.
        ShadowDialog.getLatestDialog().findViewById(R.id.like_us_yes).performClick();
        Activity settings = next(compose);
        assertEquals(QuickResponseSettingsActivity.class, settings.getClass());
        ListView list = settings.findViewById(R.id.response_list);
        assertEquals("Yes", list.getAdapter().getItem(0));

        settings.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        CustomDialog add = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.getCustomView()).setText("Driving, call you back");
        add.findViewById(R.id.custom_dialog_positive).performClick();
        assertEquals("Driving, call you back", list.getAdapter().getItem(0));
        // A new reply goes to the top, and the whole list is stored as a JSON array under
        // pref_quick_response_list.
        assertEquals("[\"Driving, call you back\",\"Yes\",\"No\",\"OK\",\"On my way\",\"Call you later\",\"Thanks!\"]",
                SettingsStore.getInstance().getString("pref_quick_response_list", null));
        // Shown once only.
        openCompose();
        assertFalse(SettingsStore.getInstance().getBoolean("compose_btm_respo_wear_tips_dialog", true));
    }

    @Test
    public void quickReplyListIsEditedInPlaceAndTickedRepliesAreDeleted() throws Exception {
        // Seeding the stored JSON makes the screen load exactly these four replies.
        SettingsStore.getInstance().putString("pref_quick_response_list", "[\"A\",\"B\",\"C\",\"D\"]");
        ActivityController<QuickResponseSettingsActivity> screen =
                Robolectric.buildActivity(QuickResponseSettingsActivity.class).setup().visible();
        Activity settings = screen.get();
        ListView list = settings.findViewById(R.id.response_list);

        // An empty reply is refused; an edit replaces the reply where it stands.
        settings.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Tapping a row opens the same dialog with its text filled in, and the result replaces
        // that row in place, not at the top.
        Shadows.shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        CustomDialog edit = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("B", ((EditText) edit.getCustomView()).getText().toString());
        ((EditText) edit.getCustomView()).setText("B2");
        edit.findViewById(R.id.custom_dialog_positive).performClick();
        assertEquals("[\"A\",\"B2\",\"C\",\"D\"]", SettingsStore.getInstance().getString("pref_quick_response_list", null));

        // The delete menu item opens a separate screen with tick boxes.
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_delete);
        Activity delete = next(settings);
        ListView ticks = delete.findViewById(R.id.response_list);
        // Rows 0, 2 and 3 are ticked and then 3 is tapped again, which unticks it, so "A" and "C"
        // are deleted and "B2" and "D" remain.
        Shadows.shadowOf(ticks).performItemClick(0);
        Shadows.shadowOf(ticks).performItemClick(2);
        Shadows.shadowOf(ticks).performItemClick(3);
        Shadows.shadowOf(ticks).performItemClick(3);
        delete.findViewById(R.id.delete_btn).performClick();
        assertTrue(delete.isFinishing());
        assertEquals("[\"B2\",\"D\"]", SettingsStore.getInstance().getString("pref_quick_response_list", null));

        // Back on the list, it reloads what the delete screen stored.
        screen.pause().stop().restart().start().resume();
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("D", list.getAdapter().getItem(1));
    }
}
