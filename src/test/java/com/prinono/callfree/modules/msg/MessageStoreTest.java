package com.prinono.callfree.modules.msg;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's message store (content://tf_sms, content://tf_mmssms): threads and their messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    /**
     * JUnit makes a new instance per test and Robolectric a new application per test, so this
     * resolver belongs to the current test's app.
     */
    private final ContentResolver resolver = Msgs.app().getContentResolver();

    /**
     * Returns the new row's URI; the test keeps the failed text's URI to delete it and to build a
     * path from its last segment.
     */
    private Uri add(String folder, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        return resolver.insert(Uri.parse("content://tf_sms/" + folder), v);
    }

    /**
     * Each row becomes its columns' strings joined by '|', so a null column shows as "null" and a
     * whole row compares as one string.
     */
    private List<String> rows(String uri, String[] columns) {
        List<String> out = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(uri), columns, null, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    @Test
    public void threadsAndMessages() throws Exception {
        Msgs.freshProcess();
        // One number written three ways is one thread; another number is another.
        add("inbox", "+1 415-555-0100", "hi", 1000);
        add("sent", "4155550100", "hello", 2000);
        add("draft", "(415) 555-0100", "unsent", 3000);
        Uri other = add("failed", "+14155550199", "lost", 1500);
        String[] thread = {"_id", "snippet", "message_count", "read", "error"};
        List<String> threads = rows("content://tf_mmssms/conversations", thread);
        assertEquals(2, threads.size());
        // The thread id is not fixed, so it is read from the first row and folded into the
        // expected strings.
        String id = threads.get(0).split("\\|")[0];
        // The snippet is the newest text (the draft, date 3000), message_count 2 leaves the draft
        // out, read stays 0 until the update below, and error is 0.
        assertEquals(id + "|unsent|2|0|0", threads.get(0));
        // The failed thread's id is cut off and the rest compared: snippet lost, one message, read
        // 1, error 1.
        assertEquals("error counts failed messages", "|lost|1|1|1", threads.get(1).substring(threads.get(1).indexOf('|')));

        // A thread's messages leave the draft out, oldest first; the draft is found as a draft.
        assertEquals("[sms|hi|1, sms|hello|2]", rows("content://tf_mmssms/conversations/" + id,
                new String[]{"transport_type", "body", "type"}).toString());
        // The draft was the third insert, so id 3 is expected, paired with the thread id read
        // above.
        assertEquals("[3|" + id + "]", rows("content://tf_mmssms/draft", new String[]{"_id", "thread_id"}).toString());
        // threadID finds a thread by its recipient, and makes one only when asked to.
        assertEquals("[" + id + "]", rows("content://tf_mmssms/threadID?recipient=%2B14155550100&create=false", new String[]{"_id"}).toString());
        assertEquals("[]", rows("content://tf_mmssms/threadID?recipient=%2B12125550123&create=false", new String[]{"_id"}).toString());
        // Search and undelivered.
        assertEquals("[hello]", rows("content://tf_mmssms/search?pattern=ell", new String[]{"body"}).toString());
        assertEquals("[lost]", rows("content://tf_mmssms/undelivered", new String[]{"body"}).toString());

        // Reading marks the thread read; a lock shows under locked/{thread}.
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // The selection read = 0 limits the update to the thread's unread messages, which the
        // conversations row then reports as read.
        resolver.update(Uri.parse("content://tf_mmssms/conversations/" + id), read, "read = 0", null);
        ContentValues lock = new ContentValues();
        lock.put("locked", 1);
        resolver.update(Uri.parse("content://tf_sms/inbox"), lock, "body = ?", new String[]{"hi"});
        assertEquals(1, rows("content://tf_mmssms/locked/" + id, new String[]{"_id"}).size());
        assertEquals(0, rows("content://tf_mmssms/locked/" + other.getLastPathSegment(), new String[]{"_id"}).size());
        assertEquals(id + "|unsent|2|1|0", rows("content://tf_mmssms/conversations", thread).get(0));

        // A thread whose last message goes goes with it; deleting a thread keeps its locked message.
        resolver.delete(other, null, null);
        assertEquals(1, rows("content://tf_mmssms/conversations", thread).size());
        // The selection locked = 0 limits the delete to unlocked rows, so the locked hi survives
        // and keeps its thread alive.
        resolver.delete(Uri.parse("content://tf_mmssms/conversations/" + id), "locked = 0", null);
        assertEquals("[hi]", rows("content://tf_sms", new String[]{"body"}).toString());
        // After the delete the snippet and count follow the survivor: hi, one message, still read.
        assertEquals(id + "|hi|1|1|0", rows("content://tf_mmssms/conversations", thread).get(0));
    }
}
