/*
 * Checks where the app's start leads. A signed-out launch goes from InitialActivity to
 * WelcomeActivity, and a signed-in start reaches MainActivity. On MainActivity the visible tab is
 * checked after tab clicks, new intents and EventBus events. Each activity the app starts is taken
 * off the application's started-activity queue and built by hand, so the tests move the screens
 * forward themselves. shown() finds the single tab fragment that is added and not hidden, and
 * dialled() reads the dial pad's digits.
 */
package com.prinono.callfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.contact.AllContactsFragment;
import com.prinono.callfree.modules.contactpicker.ConversationListFragment;
import com.prinono.callfree.modules.dial.FragmentDial;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.modules.login.WelcomeActivity;
import com.prinono.callfree.modules.main.InitialActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.profile.ProfileFragment;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The start, signed out and signed in, and the intents and event that pick a tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Carries the same action and category as a launcher tap, and is shared read-only by the
     * tests.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void signedOutLandsOnWelcome() throws Exception {
        // Starts the loopback backend and points the app at it without signing in, so the app
        // starts signed out.
        TestApp.backend();
        Robolectric.buildActivity(InitialActivity.class, LAUNCHER).setup();
        // peek leaves the intent on the queue, so nextStarted below still finds it.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = TestApp.open(TestApp.nextStarted(WelcomeActivity.class));
        assertTrue(welcome.findViewById(R.id.welcome_sign_in).isShown());
    }

    /** The tab page that shows: the one of the four added and not hidden. */
    private static Fragment shown(MainActivity main) throws Exception {
        // The condition is never true, so this always runs all 200 steps of 50 ms, about 10 s of
        // looper time, which is well past the 100 ms delay.
        TestApp.idleUntil(() -> false); // lets the tab switch (posted 100 ms later) run
        Fragment shown = null;
        for (String tag : new String[]{"FragmentDial", "FragmentMsg", "FragmentContact", "FragmentProfile"}) {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            // If a second tag also shows, the assertNull fails, so at most one tab may be visible.
            if (f != null && f.isAdded() && !f.isHidden()) {
                assertNull("one tab shows", shown);
                shown = f;
            }
        }
        return shown;
    }

    private static String dialled(MainActivity main) {
        // Drops every character that is not a digit, so formatting does not affect the comparison;
        // for example "(415) 555-0100" becomes "4155550100".
        return ((TextView) main.findViewById(R.id.digits)).getText().toString().replaceAll("[^0-9]", "");
    }

    @Test
    public void signedInShowsTheTabsTheIntentsAsk() throws Exception {
        TestApp.signIn("1", "2025550123");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ContactPermissions.PHONE_PERMISSIONS);
        // A call from another app (CALL with tel: data) starts the app signed in on the dial pad with the number.
        Robolectric.buildActivity(InitialActivity.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:4155550100"))).setup();
        // nextStarted passes over the other started activities and returns null if MainActivity
        // never started, which assertNotNull catches.
        Intent toMain = TestApp.nextStarted(MainActivity.class);
        assertNotNull(toMain);
        // The controller is kept so that the later newIntent calls reach this same instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, toMain).setup().visible();
        MainActivity main = controller.get();
        assertTrue(shown(main) instanceof FragmentDial);
        assertEquals("4155550100", dialled(main));

        // pages[i] is the page that tabs[i] must show, and ending on the dial tab leaves the dial
        // pad showing for the intents below.
        int[] tabs = {R.id.btn_tab_message, R.id.btn_tab_contact, R.id.btn_tab_profile, R.id.btn_tab_dial};
        Class<?>[] pages = {ConversationListFragment.class, AllContactsFragment.class, ProfileFragment.class, FragmentDial.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertTrue(pages[i].getSimpleName(), pages[i].isInstance(shown(main)));
            assertTrue(shown(main).getView().isShown());
        }

        controller.newIntent(new Intent(MainActivity.ACTION_SHOW_CREDIT));
        assertTrue(shown(main) instanceof ProfileFragment);
        controller.newIntent(new Intent(MainActivity.ACTION_SHOW_DIAL).putExtra("number", "2125550199"));
        assertTrue(shown(main) instanceof FragmentDial);
        assertEquals("2125550199", dialled(main));
        // The event's first argument picks the tab: 1 gives the message list here and 2 gives the
        // contacts list further down.
        EventBus.getDefault().post(new ShowTargetFragEvent(1, null));
        assertTrue(shown(main) instanceof ConversationListFragment);
        // The missed-call notification opens the app on the call log, under the dial tab.
        Robolectric.buildActivity(InitialActivity.class, new Intent(MainActivity.ACTION_CALL_LOG)).setup();
        Intent callLog = TestApp.nextStarted(MainActivity.class);
        assertEquals(MainActivity.ACTION_CALL_LOG, callLog.getAction());
        // Delivered to the running MainActivity, not to a new one.
        controller.newIntent(callLog);
        assertTrue(shown(main) instanceof FragmentDial);
        EventBus.getDefault().post(new ShowTargetFragEvent(2, null));
        assertTrue(shown(main) instanceof AllContactsFragment);
    }

    @Test
    public void aRebuiltScreenShowsTheTabsNotOpenedBefore() throws Exception {
        TestApp.signIn("1", "2025550123");
        Robolectric.buildActivity(InitialActivity.class, LAUNCHER).setup();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                TestApp.nextStarted(MainActivity.class)).setup().visible();
        assertTrue(shown(controller.get()) instanceof FragmentDial);
        // recreate rebuilds the activity, so the instance is fetched again from the controller;
        // the message tab had never been opened before this.
        controller.recreate();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_tab_message).performClick();
        assertTrue(shown(main) instanceof ConversationListFragment);
        assertTrue(shown(main).getView().isShown());
    }
}
