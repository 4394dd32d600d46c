/*
 * Drives one conversation end to end under Robolectric. Msgs seeds a signed-in user and two inbox
 * texts from one number, starts the app, opens the Messages tab and then opens the single thread
 * in ComposeMessageActivity. Each per-message toolbar action goes through select and then act,
 * because an action ends the selection and the next action needs a fresh long press. The results
 * are read back from the message store (Msgs.messages), the clipboard, the latest dialog and the
 * next started activity. Because of that, each step waits with Msgs.until or Msgs.step before it
 * asserts.
 */
package com.prinono.callfree.modules.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.prinono.callfree.modules.contact.ContactEditActivity;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.textfun.text.free.call.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Actions on the messages of a conversation and on the conversation itself. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    @Test
    public void messageAndThreadActions() throws Exception {
        Msgs.userWithPlan("2025550123");
        for (String body : new String[]{"first note", "second note"}) {
            ContentValues text = new ContentValues();
            text.put("address", "+14155550100");
            text.put("body", body);
            // Both inserts go to the inbox with the same address, so the list shows exactly one
            // thread holding two messages, which the waits below count on.
            Msgs.app().getContentResolver().insert(Uri.parse("content://tf_sms/inbox"), text);
        }
        Activity home = Msgs.start().get();
        home.findViewById(R.id.btn_tab_message).performClick();
        Msgs.until("thread listed", () -> home.findViewById(android.R.id.list) != null
                && ((ListView) home.findViewById(android.R.id.list)).getChildCount() == 1);
        ListView threads = home.findViewById(android.R.id.list);
        threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
        // The item click only records the started intent, and Msgs.open builds the compose screen
        // from it, since Robolectric launches no activity on its own.
        ComposeMessageActivity compose = (ComposeMessageActivity) Msgs.open(Msgs.nextActivity()).get();
        ListView history = compose.findViewById(R.id.history);
        // The history binds in the background, so the test polls for both children; later asserts
        // expect position 0 to be the first note.
        Msgs.until("history", () -> history.getChildCount() == 2);

        // A long press selects the first message for each action (an action ends the selection):
        // lock, copy, details, forward.
        select(history, 0);
        act(compose, R.id.compose_toolbar_lock);
        // The lock is written asynchronously, so the test polls the store for a locked row instead
        // of asserting right after the tap.
        Msgs.until("locked", () -> Msgs.messages("locked = 1").size() == 1);
        assertTrue(Msgs.messages("locked = 1").get(0).contains("first note"));
        select(history, 0);
        act(compose, R.id.compose_toolbar_copy_text);
        ClipboardManager clip = (ClipboardManager) compose.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first note", clip.getPrimaryClip().getItemAt(0).getText().toString());
        select(history, 0);
        act(compose, R.id.compose_toolbar_item_info);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().contains("+14155550100"));
        details.dismiss();
        select(history, 0);
        act(compose, R.id.compose_toolbar_forward_item);
        // A one-element array lets the lambda keep the intent it polls for, since a captured local
        // must be effectively final.
        Intent[] forward = {null};
        Msgs.until("forward screen", () -> (forward[0] = Msgs.nextActivity()) != null);
        assertEquals(ComposeMessageActivity.class.getName(), forward[0].getComponent().getClassName());
        Activity forwarding = Msgs.open(forward[0]).get();
        // One step lets the forwarding screen fill its editor from the intent before the text is
        // read.
        Msgs.step();
        assertEquals("first note", ((EditText) forwarding.findViewById(R.id.embedded_text_editor)).getText().toString());

        // Call and contact act on the conversation's number.
        act(compose, R.id.compose_toolbar_call);
        // Read without waiting: the call action must start its activity within the step that
        // Msgs.tap already ran.
        Intent call = Msgs.nextActivity();
        // Component, action and number extra are joined into one string, so a single assert shows
        // all three on failure.
        assertEquals(MainActivity.class.getName() + " com.prinono.callfree.ACTION_SHOW_DIAL +14155550100",
                call.getComponent().getClassName() + " " + call.getAction() + " " + call.getStringExtra("number"));
        act(compose, R.id.compose_toolbar_add_to_contact);
        Intent contact = Msgs.nextActivity();
        assertEquals(ContactEditActivity.class.getName(), contact.getComponent().getClassName());

        // Delete the second message; then the conversation, whose locked message stays.
        select(history, 1);
        act(compose, R.id.compose_toolbar_delete_item);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Msgs.until("message deleted", () -> Msgs.messages(null).size() == 1 && history.getChildCount() == 1);
        act(compose, R.id.compose_toolbar_delete_conversation);
        // The conversation delete shows a dialog with its own layout, so the wait looks for its
        // confirm_delete_confirm view rather than an AlertDialog button.
        Msgs.until("delete dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_confirm).performClick();
        Msgs.until("screen closed", compose::isFinishing);
        // The lock set at the start keeps the first note in the store after the whole conversation
        // is deleted.
        assertEquals(1, Msgs.messages("locked = 1").size());
    }

    private static void act(Activity compose, int id) throws Exception {
        // The compose menu sits in the appcompat action bar rather than a toolbar of the app's
        // layout; Msgs.tap fails if the item is hidden.
        Msgs.tap(compose, androidx.appcompat.R.id.action_bar, id);
    }

    private static void select(ListView history, int position) throws Exception {
        // Calls the long-click listener directly, passing the position as the id too, then steps
        // so that selection mode and its toolbar items are in place.
        history.getOnItemLongClickListener().onItemLongClick(history, history.getChildAt(position), position, position);
        Msgs.step();
    }
}
