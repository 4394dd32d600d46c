/*
 * Covers the checks made before a text leaves the compose screen and the error codes a failed send
 * leaves in the store. signedIn and write prepare a user and a new message to one number; send
 * then presses the send button and steps once. checksBeforeSending edits the local CommonUser to
 * hit each refusal, then checks that no row was stored and no text reached the backend.
 * refusedAndFailedSends buys a monthly plan that ends during the test. It then drives three kinds
 * of failure: an unreachable backend, server replies fed straight to
 * SmsSingleRecipientSender.handleSendResponse, and a plan that ends on the server after the device
 * let the text go.
 */
package com.prinono.callfree.modules.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.HandlerThread;
import android.widget.EditText;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.TestApp;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.billing.BillingState;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.transaction.send.SmsSingleRecipientSender;
import com.prinono.callfree.modules.number.NumberActivity;
import com.textfun.text.free.call.R;

import backend.BackendServer;
import backend.MessageApi;

import lib.net.retrofit.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The checks before a text goes out, and how a refused or failed send ends. */
@RunWith(RobolectricTestRunner.class)
public class SendRulesTest {

    /** How long the monthly plan of refusedAndFailedSends has left when it is bought. */
    private static final long PLAN_LEFT = 30L;

    /**
     * The current test's home screen: write builds compose intents from it, and string resources
     * are read through it.
     */
    private Activity home;

    /** A user with a plan bought through the app, known on the device after a refresh. */
    private BackendServer.User signedIn() throws Exception {
        BackendServer.User me = Msgs.userWithPlan("2025550123");
        home = Msgs.startRefreshed().get();
        return me;
    }

    /** A new message to +14155550100 with the text typed, the send button pressed. */
    private ComposeMessageActivity send(String text) throws Exception {
        ComposeMessageActivity compose = write(text);
        compose.findViewById(R.id.send_button_sms).performClick();
        Msgs.step();
        return compose;
    }

