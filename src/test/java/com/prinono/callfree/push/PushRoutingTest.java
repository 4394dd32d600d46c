/*
 * Sends each kind of push through `Background.push` into MyFirebaseMessagingService and checks
 * where it lands. Depending on the kind, it may end up as an EventBus event, a backend fetch, an
 * intent to SmsReceiverService, a change to the current user, a started activity or a dialog. Most
 * tests first set up a plan holder, because `pushRules` shows that without a signed-in user the
 * same pushes do nothing. Activities and services are read from the shadow queues, so
 * `clearStarted` comes before a push whose started screen is checked.
 */
package com.prinono.callfree.push;

import static com.prinono.callfree.push.Background.next;
import static com.prinono.callfree.push.Background.push;
import static com.prinono.callfree.push.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import backend.BackendServer;
import backend.MessageApi;

import com.common.firebase.database.CommonUser;
import com.common.firebase.push.PushWindowActivity;
import com.common.twilio.CallStateChangedEvent;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.event.OnEmergencyPushEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverService;
import com.common.firebase.push.CreditDialogActivity;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Each push type FCM delivers to MyFirebaseMessagingService reaches its handler. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {
    /** A key of the push's notification part: with it the push is a notification message. */
    private static final String NOTE = "gcm.notification.title";
    /**
     * The same package as the imported R class. Upgrade and emergency pushes naming it are treated
     * as being about this app.
     */
    private static final String OWN = "com.textfun.text.free.call";

    /**
     * Subscriber that records the two event types it receives in `got`, in arrival order. EventBus
     * needs the class public and its handlers annotated.
     */
    public static class Events {
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void on(CallStateChangedEvent e) {
            got.add(e);
        }

        @Subscribe
        public void on(OnEmergencyPushEvent e) {
            got.add(e);
        }
    }

    private final Events events = new Events();

    @Before
    public void setUp() {
        Background.fresh();
    }

    @After
    public void tearDown() {
        // Only some tests register, and the default EventBus outlives the test. The guard skips
        // unregistering when there is nothing to unregister, and unregistering keeps this instance
        // from collecting events in later tests.
        if (EventBus.getDefault().isRegistered(events)) {
            EventBus.getDefault().unregister(events);
        }
    }

    /** The notice text a push handed to SmsReceiverService, by sub type. */
    private static Map<String, String> notice() {
        Intent service;
        // Consumes queued service starts until one carries a sub type. If the queue runs dry,
        // `startedService` returns null and `hasExtra` throws, which fails the test.
        do {
            service = Background.startedService(SmsReceiverService.class);
        } while (!service.hasExtra("msg_sms_sub_type"));
        // A one-entry map from sub type to body. Each call takes the next such intent, so calls
        // must follow the pushes in order.
        return Map.of(service.getStringExtra("msg_sms_sub_type"), service.getStringExtra("body"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void callAndTextPushesReachTheirHandlers() throws Exception {
        BackendServer.User user = Background.holder();
        EventBus.getDefault().register(events);
        // The `twi_to` value addresses the signed-in user's uid. The handler turns the push into a
        // CallStateChangedEvent carrying the caller's number.
        push("twi_account_sid", "AC1", "twi_message_type", "twilio.voice.call", "twi_call_sid", "CA1",
                "twi_from", "+13105550111", "twi_to", "client:" + user.uid);
        waitFor(() -> !events.got.isEmpty());
        CallStateChangedEvent ring = (CallStateChangedEvent) events.got.get(0);
        assertEquals(1004, ring.getState());
        assertEquals("+13105550111", ring.getFrom());

        int from = Background.served();
        // Uses the push payload the backend builds for a delivered text. The app is expected to
        // react by fetching received texts.
        Background.push(MessageApi.deliver(TestApp.backend(), "3105550111", user.number, "Hi there"));
        waitFor(() -> Background.served(from, "get_receive_sms.php"));
    }

    @Test
    public void noticePushesBecomeTeamTexts() throws Exception {
        Background.holder();
        // The NOTE key makes each push a notification message. The sub types "207", "206" and
        // "203" are read back in push order.
        push("msg_type", "notify_recycle_num", NOTE, "Number");
        assertEquals(Background.app().getString(R.string.noti_body_pretext_recycle_num), notice().get("207"));
        push("msg_type", "notify_week_fee", NOTE, "Fee", "numperweek", "0.5");
        // The 0.5 given as numperweek shows up in the notice as a cents-per-week figure.
        assertTrue(notice().get("206").contains(" cents a week"));

        push("msg_type", "invite_reward", NOTE, "Reward", "push_credit_content", "Your friend joined",
                "push_credit_dollar", "2.5", "invite_quantity", "3", "invite_credit", "1.5");
        assertEquals("Your friend joined", notice().get("203"));
        CommonUser user = CommonUser.getCurrentUser();
        // Besides the notice, the invite push writes its dollar, invite total and invite credit
        // values onto the current user.
        assertEquals(2.5, user.getDollars(), 0.001);
        assertEquals("3", user.getInviteTotal());
        assertEquals("1.5", user.getInviteCredit());
    }

    @Test
    public void creditPushOpensTheCreditDialog() throws Exception {
        Background.holder();
        Background.clearStarted();
        push("msg_type", "credit", NOTE, "Credit", "push_credit_title", "Credit",
                "push_credit_content", "You got $1.5", "push_credit_credit", "1.5", "string_push_auth", "a1b2");
        // The push opens MainActivity first. Only when that screen is created does it start the
        // credit dialog, with the push's extras passed on.
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Background.open(main);
        Intent dialog = next();
        assertEquals(CreditDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(1.5, dialog.getDoubleExtra("push_credit_credit", 0), 0.001);
        assertEquals("a1b2", dialog.getStringExtra("string_push_auth"));
    }

    @Test
    public void popupPushesOpenTheirScreens() throws Exception {
        Background.holder();
        Background.launch();
        // Drops the activities started by launch, so that each `next()` below returns the screen a
        // push opened.
        Background.clearStarted();

        push("msg_type", "upgrade", NOTE, "Upgrade", "package_name", OWN, "url", "https://store.example/app",
                "version_code", "5", "version_name", "2.0", "title", "New version", "content", "Faster;Clearer");
        PushWindowActivity window = (PushWindowActivity) Background.open(next());
        assertEquals("New version", text(window, R.id.push_title));
        assertEquals("V2.0", text(window, R.id.push_version));
        // The version name gets a "V" prefix, and each ";" in the content becomes a line break.
        assertEquals("Faster\nClearer", text(window, R.id.push_content));
        // Tapping the download area starts an activity whose data is the push's url.
        window.findViewById(R.id.push_down_bg).performClick();
        assertEquals("https://store.example/app", next().getDataString());

        // The recommended package is not installed at this point, so the window opens. `pushRules`
        // installs it and expects no window.
        push("msg_type", "recommend_app", NOTE, "Try", "package_name", "caller.id.phone.number.block",
                "url", "https://store.example/callerid", "title", "Caller ID");
        window = (PushWindowActivity) Background.open(next());
        assertEquals("Caller ID", text(window, R.id.push_title));

        push("msg_type", "emergency", NOTE, "Notice", "package_name", OWN, "url", "https://status.example",
                "emergency", "true", "content", "Calls are down for an hour");
        // The emergency dialog is shown from the main thread, so the test waits on the latest
        // shadow dialog rather than on `next()`.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Calls are down for an hour",
                ((TextView) ((CustomDialog) dialog).getContentView()).getText().toString());
        // An emergency push with "false" hides the dialog the earlier push showed.
        push("msg_type", "emergency", NOTE, "Notice", "package_name", OWN, "url", "https://status.example",
                "emergency", "false");
        waitFor(() -> !dialog.isShowing());
    }

    /** What a push needs: a signed-in user, a newer version of this app, an app not installed, a url. */
    @Test
    public void pushRules() throws Exception {
        // No holder is set up here, so these pushes arrive with no account signed in.
        int from = Background.served();
        Background.clearStarted();
        // The "toNUm" key is spelled as shown.
        push("msg_type", "in_sms", "fromNum", "3105550111", "toNUm", "2125550123", "body", "hi");
        push("msg_type", "invite_reward", NOTE, "Reward", "push_credit_dollar", "9", "push_credit_content", "x");
        push("msg_type", "credit", NOTE, "Credit", "push_credit_credit", "9", "string_push_auth", "a1b2");
        // Gives any background handling time to run before the negative checks below. A check made
        // too early could pass only because the work had not happened yet.
        Thread.sleep(300);
        assertFalse(Background.served(from, "get_receive_sms.php"));
        assertEquals(0.0, CommonUser.getCurrentUser().getDollars(), 0.001);
        assertNull(next());

        // Once this package is installed, its recommend push is expected to open nothing.
        Background.install("caller.id.phone.number.block");
        EventBus.getDefault().register(events);
        push("msg_type", "upgrade", NOTE, "Upgrade", "package_name", OWN, "url", "https://store.example/app",
                "version_code", "1");
        push("msg_type", "upgrade", NOTE, "Upgrade", "package_name", "other.app", "url", "https://store.example/o",
                "version_code", "5");
        push("msg_type", "recommend_app", NOTE, "Try", "package_name", "caller.id.phone.number.block",
                "url", "https://store.example/callerid");
        // This emergency push has no url, and the checks below expect it to neither open a screen
        // nor post an event.
        push("msg_type", "emergency", NOTE, "Notice", "package_name", OWN, "emergency", "true", "content", "Down");
        assertNull(next());
        assertTrue(events.got.isEmpty());
    }
}
