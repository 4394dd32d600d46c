/*
 * Checks what happens when a text reaches a signed-in user while the app is in the background.
 * Each test starts and refreshes the app, then pauses and stops it. It delivers a text through
 * MessageApi.deliver as an FCM push via Msgs.push and waits until the store holds it. The first
 * test follows the popup, the notification and both reply paths back to the backend. The second
 * checks that texts from two senders make the notification open the conversation list in
 * MainActivity.
 */
package com.prinono.callfree.modules.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.prinono.callfree.TestApp;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.popup.SmsPopupActivity;
import com.textfun.text.free.call.R;

import backend.BackendServer;
import backend.MessageApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A text pushed to a signed-in user in the background: popup, notification, replies. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTextTest {

    @Test
    public void receiveAndReply() throws Exception {
        BackendServer backend = TestApp.backend();
        BackendServer.User me = Msgs.userWithPlan("2025550123");
        // Pausing and stopping the refreshed home screen puts the app in the background before the
        // push arrives.
        Msgs.startRefreshed().pause().stop();

        Msgs.push(MessageApi.deliver(backend, "+14155550100", me.number, "ping from afar"));
        // Type 1 rows are received texts; the row string shows sender, body, error code 0 and no
        // lock.
        Msgs.until("stored", () -> Msgs.messages("type = 1").size() == 1);
        assertEquals("1|+14155550100|ping from afar|0|0", Msgs.messages(null).get(0));

        // The popup comes up over other apps, and the new-message notification.
        Intent[] popupIntent = {null};
        Msgs.until("popup", () -> {
            // Drains every started activity on each pass and keeps only the popup's intent, so
            // other screens started meanwhile cannot hide it.
            for (Intent i; (i = Msgs.nextActivity()) != null; ) {
                if (SmsPopupActivity.class.getName().equals(i.getComponent().getClassName())) {
                    popupIntent[0] = i;
                }
            }
            return popupIntent[0] != null;
        });
        NotificationManager nm = (NotificationManager) Msgs.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 123 on the shadow NotificationManager, polling until
        // it is posted.
        Msgs.until("notification", () -> Shadows.shadowOf(nm).getNotification(123) != null);
        Notification note = Shadows.shadowOf(nm).getNotification(123);
        assertEquals("+14155550100", note.extras.getString(Notification.EXTRA_TITLE));
        // The notification's reply action (phone and watch, WearActionReceiver) sends a chosen answer.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(note).getActions().get(0);
        Intent answer = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "ok, see you");
        // The chosen answer is stored under the remote input's result key, as the system does when
        // a user replies from the notification.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, results);
        // Sends the action's PendingIntent with the filled intent; a type 2 row, a sent text, then
        // marks the reply as stored.
        reply.getActionIntent().send(Msgs.app(), 0, answer);
        Msgs.until("notification reply sent", () -> Msgs.messages("type = 2").size() == 1);
        // The backend records the user's own number as the sender.
        assertEquals(me.number + " -> +14155550100: ok, see you", Msgs.lastSent(backend));

        // The popup shows the text and sends the quick reply typed in it (sends are at least two
        // seconds apart: SmsFrequencyChecker).
        Thread.sleep(2100);
        // The popup is built only now from the intent saved earlier, so the notification reply
        // went first.
        Activity popup = Msgs.open(popupIntent[0]).get();
        assertTrue(Msgs.hasText(popup, "ping from afar"));
        popup.findViewById(R.id.opr_reply).performClick();
        ((EditText) popup.findViewById(R.id.QuickReplyEditText)).setText("on my way");
        popup.findViewById(R.id.send_button).performClick();
        // Two type 2 rows now: the notification reply and this one.
        Msgs.until("popup reply sent", () -> Msgs.messages("type = 2").size() == 2);
        assertEquals(me.number + " -> +14155550100: on my way", Msgs.lastSent(backend));
    }

    /** Texts from two senders: the notification opens the conversation list. */
    @Test
    public void twoSendersNotificationOpensTheList() throws Exception {
        BackendServer backend = TestApp.backend();
        BackendServer.User me = Msgs.userWithPlan("2025550125");
        Msgs.startRefreshed().pause().stop();
        Msgs.push(MessageApi.deliver(backend, "+14155550102", me.number, "one"));
        Msgs.until("first stored", () -> Msgs.messages("type = 1").size() == 1);
        // The second text comes from another number, so two senders are pending when the
        // notification updates.
        Msgs.push(MessageApi.deliver(backend, "+14155550103", me.number, "two"));
        NotificationManager nm = (NotificationManager) Msgs.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] open = {null};
        Msgs.until("two senders notified", () -> {
            Notification note = Shadows.shadowOf(nm).getNotification(123);
            // The shadow of the content PendingIntent keeps the intents it wraps; the last one is
            // what a tap opens.
            Intent[] saved = note == null ? new Intent[0] : Shadows.shadowOf(note.contentIntent).getSavedIntents();
            open[0] = saved.length == 0 ? null : saved[saved.length - 1];
            // The wait ends only when that intent carries the vnd.android-dir/mms-sms type, so an
            // earlier intent without it keeps the loop going.
            return open[0] != null && "vnd.android-dir/mms-sms".equals(open[0].getType());
        });
        // The intent is implicit, so manifest resolution decides the screen, which must be
        // MainActivity.
        ResolveInfo screen = Msgs.app().getPackageManager().resolveActivity(open[0], PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), screen.activityInfo.name);
        // setClassName makes the intent explicit, since Msgs.open needs a component.
        MainActivity main = (MainActivity) Msgs.open(open[0].setClassName(Msgs.app(), screen.activityInfo.name)).get();
        // isShown needs the list and all its ancestors visible, so the Messages tab must be the
        // one showing.
        Msgs.until("messages tab", () -> main.findViewById(R.id.main_conversation_list) != null
                && main.findViewById(R.id.main_conversation_list).isShown());
    }
}
