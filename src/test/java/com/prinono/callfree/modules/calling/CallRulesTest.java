/*
 * Drives the app through CallsPhone to check three things: the order of refusals the dial button
 * goes through before it places a call, the status codes the call service's binder reports for an
 * outgoing, an answered and a refused call over Plivo, and how the main screen's call log merges
 * consecutive rows of one number under day labels. Each test builds its own phone in the field,
 * and close() after every test tears it down, so activities and services don't carry into the next
 * test.
 */
package com.prinono.callfree.modules.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prinono.callfree.TestApp;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.modules.dial.FragmentDial;
import com.prinono.callfree.modules.dial.adapter.CallLogViewHolder;
import com.prinono.callfree.modules.event.InvokeGetCreditAndTodayEarnEvent;
import com.prinono.callfree.modules.login.WelcomeActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.service.CallManagerInterface;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import backend.CallApi;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The rules the call jobs rest on: the checks before a call, the call states, call-log grouping. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * Set by each test, so that close() can tear it down whether or not the test's assertions
     * passed.
     */
    private CallsPhone phone;

    @After
    public void close() {
        // A test that failed before building its phone leaves this null.
        if (phone != null) {
            phone.close();
        }
    }

    /** Taps call with digits typed: what the app opened instead of a call (screen or action). */
    private static String tapCall(CallsPhone phone, FragmentDial dial, String digits) {
        ((android.widget.TextView) dial.getView().findViewById(R.id.digits)).setText("");
        // Typing starts from an empty field (cleared just above), so digits left from an earlier
        // tap never prefix the number.
        phone.type(dial, digits);
        dial.getView().findViewById(R.id.dialpad_floating_action_button).performClick();
        // 700 ms gives the click's checks time to start a screen or ask for a permission before
        // the started-activity queue is read.
        phone.pump(700);
        Intent i = phone.system.getNextStartedActivity();
        // A named component gives its class name; an implicit intent, such as the permission
        // request or the settings page, gives its action; nothing started gives null, as when only
        // a dialog appears.
        String opened = i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
        // Whatever opened, it must not be the call screen: every case this helper is used for
        // holds the call back.
        assertTrue(opened == null || !opened.endsWith("CallingActivity"));
        return opened;
    }

    /**
     * Posting the event makes the app fetch credit and plan again, so a change on the server
     * reaches the dial checks before the next tap.
     */
    private static void refreshPlan(CallsPhone phone) {
        EventBus.getDefault().post(new InvokeGetCreditAndTodayEarnEvent());
        phone.pump(800);
    }

    @Test
    public void eachCheckBeforeACall() throws Exception {
        // The monthly plan is chosen so that its 300 minutes can be used up within this test.
        phone = new CallsPhone("twilio", true);
        MainActivity main = phone.start();
        FragmentDial dial = CallsPhone.dial(main);

        // No microphone permission: asked for; refused, the app's settings page opens.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tapCall(phone, dial, "2025550142"));
        // Robolectric queued the permission request as an activity with the request-permissions
        // action, which is what tapCall returned; the first permission asked for is the
        // microphone.
        assertEquals(Manifest.permission.RECORD_AUDIO, Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Denying every permission in CALL_PERMISSIONS must send the user to the app's details
        // page rather than asking again.
        dial.onRequestPermissionsResult(88, ContactPermissions.CALL_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        phone.pump(700);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.system.getNextStartedActivity().getAction());
        // Granted from here on, so the later checks get past the permission step.
        phone.system.grantPermissions(ContactPermissions.CALL_PERMISSIONS);

        // A call going on: dialling another number shows the hint instead.
        dial.getView().findViewById(R.id.dialpad_floating_action_button).performClick();
        // The digits from the first tap are still in the field, so this click dials 2025550142;
        // the wait below shows the app calling it as +12025550142.
        CallingActivity calling = phone.next(CallingActivity.class);
        assertTrue(phone.until(() -> "+12025550142".equals(CallUtils.getCurrentCallingNumber(phone.app))));
        // null: no screen starts while the first call is on; the hint is the dialog checked next.
        assertEquals(null, tapCall(phone, dial, "2025550143"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        calling.findViewById(R.id.hang_up).performClick();
        // Both must hold: the app has cleared its current number and the server has written the
        // call's record.
        assertTrue(phone.until(() -> CallUtils.getCurrentCallingNumber(phone.app).isEmpty()
                && CallApi.calls(phone.backend, phone.user.uid).size() == 1));
        // Consumes the end screen, so that later reads of the queue don't see it.
        phone.next(EndCallingActivity.class);

        // No minutes left: a call kept up past the monthly plan's 300 minutes, the minute beyond
        // them charged at the rate of the US ($0.01), as the end screen shows; after the refresh,
        // the packs to buy.
        int left = phone.user.callRemaining;
        ((android.widget.TextView) dial.getView().findViewById(R.id.digits)).setText("");
        phone.type(dial, "2025550142");
        dial.getView().findViewById(R.id.dialpad_floating_action_button).performClick();
        CallingActivity spending = phone.next(CallingActivity.class);
        assertTrue(phone.until(() -> CallJobsTest.text(spending, R.id.call_time).matches("\\d\\d:\\d\\d")));
        // Advancing the main looper's clock by 301 minutes keeps the call up longer than any
        // balance the monthly plan can have left.
        ShadowLooper.idleMainLooper(301, TimeUnit.MINUTES);
        spending.findViewById(R.id.hang_up).performClick();
        assertTrue(phone.until(() -> CallApi.calls(phone.backend, phone.user.uid).size() == 2));
        CallApi.CallRecord record = CallApi.calls(phone.backend, phone.user.uid).get(1);
        // Seconds rounded up to whole minutes: a record 18065 s long gives (18065 + 59) / 60 =
        // 302.
        long minutes = (record.endTime - record.startTime + 59) / 60;
        assertTrue(minutes > left);
        assertEquals(0.01, record.rate, 1e-9);
        // Only the minutes beyond the balance are charged: with 300 left and 302 minutes, 2 × 0.01
        // = 0.02.
        assertEquals((minutes - left) * 0.01, record.cost, 1e-9);
        assertEquals(0, phone.user.callRemaining);
        EndCallingActivity end = phone.next(EndCallingActivity.class);
        assertEquals(CallUtils.formatCents(end, record.cost, true), CallJobsTest.text(end, R.id.finish_content_cost));
        refreshPlan(phone);
        // After the refresh the plan has no minutes, so the dial button opens the purchase screen.
        assertEquals(IapActivity.class.getName(), tapCall(phone, dial, "2025550142"));

        // Signed out meanwhile: the sign-in.
        SettingsStore.getInstance().putBoolean("pref_user_is_login", false);
        assertEquals(WelcomeActivity.class.getName(), tapCall(phone, dial, "2025550142"));
        // Restored so that the last check runs signed in.
        SettingsStore.getInstance().putBoolean("pref_user_is_login", true);

        // No number of one's own (an account that bought no plan signed in): the numbers to pick.
        TestApp.signIn("1", "2025550101"); // (CallsPhone signs in from 2025550200 on)
        refreshPlan(phone);
        // The refreshed plan of that account has no number of its own, so the dial button opens
        // the number picker.
        assertEquals(NumberActivity.class.getName(), tapCall(phone, dial, "2025550142"));
    }

    @Test
    public void callStatesOverPlivo() throws Exception {
        // Plivo serves this account's calls, on the yearly plan.
        phone = new CallsPhone("plivo");
        phone.start();
        // The binder the calling screen drives: setCallRate dials, isRunning hangs up, isIdle
        // answers and isConnected refuses; getStatus reports the state.
        CallManagerInterface binder = CallManagerInterface.CallManagerStub.asInterface(phone.calls.get().onBind(new Intent()));
        // The binder exists only once start() has delivered the service's start; before any call
        // the status is 1004, the value each finished call below returns to.
        assertEquals(1004, binder.getStatus());

        // setCallRate returns true and the status is 1002 at once; it then moves to 1003 by
        // itself.
        assertTrue(binder.setCallRate(phone.own, "+12025550142"));
        assertEquals(1002, binder.getStatus());
        assertTrue(phone.until(() -> statusOf(binder) == 1003));
        assertTrue(binder.isRunning());
        // Waiting on the status, the new log row and the cleared current number together keeps the
        // log from being read before the row is written.
        assertTrue(phone.until(() -> statusOf(binder) == 1004 && phone.log().size() == 1
                && CallUtils.getCurrentCallingNumber(phone.app).isEmpty()));
        // The row's out column holds the account's own number and its type is 2; the duration and
        // reserve1 after it are not checked.
        assertTrue(phone.log().get(0).startsWith("+12025550142 " + phone.own + " 2 "));

        // A mutable copy, because callId is replaced below for the second push; a Map.of map would
        // reject put.
        Map<String, String> push = new HashMap<>(Map.of("type", "plivo", "caller", "sip:14155550123",
                "extraHeaders", "X-PH-callSid: CA-pl-1&", "callId", "pl-1"));
        phone.push(push);
        // The push makes the status 1001 and writes a second log row before any answer.
        assertTrue(phone.until(() -> statusOf(binder) == 1001 && phone.log().size() == 2));
        // isIdle answers the ringing call, which then reaches 1003.
        assertTrue(binder.isIdle());
        assertTrue(phone.until(() -> statusOf(binder) == 1003));
        assertTrue(binder.isRunning());
        // The end of a call is written on the service's thread; the next call rings after it.
        assertTrue(phone.until(() -> statusOf(binder) == 1004 && phone.log().get(1).startsWith("14155550123  1 ")
                && CallUtils.getCurrentCallingNumber(phone.app).isEmpty()));

        push.put("callId", "pl-2");
        // Same caller, new callId pl-2; this time the call is refused with isConnected.
        phone.push(push);
        assertTrue(phone.until(() -> statusOf(binder) == 1001 && phone.log().size() == 3));
        assertTrue(binder.isConnected());
        // The refused call's row has an empty out column, type 3, duration 0 and its callId in
        // reserve1.
        assertTrue(phone.until(() -> statusOf(binder) == 1004 && phone.log().get(2).equals("14155550123  3 0 pl-2")));
    }

    /**
     * Lets the until lambdas read the status, since a BooleanSupplier can't throw the checked
     * RemoteException; a failure becomes an AssertionError and fails the test.
     */
    private static int statusOf(CallManagerInterface binder) {
        try {
            return binder.getStatus();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** A call-log row dated at (ms). */
    private void logged(String number, String type, long at) {
        // Written straight into the app's call log without any call; the time goes under the data
        // key as a string of milliseconds.
        CallLogManager.insertCallLogFromMap(phone.app, Map.of("type", type, "number", number, "data", String.valueOf(at)));
    }

    @Test
    public void callLogGroupsRunsOfOneNumberByDay() throws Exception {
        // Rows are inserted before start(), so the list is built from them when the main screen
        // opens.
        phone = new CallsPhone("twilio");
        long hour = 3600_000L;
        // Start of today in the default zone: the older rows sit whole hours before it, the two
        // newest 1 and 2 seconds after it.
        long midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // At 60 hours before midnight this row is expected under the older label.
        logged("+14155550123", "1", midnight - 60 * hour);
        logged("+13105550111", "3", midnight - 36 * hour);
        // The rows of +13105550111 at 36 and 12 hours before midnight are adjacent in the list and
        // expected as one row of two, labelled yesterday.
        logged("+13105550111", "2", midnight - 12 * hour);
        // Written without + and 1, yet expected to join the +14155550123 row one second later as
        // one group of two under today.
        logged("4155550123", "2", midnight + 1000);
        logged("+14155550123", "1", midnight + 2000);
        MainActivity main = phone.start();
        RecyclerView list = main.findViewById(R.id.call_log_recycler_view);
        // Lays the list out so its rows exist as child views to read.
        CallJobsTest.layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Other holders in the list are skipped.
            if (holder instanceof CallLogViewHolder) {
                CallLogViewHolder row = (CallLogViewHolder) holder;
                // Each group is recorded as its shown number, the count of call ids it holds and
                // its day label, or - when the label is hidden.
                rows.add(row.number + " x" + row.callIds.length + " "
                        + (row.dayGroupLabel.getVisibility() == View.VISIBLE ? row.dayGroupLabel.getText() : "-"));
            }
        }
        String today = main.getString(R.string.call_log_header_today);
        String yesterday = main.getString(R.string.call_log_header_yesterday);
        String older = main.getString(R.string.call_log_header_other);
        // The oldest +14155550123 row stays apart from today's because the +13105550111 group sits
        // between them.
        assertEquals(Arrays.asList("+14155550123 x2 " + today, "+13105550111 x2 " + yesterday, "+14155550123 x1 " + older), rows);
    }
}
