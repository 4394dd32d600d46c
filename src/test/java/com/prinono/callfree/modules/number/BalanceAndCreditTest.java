/*
 * Robolectric tests on a signed-in plan holder prepared by the Shop helpers. In one test, pulling
 * the Messages list refreshes the balance through getPackageLeft.php; after the plan ends, the
 * next pull clears the local plan, shows the expiry dialog and leads to NumberActivity. In the
 * other, a pushed credit is claimed through CreditDialogActivity, a second claim of the same push
 * adds nothing, and the recharge record shows one row. find and pull find the pull-to-refresh view
 * and drive a drag gesture on it.
 */
package com.prinono.callfree.modules.number;

import static com.prinono.callfree.modules.number.Shop.dialogText;
import static com.prinono.callfree.modules.number.Shop.next;
import static com.prinono.callfree.modules.number.Shop.open;
import static com.prinono.callfree.modules.number.Shop.served;
import static com.prinono.callfree.modules.number.Shop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.BackendServer;
import backend.NumberApi;

import com.common.firebase.database.CommonUser;
import com.common.firebase.push.CreditDialogActivity;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.external.widget.pulltorefresh.PullToRefreshBase;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.service.NotificationService;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

/** Balance and expiry (SubscriptionChecker); a credit push claimed and the credit record. */
@RunWith(RobolectricTestRunner.class)
public class BalanceAndCreditTest {

    /** How long the plan of the pull test has left when bought: enough for the start and the first pull. */
    private static final long LEFT = 12;

    /**
     * As an ExternalResource, this rule runs Shop's before and after steps around each test.
     */
    @Rule
    public final ExternalResource shop = Shop.rule();

    /**
     * A depth-first search in child order that returns the first view of the class, v itself
     * included, or null when there is none.
     */
    private static View find(View v, Class<?> cls) {
        for (int i = 0; !cls.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return cls.isInstance(v) ? v : null;
    }

    /** The user pulls the Messages tab's list down and lets go. */
    private static void pull(View list) {
        // All events share one down time: a press at y 10, 22 moves in 40 px steps to y 880, then
        // release 900 ms after the press.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 880; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 880, 0));
    }

    @Test
    public void pullRefreshesTheBalanceAndNoticesTheExpiry() throws Exception {
        // The monthly plan, bought 30 days less LEFT seconds ago: it ends LEFT seconds after buying.
        BackendServer.User user = Shop.holder("4155550601", "310", true, 30 * 86400L - LEFT);
        Activity main = Shop.launch();
        // The event with 1 and no number brings up the Messages tab, whose list is pulled below.
        EventBus.getDefault().post(new ShowTargetFragEvent(1, null));
        Shop.idle(1500);
        View list = find(main.getWindow().getDecorView(), PullToRefreshBase.class);
        // The count of requests served so far, so that only getPackageLeft.php calls made after
        // the pull are counted.
        int before = served();
        pull(list);
        assertTrue(waitFor(() -> served("getPackageLeft.php", before) > 0));
        // The first pull must land before expiry, or the figures checked next would be for an
        // ended plan.
        assertTrue("the plan still runs at the first pull", user.dateExpired > System.currentTimeMillis() / 1000);
        assertTrue(waitFor(() -> String.valueOf(user.callRemaining).equals(CommonUser.getCurrentUser().getCallCount())));
        assertEquals(300, user.callRemaining);
        assertEquals(String.valueOf(user.smsRemaining), CommonUser.getCurrentUser().getTextCount());
        assertEquals(user.number, CommonUser.getCurrentUser().getTFPhoneNum());
        assertEquals(user.dateExpired, CommonUser.getCurrentUser().getDateExpired());

        // The plan ends; the next pull learns it.
        Shop.untilEnded(user);
        // The second pull comes after Shop.untilEnded, so the backend now reports the plan as
        // ended.
        pull(list);
        assertTrue(waitFor(() -> dialogText().contains(main.getString(R.string.sub_expires))));
        // The ended plan is cleared locally: no number, a call count of "0" and an expiry of 0.
        assertEquals("", CommonUser.getCurrentUser().getTFPhoneNum());
        assertEquals("0", CommonUser.getCurrentUser().getCallCount());
        assertEquals(0, CommonUser.getCurrentUser().getDateExpired());
        Shop.tap(main.getString(R.string.ok));
        assertEquals(NumberActivity.class.getName(), next(main).getComponent().getClassName());
    }

    /** A pushed credit claimed through the credit dialog, which shows the push's text. */
    private static void claim(Map<String, String> push) throws Exception {
        CreditDialogActivity dialog = TestApp.claimCredit(push);
        assertTrue(Shop.texts(dialog.getWindow().getDecorView()).contains(push.get("push_credit_content")));
    }

    @Test
    public void aPushedCreditIsClaimedOnceAndRecorded() throws Exception {
        BackendServer.User user = Shop.holder("4155550602", "323");
        Map<String, String> push = NumberApi.offerCredit(TestApp.backend(), user.uid, "push_coins", 0.5);
        // Turning the phone while the dialog shows destroys it without closing it: nothing is claimed, it shows again.
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) {
            // the services started before the dialog
        }
        // The dialog is created and destroyed with no tap, as when the phone is turned; earlier
        // services are drained first so that only services started by this dialog are checked for
        // NotificationService.
        Robolectric.buildActivity(CreditDialogActivity.class, new Intent().putExtra("push_credit_credit", "0.5")).setup().pause().stop().destroy();
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(NotificationService.class.getName()));
        }
        claim(push);
        // The claim reaches the local balance only after the backend answers, so the test waits
        // for it.
        assertTrue(waitFor(() -> CommonUser.getCurrentUser().getDollars() == 0.5));
        assertEquals(0.5, user.credit, 1e-9);

        // The same push again claims nothing more.
        claim(push);
        // Idling gives a second claim time to land before the unchanged balance is checked.
        Shop.idle(1500);
        assertEquals(0.5, user.credit, 1e-9);
        assertEquals(0.5, CommonUser.getCurrentUser().getDollars(), 1e-9);

        RechargeRecordActivity record = open(RechargeRecordActivity.class, new Intent());
        ListView rows = record.findViewById(R.id.record_list);
        // One claim gives one record row, showing 0.5 as "50.00".
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
        assertTrue(Shop.texts(rows.getAdapter().getView(0, null, rows)).contains("50.00"));
    }
}