    /** A new message to +14155550100 with the text typed, not sent yet. */
    private ComposeMessageActivity write(String text) throws Exception {
        ComposeMessageActivity compose = (ComposeMessageActivity) Msgs.open(ComposeMessageActivity.createIntent(home, 0)).get();
        Msgs.step();
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("+14155550100");
        // recipients_affirm commits the typed number as the recipient, and the step lets the
        // screen take it in before the body is set.
        compose.findViewById(R.id.recipients_affirm).performClick();
        Msgs.step();
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText(text);
        while (Msgs.nextActivity() != null) {
            // screens opened before the send (the contacts permission request) don't count
        }
        return compose;
    }

    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is a CustomDialog still showing, so an earlier dismissed
        // dialog cannot match the expected title.
        return d instanceof CustomDialog && d.isShowing() ? ((CustomDialog) d).getTitleView().getText().toString() : null;
    }

    @Test
    public void checksBeforeSending() throws Exception {
        BackendServer.User me = signedIn();
        // The backend's sent count before the refusals, compared at the end to show none of them
        // went out.
        int sentBefore = MessageApi.sent(TestApp.backend()).size();
        CommonUser user = CommonUser.getCurrentUser();
        // No plan: the number screen, and the compose screen closes.
        user.setDateExpired(0L);
        ComposeMessageActivity compose = send("one");
        assertEquals(NumberActivity.class.getName(), Msgs.nextActivity().getComponent().getClassName());
        assertTrue(compose.isFinishing());
        // No texts left: the low-balance dialog.
        user.setDateExpired(System.currentTimeMillis() / 1000L + 86400L);
        user.setTextCount("0");
        send("two");
        assertEquals(home.getString(R.string.send_msg_low_title), dialogTitle());
        // No number of one's own: a toast.
        user.setTextCount("5");
        user.setTFPhoneNum("");
        send("three");
        assertEquals(home.getString(R.string.number_is_empty), ShadowToast.getTextOfLatestToast());
        // The plan has run out (its date is past): the text pack store.
        user.setTFPhoneNum(me.number);
        // Sixty seconds in the past: a plan that existed but has ended.
        user.setDateExpired(System.currentTimeMillis() / 1000L - 60L);
        send("four");
        assertEquals(IapActivity.class.getName(), Msgs.nextActivity().getComponent().getClassName());
        // One more step lets any late store write land before the rows are counted.
        Msgs.step();
        assertEquals(0, Msgs.messages(null).size());
        assertEquals(sentBefore, MessageApi.sent(TestApp.backend()).size());
    }

    @Test
    public void refusedAndFailedSends() throws Exception {
        // The monthly plan, bought on Play 30 days less PLAN_LEFT seconds ago: it ends during the test.
        BackendServer.User me = Msgs.userWithPlan("2025550124", "212", true, 30 * 86400L - PLAN_LEFT);
        // Checks that dating the purchase back put the expiry, in epoch seconds, within PLAN_LEFT
        // seconds of now.
        assertTrue("the plan ends within PLAN_LEFT seconds", me.dateExpired <= System.currentTimeMillis() / 1000L + PLAN_LEFT);
        home = Msgs.startRefreshed().get();
        // The refresh must bring the server's expiry to the device, since the third send relies on
        // the device still seeing the plan in force.
        assertEquals(me.dateExpired, CommonUser.getCurrentUser().getDateExpired());
        int sentBefore = MessageApi.sent(TestApp.backend()).size();

        // The backend can't be reached: failed (24), while the plan is in force (an ended one stops
        // the text on the device).
        String url = AppConfig.backendUrl;
        // The URL is swapped for one nothing answers, and the finally block puts it back even if
        // the wait fails, so later sends in the test reach the backend again.
        AppConfig.backendUrl = "http://127.0.0.1:1";
        ComposeMessageActivity first;
        try {
            first = send("one");
            // Type 5 rows are failed sends; the wait runs inside the try so the URL is restored
            // only after the failure is stored.
            Msgs.until("failed", () -> Msgs.messages("type = 5").size() == 1);
        } finally {
            AppConfig.backendUrl = url;
        }
        // The row string reads: failed type, recipient, body, error code 24, not locked.
        assertEquals("5|+14155550100|one|24|0", Msgs.messages("type = 5").get(0));

        // The server has no texts left for the user (a plan's texts all spent): its reply to
        // tw_send_sms.php, as the backend stand-in answers it (MessageApi), handled as a send's: failed (18), its banner
        // and the low-balance dialog.
        Uri row = Msgs.app().getContentResolver().insert(Uri.parse("content://tf_sms/outbox"), values("two"));
        HandlerThread sending = new HandlerThread("send");
        sending.start();
        // The sender runs on its own HandlerThread looper and is handed the reply directly, so no
        // request is made for this text.
        new SmsSingleRecipientSender(Msgs.app(), "+14155550100", "two", 0, 0, row, sending.getLooper(), 4)
                .handleSendResponse("{\"result\":false,\"message\":\"2:Insufficient package remaining\","
                        + "\"error_code\":18,\"is_trial\":0}");
        // The reply's error_code 18 is copied into the row, which becomes failed.
        assertEquals("5|+14155550100|two|18|0", Msgs.messages("body = ?", "two").get(0));
        // The banner appears on the first compose screen, which is still open.
        Msgs.until("banner", () -> Msgs.hasText(first, home.getString(R.string.comp_send_failed_credit)));
        assertEquals(home.getString(R.string.send_msg_low_title), dialogTitle());

        // The plan ends on the server while a text is on its way (sent on the device before the
        // end, it reaches the server after): failed (20), the expiry dialog leads to the number screen.
        ComposeMessageActivity third = write("three");
        // BillingState must still report the plan ready; otherwise the device would stop the text
        // itself and the server's refusal would never be reached.
        assertTrue("the plan is in force on the device when the text is sent", BillingState.getInstance().isReady());
        third.findViewById(R.id.send_button_sms).performClick();
        // Waits in real time, without stepping, until the expiry second has passed, so the service
        // takes the text only after the plan has ended.
        while (System.currentTimeMillis() < me.dateExpired * 1000L) {
            Thread.sleep(100); // the messaging service has not taken the text yet (Msgs.step runs it)
        }
        // Three failed rows by now: one, two and three.
        Msgs.until("failed", () -> Msgs.messages("type = 5").size() == 3);
        assertEquals("5|+14155550100|three|20|0", Msgs.messages("body = ?", "three").get(0));
        Msgs.until("banner", () -> Msgs.hasText(third, home.getString(R.string.comp_send_failed_number)));
        Msgs.until("expiry dialog", () -> home.getString(R.string.reminder).equals(dialogTitle()));
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom_dialog_positive).performClick();
        // The positive button of the expiry dialog must lead to NumberActivity.
        assertEquals(NumberActivity.class.getName(), Msgs.nextActivity().getComponent().getClassName());
        // None of the failed attempts reached the backend's list of sent texts.
        assertEquals("no text went out", sentBefore, MessageApi.sent(TestApp.backend()).size());

        // Replies the app can't use: none (28), not JSON (25), a refusal without a reason (26).
        String[][] replies = {{null, "28"}, {"<html>", "25"}, {"{\"result\":false,\"message\":\"\"}", "26"}};
        for (String[] reply : replies) {
            Uri other = Msgs.app().getContentResolver().insert(Uri.parse("content://tf_sms/outbox"), values(reply[1]));
            // Each reply gets a new HandlerThread for its sender.
            HandlerThread looper = new HandlerThread("send");
            looper.start();
            new SmsSingleRecipientSender(Msgs.app(), "+14155550100", reply[1], 0, 0, other, looper.getLooper(), 4)
                    .handleSendResponse(reply[0]);
            assertEquals("5|+14155550100|" + reply[1] + "|" + reply[1] + "|0", Msgs.messages("body = ?", reply[1]).get(0));
        }
    }

    private static android.content.ContentValues values(String body) {
        // Only address and body are set; unlike MessageStoreTest's add, no date is given.
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("address", "+14155550100");
        v.put("body", body);
        return v;
    }
}
