/*
 * Tests the appearance screen (WallpaperActivity, reached from row 1 of the Profile tab's second
 * list), whose pager holds a Color page (index 0), a Font page (1) and a Font size page (2). Each
 * choice is checked in the SettingsStore singleton that the screen writes to. One test then
 * receives a text and checks that its bubble in the conversation uses the saved style, colour,
 * font and size. The helpers switch pager pages (tab), send real touch sequences to RecyclerView
 * tiles (touch), pick a bubble style in its dialog (chooseStyle), and read the resource a bubble's
 * background came from (backgroundOf).
 */
package com.prinono.callfree.modules.profile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.common.theme.font.FontItem;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.settings.wallpaper.BubbleStyleResources;
import com.prinono.callfree.modules.settings.wallpaper.WallpaperActivity;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.MessageApi;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {

    /**
     * The same singleton the app writes to; each check reads back what a choice saved.
     */
    private final SettingsStore prefs = SettingsStore.getInstance();

    private static View tab(FragmentActivity appearance, int index) {
        // Page 0 is Color, 1 is Font and 2 is Font size, as the tests below use them.
        return ProfileTab.page(appearance, R.id.setting_viewpager, index);
    }

    /** A tap (or a long press) on a tile of a RecyclerView list, as a finger gives it. */
    private static void touch(RecyclerView list, int position, boolean longPress) {
        // getChildAt counts attached children, so position equals the adapter position only while
        // the list is not scrolled.
        View tile = list.getChildAt(position);
        // The centre of the tile: for example, a tile with left 0 and width 200 gives x = 100.
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down 50 ms for a tap or 1000 ms for a long press, well past the
        // platform's long-press timeout, before the up event with the same down time.
        ShadowLooper.idleMainLooper(longPress ? 1000 : 50, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void chooseStyle(View colorTab, int style) {
        // Opens the style dialog, clicks grid item style (passing it as both position and id), and
        // confirms with the positive button.
        colorTab.findViewById(R.id.bubble_style_setting_text).performClick();
        GridView styles = ShadowDialog.getLatestDialog().findViewById(R.id.gv_bubble_style_dialog);
        styles.performItemClick(styles.getChildAt(style), style, style);
        ProfileTab.press(BUTTON_POSITIVE);
    }

    private static int backgroundOf(TextView bubble) {
        // The resource id the background drawable was created from, compared with the ids in
        // BubbleStyleResources.
        return Shadows.shadowOf(bubble.getBackground()).getCreatedFromResId();
    }

    /**
     * From the Profile tab, a bubble style and the received bubble's colour (Color tab), a
     * font file picked with the font picker (Font tab) and a text size (Font size tab); a text
     * that then comes in shows with them in its conversation (MessageCursorAdapter).
     */
    @Test
    public void appearanceChoicesShowInTheConversation() throws Exception {
        // A phone of its own: the app there remembers no other account's Play purchase to bind.
        TestApp.reinstall();
        // buyPlan gives the user a number; the text below is delivered to that number.
        TestApp.signIn("1", "3105550103");
        BackendServer.User user = TestApp.buyPlan("212");
        // A small file in a Fonts folder on external storage, for the picker to list. The test
        // later expects its absolute path to be saved and its name to be the typeface family.
        File font = new File(Environment.getExternalStorageDirectory(), "Fonts/Handwriting.ttf");
        font.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(font)) {
            out.write(new byte[]{0, 1, 0, 0});
        }
        // Storage permissions are granted before the picker has to list the files.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ContactPermissions.storagePermissions);
        FragmentActivity appearance = ProfileTab.start(ProfileTab.tap(ProfileTab.open(), R.id.profile_second_group, 1));

        View color = tab(appearance, 0);
        chooseStyle(color, 3);
        // Style index 3 is saved as 3 in pref_bubble_style_index.
        assertEquals(3, prefs.getInt("pref_bubble_style_index", -1));
        ListView demo = color.findViewById(R.id.color_demonstration_list);
        // The first demo row is clicked before the colour dialog opens; the colour then lands in
        // the received-bubble key.
        demo.performItemClick(demo.getChildAt(0), 0, 0);
        color.findViewById(R.id.bubble_color_setting_text).performClick();
        // The swatch is found in the dialog's row1 by its tag, which is the colour string.
        ShadowDialog.getLatestDialog().findViewById(R.id.row1).findViewWithTag("#FF3F51B5").performClick();
        ProfileTab.press(BUTTON_POSITIVE);
        assertEquals(0xFF3F51B5, prefs.getInt("pref_rece_bubble_background_color", -1));

        RecyclerView fonts = tab(appearance, 1).findViewById(R.id.font_bottom_list);
        // Tile 0 starts the font picker. The list then holds two tiles; a picked font adds a
        // third.
        touch(fonts, 0, false);
        Intent pick = Shadows.shadowOf(appearance).getNextStartedActivity();
        Activity picker = ProfileTab.start(pick);
        ListView files = picker.findViewById(android.R.id.list);
        ProfileTab.openFile(files, "Fonts");
        ProfileTab.openFile(files, "Handwriting.ttf");
        // The picker finishes itself once the file is confirmed.
        ProfileTab.press(BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        // Robolectric does not hand results back by itself, so the picker's result intent is
        // passed to the appearance screen for the pick request.
        Shadows.shadowOf(appearance).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(font.getAbsolutePath(), prefs.getString("pref_key_select_font_file", null));
        assertEquals(3, fonts.getAdapter().getItemCount());

        SeekBar size = tab(appearance, 2).findViewById(R.id.font_size_seek_bar);
        // The listener is called directly with progress 50 and fromUser true. The test expects
        // that to save a size of 20 and to switch on the custom look.
        Shadows.shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 50, true);
        assertEquals(20f, prefs.getFloat("pref_compose_send_text_size", -1), 0.01f);
        assertTrue(prefs.getBoolean("pref_key_use_custom_settings", false));

        // The text arrives as an FCM push. waitFor runs the messaging services until the content
        // provider holds the body.
        ProfileTab.push(MessageApi.deliver(TestApp.backend(), "+14155550103", user.number, "See you at seven"));
        long[] thread = {-1};
        ProfileTab.waitFor("text received", () -> {
            try (Cursor c = appearance.getContentResolver().query(Uri.parse("content://tf_sms"), new String[]{"thread_id"},
                    "body = ?", new String[]{"See you at seven"}, null)) {
                // The assignment inside the condition keeps the thread id in the one-slot array,
                // which the lambda can write although it cannot assign a local, and requires the
                // id to be positive.
                return c.moveToFirst() && (thread[0] = c.getLong(0)) > 0;
            }
        });
        ListView history = ProfileTab.start(ComposeMessageActivity.createIntent(appearance, thread[0])).findViewById(R.id.history);
        // The list binds its rows later, so the test waits for at least one child; the last child
        // is the newest message.
        ProfileTab.waitFor("text shown", () -> history.getChildCount() > 0);
        TextView bubble = history.getChildAt(history.getChildCount() - 1).findViewById(R.id.text_view);
        assertEquals("See you at seven", bubble.getText().toString());
        assertEquals(20f, bubble.getTextSize(), 0.01f);
        // Robolectric's typeface shadow reports the font file's name as the family name.
        assertEquals(font.getName(), Shadows.shadowOf(bubble.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(BubbleStyleResources.receiveBubbleIds[3], backgroundOf(bubble));
        // The received colour is applied to the bubble background as an SRC_IN filter.
        // PorterDuffColorFilter compares by colour and mode, so a new instance can be used in the
        // check.
        assertEquals(new PorterDuffColorFilter(0xFF3F51B5, PorterDuff.Mode.SRC_IN), bubble.getBackground().getColorFilter());
    }

    /**
     * The Color tab: white text for received texts is kept apart from "default" (white, not
     * black, in the preview); "Default" and the first bubble style undo the choices, and with
     * nothing left custom the custom look is off again.
     */
    @Test
    public void colourChoicesAndTheirResets() {
        // Built directly, with no sign-in; only the Color page and its settings are used.
        FragmentActivity appearance = Robolectric.buildActivity(WallpaperActivity.class).setup().visible().get();
        View color = tab(appearance, 0);
        ListView demo = color.findViewById(R.id.color_demonstration_list);
        demo.performItemClick(demo.getChildAt(0), 0, 0);
        color.findViewById(R.id.text_color_setting_text).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.hex)).setText("FFFFFFFF");
        ProfileTab.press(BUTTON_POSITIVE);
        // The key holds -2 and not the colour's own value, while the preview still shows white
        // text.
        assertEquals(-2, prefs.getInt("pref_compose_rece_text_sms_color", 0));
        assertEquals(Color.WHITE, ((TextView) demo.getChildAt(0).findViewById(R.id.text_view)).getCurrentTextColor());

        chooseStyle(color, 5);
        color.findViewById(R.id.text_color_setting_text).performClick();
        // The neutral button (Default) sets the key to -1 and turns the preview text black. The
        // custom flag stays on because style 5 is still chosen.
        ProfileTab.press(BUTTON_NEUTRAL);
        assertEquals(-1, prefs.getInt("pref_compose_rece_text_sms_color", 0));
        assertTrue("the bubble style is still custom", prefs.getBoolean("pref_key_use_custom_settings", false));
        TextView received = demo.getChildAt(0).findViewById(R.id.text_view);
        assertEquals(Color.BLACK, received.getCurrentTextColor());
        assertEquals(BubbleStyleResources.receiveBubbleIds[5], backgroundOf(received));

        chooseStyle(color, 0);
        // Choosing style 0 stores -1, not 0. With no custom choice left, the custom flag goes off.
        assertEquals(-1, prefs.getInt("pref_bubble_style_index", 0));
        assertFalse(prefs.getBoolean("pref_key_use_custom_settings", true));
        assertEquals(BubbleStyleResources.receiveBubbleIds[0], backgroundOf(demo.getChildAt(0).findViewById(R.id.text_view)));
    }

    /**
     * The Font tab keeps its tiles across visits (font_list_file) and deletes a font in edit mode,
     * going back to the default; the Font size tab saves nothing until its bar is moved.
     */
    @Test
    public void fontTilesAreKeptAndDeletedAndSizeWaitsForAMove() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ContactPermissions.storagePermissions);
        FragmentActivity appearance = Robolectric.buildActivity(WallpaperActivity.class).setup().visible().get();
        // Tile 0 starts the picker; the result below is built by hand instead of coming from a
        // real picker.
        touch((RecyclerView) tab(appearance, 1).findViewById(R.id.font_bottom_list), 0, false);
        FontItem picked = new FontItem();
        picked.mGridType = 5;
        picked.mFilePath = "/sdcard/Fonts/Serif.ttf";
        picked.mFontName = "Serif";
        // The picked font travels back as a FontItem under the "font_item" extra.
        Shadows.shadowOf(appearance).receiveResult(Shadows.shadowOf(appearance).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("font_item", picked));
        assertEquals("/sdcard/Fonts/Serif.ttf", prefs.getString("pref_key_select_font_file", null));
        // Opening the size page without moving its bar leaves the size key reading -1, the default
        // passed to getFloat.
        tab(appearance, 2);
        assertEquals(-1f, prefs.getFloat("pref_compose_send_text_size", -1), 0f);

        // A new screen instance shows the picked font, so the tiles come from stored data and not
        // from the first instance: three tiles, with the third, Serif, selected.
        FragmentActivity again = Robolectric.buildActivity(WallpaperActivity.class).setup().visible().get();
        RecyclerView fonts = tab(again, 1).findViewById(R.id.font_bottom_list);
        assertEquals(3, fonts.getAdapter().getItemCount());
        TextView serif = fonts.getChildAt(2).findViewById(R.id.font_setting_text);
        assertEquals("Serif", serif.getText().toString());
        assertEquals(R.drawable.edge_selected, backgroundOf(serif));
        // A long press puts the list in edit mode and shows the tile's delete button. A tap in
        // that mode deletes the tile, clears the font key, turns the custom look off and selects
        // tile 1 again.
        touch(fonts, 2, true);
        assertEquals(View.VISIBLE, fonts.getChildAt(2).findViewById(R.id.font_setting_delete).getVisibility());
        touch(fonts, 2, false);
        assertEquals(2, fonts.getAdapter().getItemCount());
        assertNull(prefs.getString("pref_key_select_font_file", null));
        assertFalse(prefs.getBoolean("pref_key_use_custom_settings", true));
        assertEquals(R.drawable.edge_selected, backgroundOf((TextView) fonts.getChildAt(1).findViewById(R.id.font_setting_text)));
    }
}
