/*
 * Checks the intents started by the About, FAQ and Help us screens, and how StoreLauncher behaves
 * when no store app, or no app at all, can take a link. The first test signs in, opens the Profile
 * tab through ProfileTab, and starts About and FAQ from rows 0 and 1 of the third list. It then
 * builds Help us directly and checks its two entries. The second test registers only a fake
 * browser, so every store link has to fall back to the web page. The helper click and each
 * getNextStartedActivity call remove one intent from the queue, so every check must come right
 * after the action it belongs to.
 */
package com.prinono.callfree.modules.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.settings.HelpPreferenceFragment;
import com.prinono.callfree.modules.settings.HelpUsActivity;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.textfun.text.free.call.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AboutFaqHelpTest {

    /**
     * Clicks the view, then takes the next started intent from the activity's shadow queue. It
     * returns null when the click started nothing, as the check_new_version row does.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** About's links, the FAQ's answers (both from the Profile tab) and Help us. */
    @Test
    public void aboutFaqAndHelpOpenTheirPages() throws Exception {
        // Signs in first, so that ProfileTab.open goes from the launcher start to the Profile tab
        // as a signed-in user.
        TestApp.signIn("1", "3105550102");
        ProfileFragment profile = ProfileTab.open();

        // Row 0 of the third list opens About; tap returns the intent and start runs that screen
        // through create, start and resume.
        Activity about = ProfileTab.start(ProfileTab.tap(profile, R.id.profile_third_group, 0));
        assertEquals("market://details?id=com.textfun.text.free.call", click(about, R.id.rate_us_layout).getDataString());
        assertEquals(about.getString(R.string.facebook_page_url), click(about, R.id.like_us_on_facebook_layout).getDataString());
        Intent mail = click(about, R.id.email_us_layout);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + about.getString(R.string.feedback_email), mail.getDataString());
        assertEquals("https://legal.example/useragreement/useragreement.html", click(about, R.id.user_agreement).getDataString());
        assertEquals("https://legal.example/policy/privacy_policy.html", click(about, R.id.about_privacy).getDataString());
        // The version check starts no screen; its only visible effect is the toast checked on the
        // next line.
        assertNull(click(about, R.id.check_new_version));
        assertEquals(about.getString(R.string.about_upgrade_tip), ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(about).clickMenuItem(R.id.menu_share);
        // The menu's started intent carries the real share intent in EXTRA_INTENT, as a chooser
        // does, so the test unwraps it before reading the text.
        Intent share = Shadows.shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.textfun.text.free.call"));

        Activity faq = ProfileTab.start(ProfileTab.tap(profile, R.id.profile_third_group, 1));
        ListView questions = faq.findViewById(R.id.faq_content_list);
        // The FAQ list has one row for each entry of faq_title_array.
        assertEquals(faq.getResources().getStringArray(R.array.faq_title_array).length, questions.getCount());
        // Row 1's answer starts hidden (GONE). It is looked up again after the click instead of
        // reusing the old reference, so the check reads the row the list shows now.
        TextView answer = questions.getChildAt(1).findViewById(R.id.faq_content);
        assertEquals(View.GONE, answer.getVisibility());
        // Position 1 and id 1; idling lets the list apply the expansion before the visibility is
        // read.
        questions.performItemClick(questions.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        answer = questions.getChildAt(1).findViewById(R.id.faq_content);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(faq.getResources().getStringArray(R.array.faq_content_array)[1], answer.getText().toString());

        // Help us: no screen of the app opens it; its two entries go out through the StoreLauncher.
        Activity help = Robolectric.buildActivity(HelpUsActivity.class).setup().visible().get();
        // Help us holds a framework preference fragment in R.id.content, hence getFragmentManager
        // and not the support manager. Each entry is found by its key and clicked through
        // onPreferenceClick.
        HelpPreferenceFragment prefs = (HelpPreferenceFragment) help.getFragmentManager().findFragmentById(R.id.content);
        prefs.onPreferenceClick(prefs.findPreference("pref_rate"));
        // Help us builds its rate link from the running package name, while About's link names a
        // fixed id.
        assertEquals("market://details?id=" + help.getPackageName(), Shadows.shadowOf(help).getNextStartedActivity().getDataString());
        prefs.onPreferenceClick(prefs.findPreference("pref_translation_help"));
        assertEquals(help.getString(R.string.translation_help_url), Shadows.shadowOf(help).getNextStartedActivity().getDataString());
    }

    /** Without a store app the store page opens on the web; with no app at all nothing starts. */
    @Test
    public void storeLinksFallBackToTheWeb() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, an intent that no registered activity resolves is not
        // recorded as started. A market: link therefore cannot open here, and only the https
        // filter below can take a link.
        Shadows.shadowOf(app).checkActivities(true);
        // A fake browser that resolves VIEW intents with the DEFAULT category and the https
        // scheme, and nothing else.
        ActivityInfo browser = new ActivityInfo();
        browser.packageName = "org.example.browser";
        browser.name = "Browser";
        ComponentName component = new ComponentName(browser.packageName, browser.name);
        Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, web);

        StoreLauncher.openStore(app, "com.textfun.text.free.call");
        // The store page comes back as the web URL with the same id, which shows that
        // StoreLauncher fell back from the store app.
        assertEquals("https://play.google.com/store/apps/details?id=com.textfun.text.free.call",
                Shadows.shadowOf(app).getNextStartedActivity().getDataString());
        StoreLauncher.openMarketUri(app, "market://details?id=caller.id.phone.number.block");
        assertEquals("https://play.google.com/store/apps/details?id=caller.id.phone.number.block",
                Shadows.shadowOf(app).getNextStartedActivity().getDataString());
        StoreLauncher.sendEmail(app, "device");
        // Nothing handles mail here, so no intent is recorded; the test also needs sendEmail to
        // return without throwing.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
