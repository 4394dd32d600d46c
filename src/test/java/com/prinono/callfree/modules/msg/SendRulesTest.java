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

    private Activity home;

    /** A user with a number, texts and a plan, known on the device after a refresh. */
    private BackendServer.User signedIn() throws Exception {
        BackendServer.User me = Msgs.userWithNumber("2025550123", "12125550111", 5);
        home = Msgs.startRefreshed().get();
        return me;
    }

    /** A new message to +14155550100 with the text typed, the send button pressed. */
    private ComposeMessageActivity send(String text) throws Exception {
        ComposeMessageActivity compose = (ComposeMessageActivity) Msgs.open(ComposeMessageActivity.createIntent(home, 0)).get();
        Msgs.step();
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText("+14155550100");
        compose.findViewById(R.id.recipients_affirm).performClick();
        Msgs.step();
        ((EditText) compose.findViewById(R.id.embedded_text_editor)).setText(text);
        while (Msgs.nextActivity() != null) {
            // screens opened before the send (the contacts permission request) don't count
        }
        compose.findViewById(R.id.send_button_sms).performClick();
        Msgs.step();
        return compose;
    }

    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof CustomDialog && d.isShowing() ? ((CustomDialog) d).getTitleView().getText().toString() : null;
    }

    @Test
    public void checksBeforeSending() throws Exception {
        signedIn();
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
        user.setTFPhoneNum("12125550111");
        user.setDateExpired(System.currentTimeMillis() / 1000L - 60L);
        send("four");
        assertEquals(IapActivity.class.getName(), Msgs.nextActivity().getComponent().getClassName());
        Msgs.step();
        assertEquals(0, Msgs.messages(null).size());
        assertEquals(sentBefore, MessageApi.sent(TestApp.backend()).size());
    }

    @Test
    public void refusedAndFailedSends() throws Exception {
        BackendServer.User me = signedIn();
        // The server has no texts left for the user: failed (18), its banner and the low-balance dialog.
        me.smsRemaining = 0;
        ComposeMessageActivity compose = send("one");
        Msgs.until("failed", () -> Msgs.messages("type = 5").size() == 1);
        assertEquals("5|+14155550100|one|18|0", Msgs.messages("type = 5").get(0));
        Msgs.until("banner", () -> Msgs.hasText(compose, home.getString(R.string.comp_send_failed_credit)));
        assertEquals(home.getString(R.string.send_msg_low_title), dialogTitle());
        // The plan ended on the server: failed (20), the expiry dialog leads to the number screen.
        me.smsRemaining = 5;
        me.dateExpired = System.currentTimeMillis() / 1000L - 60L;
        ComposeMessageActivity second = send("two");
        Msgs.until("failed", () -> Msgs.messages("type = 5").size() == 2);
        assertTrue(Msgs.messages("type = 5").get(1).endsWith("|two|20|0"));
        Msgs.until("banner", () -> Msgs.hasText(second, home.getString(R.string.comp_send_failed_number)));
        Msgs.until("expiry dialog", () -> home.getString(R.string.reminder).equals(dialogTitle()));
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom_dialog_positive).performClick();
        assertEquals(NumberActivity.class.getName(), Msgs.nextActivity().getComponent().getClassName());
        // The backend can't be reached: failed (24).
        me.dateExpired = System.currentTimeMillis() / 1000L + 86400L;
        String url = AppConfig.backendUrl;
        AppConfig.backendUrl = "http://127.0.0.1:1";
        try {
            send("three");
            Msgs.until("failed", () -> Msgs.messages("type = 5").size() == 3);
        } finally {
            AppConfig.backendUrl = url;
        }
        assertTrue(Msgs.messages("type = 5").get(2).endsWith("|three|24|0"));

        // Replies the app can't use: none (28), not JSON (25), a refusal without a reason (26).
        String[][] replies = {{null, "28"}, {"<html>", "25"}, {"{\"result\":false,\"message\":\"\"}", "26"}};
        for (String[] reply : replies) {
            Uri row = Msgs.app().getContentResolver().insert(Uri.parse("content://tf_sms/outbox"), values(reply[1]));
            HandlerThread looper = new HandlerThread("send");
            looper.start();
            new SmsSingleRecipientSender(Msgs.app(), "+14155550100", reply[1], 0, 0, row, looper.getLooper(), 4)
                    .handleSendResponse(reply[0]);
            assertEquals("5|+14155550100|" + reply[1] + "|" + reply[1] + "|0", Msgs.messages("body = ?", reply[1]).get(0));
        }
    }

    private static android.content.ContentValues values(String body) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("address", "+14155550100");
        v.put("body", body);
        return v;
    }
}
