/*
 * Walks one phone through texting another user's number, using the test backend that
 * TestApp.backend() returns. The steps are writing from the Messages tab, sending, and checking
 * the local message rows, the backend's last sent text and both balances. It then saves and
 * reloads a draft and receives the text as the friend. The second test checks that a draft to a
 * newly confirmed recipient is stored and comes back. The order matters: the users and signature
 * exist before the home screen starts, and each Msgs.step or Msgs.until lets queued work finish
 * before the next view is read or asserted.
 */
package com.prinono.callfree.modules.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.textfun.text.free.call.R;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** Writing and sending a text from the Messages tab, to a number another user holds. */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest {

    @Test
    public void writeAndSend() throws Exception {
        BackendServer backend = TestApp.backend();
        // The friend bought a number of area code 415 through the app on their phone; then this
        // phone's user buys one.
        BackendServer.User friend = Msgs.userWithPlan("4155550999", "415", false, 0);
        // The recipient is typed in "+" form, and this exact string is what the stored row and the
        // backend's log line are later compared against.
        String to = "+" + friend.number;
        BackendServer.User me = Msgs.userWithPlan("2025550123");
        MessagingPreferenceActivity.saveSignature(Msgs.app(), "-- Al");
        Activity home = Msgs.startRefreshed().get();

        home.findViewById(R.id.new_msg_floating_button).performClick();
        ActivityController<? extends Activity> composing = Msgs.open(Msgs.nextActivity());
        ComposeMessageActivity compose = (ComposeMessageActivity) composing.get();
        // Lets the compose screen finish its setup before the recipient field is filled; without
        // it the confirm click may act on views not yet ready.
        Msgs.step();
        ((EditText) compose.findViewById(R.id.recipients_editor)).setText(to);
        compose.findViewById(R.id.recipients_affirm).performClick();
        Msgs.step();
        EditText editor = compose.findViewById(R.id.embedded_text_editor);
        assertEquals("\n-- Al", editor.getText().toString());
        // The text goes in at index 0 so the signature stays last: 150 x's plus " hi" is 153
        // characters, and with the 6 of "\n-- Al" the editor holds 159.
        editor.getText().insert(0, repeat("x", 150) + " hi");
        TextView counter = compose.findViewById(R.id.text_counter);
        // The counter shows characters left of 160, then the part count: 160 − 159 = 1, giving
        // "1/1".
        assertEquals(String.valueOf(160 - editor.length()) + "/1", counter.getText().toString());

        compose.findViewById(R.id.send_button_sms).performClick();
        // The sent body is the editor text as a whole, signature included.
        String body = repeat("x", 150) + " hi\n-- Al";
        // Rows of type 2 are the sent ones, and the wait ends once exactly one exists.
        Msgs.until("sent", () -> Msgs.messages("type = 2").size() == 1);
        // With a null filter all rows come back, and the sent text is the only one at this point.
        assertEquals("2|" + to + "|" + body + "|0|0", Msgs.messages(null).get(0));
        assertEquals(me.number + " -> " + to + ": " + body, Msgs.lastSent(backend));
        assertEquals(4199, me.smsRemaining); // the yearly plan's 4200, less this text
        // The device's own count is polled, because it is updated after the backend's value and
        // not at once.
        Msgs.until("balance on the device", () -> "4199".equals(com.common.firebase.database.CommonUser.getCurrentUser().getTextCount()));

        // A draft left in the conversation comes back when it is opened again.
        editor.setText("later words");
        // The thread id is taken before the screen is destroyed, because reopening the
        // conversation needs it.
        long threadId = Msgs.threadIds().get(0);
        // The draft is written during teardown, which is why the wait for a type 3 row follows the
        // destroy and not the setText.
        composing.pause().stop().destroy();
        Msgs.until("draft saved", () -> Msgs.messages("type = 3").size() == 1);
        ComposeMessageActivity reopened = (ComposeMessageActivity) Msgs.open(ComposeMessageActivity.createIntent(home, threadId)).get();
        // startsWith, because the loaded draft may be followed by the signature.
        Msgs.until("draft loaded", () -> ((EditText) reopened.findViewById(R.id.embedded_text_editor)).getText().toString().startsWith("later words"));

        // The friend's device gets the text through get_receive_sms.
        TestApp.signIn("1", "4155550999");
        // A push with msg_type "in_sms" is what makes the app fetch incoming texts; type 1 rows
        // are the received ones.
        Msgs.push(Collections.singletonMap("msg_type", "in_sms"));
        Msgs.until("received", () -> Msgs.messages("type = 1").size() == 1);
        assertTrue(Msgs.messages("type = 1").get(0).startsWith("1|" + me.number + "|" + body));
    }

    /** A draft typed to a recipient confirmed in a new conversation is kept when the screen is left. */
    @Test
    public void aDraftToANewRecipientIsKept() throws Exception {
        // A number distinct from the first test's, with no signature saved, so the stored draft
        // body is only the typed words.
        Msgs.userWithPlan("2025550124");
        Activity home = Msgs.startRefreshed().get();
        home.findViewById(R.id.new_msg_floating_button).performClick();
        ActivityController<? extends Activity> composing = Msgs.open(Msgs.nextActivity());
        Msgs.step();
        ((EditText) composing.get().findViewById(R.id.recipients_editor)).setText("+14155550101");
        composing.get().findViewById(R.id.recipients_affirm).performClick();
        Msgs.step();
        ((EditText) composing.get().findViewById(R.id.embedded_text_editor)).setText("call me back");
        composing.pause().stop().destroy();
        Msgs.until("draft saved", () -> Msgs.messages("type = 3").size() == 1);
        // The draft row keeps the recipient exactly as it was typed, "+" included, with type 3.
        assertEquals("3|+14155550101|call me back|0|0", Msgs.messages(null).get(0));
        // The thread id comes from Msgs.threadIds(), and with one conversation here the first
        // entry is the draft's thread.
        Activity reopened = Msgs.open(ComposeMessageActivity.createIntent(home, Msgs.threadIds().get(0))).get();
        Msgs.until("draft loaded", () -> ((EditText) reopened.findViewById(R.id.embedded_text_editor)).getText().toString().startsWith("call me back"));
    }

    /**
     * Builds n copies of s by making n NUL characters and replacing each with s; repeat("x", 3)
     * gives "xxx".
     */
    private static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }
}
