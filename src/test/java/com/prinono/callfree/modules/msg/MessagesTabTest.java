/*
 * Follows the Messages tab from the app's start for a user with a plan. One inbox text and one
 * server notice handled by CallLogManager.handleNotifySms yield two threads in the list. The test
 * then checks the row layout, the balance shown by pull to refresh, the screen each thread opens,
 * search through MsgSearchActivity, and edit mode's add-to-contact and delete actions. Rows are
 * found by their sender text with rowOf, never by a fixed position. Started screens are read with
 * Msgs.nextActivity and built with Msgs.open, and every wait goes through Msgs.until.
 */
package com.prinono.callfree.modules.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.modules.contact.ContactEditActivity;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.activity.MsgSearchActivity;
import com.prinono.callfree.modules.msg.activity.PushViewActivity;
import com.textfun.text.free.call.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The Messages tab of a signed-in user, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {

    /**
     * Scans only the attached children and returns the adapter position, which is the first
     * visible position plus the child index, or -1 if no visible row's from field contains the
     * text. Example: first visible 0 and a match at child 1 give 1. Callers also use the result
     * with getChildAt, which agrees only while the first visible position is 0.
     */
    private static int rowOf(ListView list, String from) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.from);
            if (name != null && name.getText().toString().contains(from)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    @Test
    public void messagesTab() throws Exception {
        Msgs.userWithPlan("2025550123");
        ContentValues text = new ContentValues();
        text.put("address", "+14155550100");
        text.put("body", "see you at noon");
        Msgs.app().getContentResolver().insert(Uri.parse("content://tf_sms/inbox"), text);
        Map<String, String> notice = new HashMap<>();
        notice.put("msg_type", "notify_recycle_num");
        notice.put("body", "Your number was recycled");
        // The notify_recycle_num notice is stored as a thread of its own, the second of the two
        // threads the list waits for.
        CallLogManager.handleNotifySms(Msgs.app(), notice);
        Activity home = Msgs.start().get();

        home.findViewById(R.id.btn_tab_message).performClick();
        Msgs.until("two threads listed", () -> home.findViewById(android.R.id.list) != null
                && ((ListView) home.findViewById(android.R.id.list)).getChildCount() == 2);
        ListView list = home.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Widths and positions exist only after layout; a zero width means the field got no
            // room, and the date must start at or right of the name's right edge.
            assertTrue("name and snippet beside the date", row.findViewById(R.id.from).getWidth() > 0
                    && row.findViewById(R.id.subject).getWidth() > 0
                    && row.findViewById(R.id.date).getLeft() >= row.findViewById(R.id.from).getRight());
        }
        // The notices thread is listed under this string resource instead of a number, so rowOf
        // finds it by that name.
        String noticeName = home.getString(R.string.conv_noti_name);

        // Pull to refresh asks the backend for the balance and shows it.
        Msgs.pull(home.findViewById(R.id.main_conversation_list));
        // 4200 is the yearly plan's text count set up by Msgs.userWithPlan, formatted into the
        // text_left string.
        Msgs.until("balance shown", () -> Msgs.hasText(home, home.getString(R.string.text_left, "4200")));

        // A thread opens in the conversation screen; the notices thread in PushViewActivity.
        int row = rowOf(list, "4155550100");
        // Only records the started intent; the conversation screen itself is never built here.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Intent open = Msgs.nextActivity();
        assertEquals(ComposeMessageActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getData().toString().startsWith("content://tf_mmssms/conversations/"));
        int noticeRow = rowOf(list, noticeName);
        list.performItemClick(list.getChildAt(noticeRow), noticeRow, list.getItemIdAtPosition(noticeRow));
        Intent notices = Msgs.nextActivity();
        assertEquals(PushViewActivity.class.getName(), notices.getComponent().getClassName());
        // The notices screen is built, then the test waits for the notice body to be bound into
        // it.
        Activity push = Msgs.open(notices).get();
        Msgs.until("the notice listed", () -> Msgs.hasText(push, "Your number was recycled"));

        // Search: the toolbar's search box is the searchable of MsgSearchActivity, which the system
        // starts with the query (Robolectric's SearchManager knows no searchables).
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.conversation_search).getActionView() instanceof SearchView);
        // The intent the system would deliver to MsgSearchActivity is built by hand, carrying the
        // query under SearchManager.QUERY.
        Intent found = new Intent(Intent.ACTION_SEARCH).setClass(home, MsgSearchActivity.class)
                .putExtra(SearchManager.QUERY, "noon");
        Activity results = Msgs.open(found).get();
        Msgs.until("the match listed", () -> Msgs.hasText(results, "see you at noon"));

        // Edit mode: a long press picks the thread; add to contacts, then delete it.
        row = rowOf(list, "4155550100");
        // The listener is called directly and a step follows, so edit mode is on and the toolbar
        // offers the thread actions that Msgs.tap requires to be visible.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Msgs.step();
        Msgs.tap(home, R.id.toolbar, R.id.conversation_add_to_contact);
        Intent add = Msgs.nextActivity();
        assertEquals(ContactEditActivity.class.getName(), add.getComponent().getClassName());
        // The contact editor gets the thread's numbers as a string list extra, and the first is
        // the number as stored.
        assertEquals("+14155550100", add.getStringArrayListExtra("numbers").get(0));
        Msgs.tap(home, R.id.toolbar, R.id.conversation_delete);
        // The confirmation may appear a step later, so the test waits until the latest dialog is
        // an androidx AlertDialog.
        Msgs.until("delete confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits for the store and the list to drop to one thread together, so both reflect the
        // delete before the count below.
        Msgs.until("thread deleted", () -> Msgs.threadIds().size() == 1 && list.getChildCount() == 1);
        assertEquals(1, Msgs.messages(null).size());
    }
}
