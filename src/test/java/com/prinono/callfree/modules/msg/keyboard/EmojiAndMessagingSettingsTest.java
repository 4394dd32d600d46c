/*
 * Checks the emoji style setting and the messaging settings from the Profile tab, and how each
 * reaches the compose screen. A style is stored as a number string under kbd_emoji_style, and the
 * grid marks it with a selected-circle drawable. A style that needs a plugin package leaves the
 * stored value unchanged and shows a plugin page until the package is installed. The messaging
 * tests tap preference rows by key and look for changes in an open conversation's text and in the
 * dependent preferences. Each test starts from ComposePanelsTest.startSignedIn, so stored settings
 * never carry over.
 */
package com.prinono.callfree.modules.msg.keyboard;

import static com.prinono.callfree.modules.msg.keyboard.ComposePanelsTest.click;
import static com.prinono.callfree.modules.msg.keyboard.ComposePanelsTest.next;
import static com.prinono.callfree.modules.msg.keyboard.ComposePanelsTest.openCompose;
import static com.prinono.callfree.modules.msg.keyboard.ComposePanelsTest.openProfileEntry;
import static com.prinono.callfree.modules.msg.keyboard.ComposePanelsTest.shownPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.viewpager.widget.ViewPager;

import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiManagerActivity;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiMediumActivity;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Emoji style settings and messaging settings, both opened from the Profile tab. */
@RunWith(RobolectricTestRunner.class)
public class EmojiAndMessagingSettingsTest {

    /**
     * The package whose presence the plugin style checks, and which the store link opens.
     */
    private static final String COLOR_EMOJI = "com.emojifamily.emoji.keyboard.style.coloremoji";

    @Before
    public void setUp() throws Exception {
        ComposePanelsTest.startSignedIn();
    }

    private static String style() {
        return SettingsStore.getInstance().getString("kbd_emoji_style", null);
    }

    /**
     * A cell counts as marked when its indicator drawable was created from the selected-circle
     * resource; getView is called fresh, so this follows the adapter's current state.
     */
    private static boolean marked(GridView grid, int position) {
        ImageView indicator = grid.getAdapter().getView(position, null, grid).findViewById(R.id.selected_indicator);
        return Shadows.shadowOf(indicator.getDrawable()).getCreatedFromResId() == R.drawable.ic_selected_circle_pry_clr;
    }

    @Test
    public void styleChosenFromProfileIsMarkedOnTheComposeKeyboard() throws Exception {
        Activity manager = openProfileEntry(2);
        assertEquals(EmojiManagerActivity.class, manager.getClass());
        // The first style in the manager stores "2".
        Shadows.shadowOf((GridView) manager.findViewById(R.id.emoji_gridview)).performItemClick(0);
        assertEquals("2", style());

        ComposeMessageActivity compose = openCompose();
        click(compose, R.id.attachment_button);
        ViewPager pager = compose.findViewById(R.id.emoji_pager);
        // Page 2 of the compose emoji pager is its style page, which reads the same stored value.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        GridView styles = shownPage(pager).findViewById(R.id.emoji_gridview);
        assertTrue(marked(styles, 0));
        assertFalse(marked(styles, 2));

        // The keyboard's own style page chooses too.
        Shadows.shadowOf(styles).performItemClick(2);
        assertEquals("0", style());
        assertEquals(compose.getString(R.string.change_emoji_plugin_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(marked(styles, 2));
    }

    @Test
    public void pluginStyleShowsItsPluginPageUntilInstalled() throws Exception {
        Activity manager = openProfileEntry(2);
        GridView styles = manager.findViewById(R.id.emoji_gridview);
        Shadows.shadowOf(styles).performItemClick(0);
        assertEquals("2", style());

        // The plugin isn't installed yet, so item 1 opens its page and the stored style stays "2".
        Shadows.shadowOf(styles).performItemClick(1);
        Activity plugin = next(manager);
        assertEquals(EmojiMediumActivity.class, plugin.getClass());
        assertEquals("2", style());
        click(plugin, R.id.fl_action);
        Intent store = Shadows.shadowOf(plugin).getNextStartedActivity();
        // The store link names the plugin package and carries a referrer; the page closes once the
        // link is opened.
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=" + COLOR_EMOJI + "&referrer="));
        assertTrue(plugin.isFinishing());

        PackageInfo installed = new PackageInfo();
        installed.packageName = COLOR_EMOJI;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = COLOR_EMOJI;
        // Once the package is known to the package manager, the same tap stores "5" and marks the
        // cell.
        Shadows.shadowOf(manager.getPackageManager()).installPackage(installed);
        Shadows.shadowOf(styles).performItemClick(1);
        assertEquals("5", style());
        assertTrue(marked(styles, 1));
    }

    /**
     * The root adapter's positions match the list rows, so the matching position is clicked on the
     * ListView. Category rows are not Preference instances and are skipped. A missing key fails
     * the test rather than passing silently.
     */
    private static void tap(PreferenceActivity screen, String key) {
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                Shadows.shadowOf(screen.getListView()).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * The tap opens the EditTextPreference dialog, and its positive button saves the text.
     */
    private static void enterSignature(PreferenceActivity screen, String text) {
        tap(screen, MessagingPreferenceActivity.SIGNATURE);
        EditTextPreference signature = (EditTextPreference) screen.findPreference(MessagingPreferenceActivity.SIGNATURE);
        signature.getEditText().setText(text);
        ((AlertDialog) signature.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void messagingSettingsChangeTheSignatureOfAnOpenConversationAndTheNotifications() throws Exception {
        ComposeMessageActivity compose = openCompose();
        EditText editor = compose.findViewById(R.id.embedded_text_editor);
        editor.setText("Hi");
        PreferenceActivity settings = (PreferenceActivity) openProfileEntry(3);
        assertEquals(MessagingPreferenceActivity.class, settings.getClass());

        enterSignature(settings, "Ann");
        // A signature set in settings is put into the open compose text after a newline; a second
        // one replaces the first rather than adding to it.
        assertEquals("Hi\nAnn", editor.getText().toString());
        enterSignature(settings, "Bob");
        assertEquals("Hi\nBob", editor.getText().toString());
        assertEquals("Bob", MessagingPreferenceActivity.getSignature(settings));

        // Notifications start enabled, and turning them off disables the silent mode row that
        // depends on them.
        assertTrue(MessagingPreferenceActivity.getNotificationEnabled(settings));
        tap(settings, MessagingPreferenceActivity.NOTIFICATION_ENABLED);
        assertFalse(MessagingPreferenceActivity.getNotificationEnabled(settings));
        assertFalse(settings.findPreference(MessagingPreferenceActivity.SILENT_MODE).isEnabled());
        // Tapping the popup row turns the popup backup value false, and the settings list stays
        // shown.
        tap(settings, MessagingPreferenceActivity.POPUP_ENABLED);
        assertFalse(MessagingPreferenceActivity.getPopupBackup(settings));
        assertEquals(View.VISIBLE, settings.getListView().getVisibility());
    }
}
