/*
 * Models a message thread and keeps a process-wide cache from thread id to a single shared
 * Conversation, so lookups by id, uri, recipients or cursor row hand back the same object. Thread
 * rows come from the conversations provider. Recipients are resolved from the row's canonical
 * address ids, or else from the addresses on the thread's sms rows. A separate static set records
 * which threads hold drafts; init and reloadCache refill it on a background thread. Lookups query
 * the provider on the caller's thread, while the mark-read and mark-seen writes run on new
 * threads. init must run first for calls that pass a null context.
 */
package com.prinono.callfree.modules.sms.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.prinono.callfree.data.contract.MessageContract;
import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.dao.providers.local.ThreadIdResolver;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One message thread of the app's own store: its id, recipients, last date, snippet, counts and
 * read/error/draft state. Threads are read from content://tf_mmssms/conversations and cached by
 * thread id; the read state is written to content://tf_sms.
 */
public class Conversation {

    private static final String TAG = "Conversation";

    /**
     * Set by init and used by ctx when a caller passes a null context. It is null until init runs.
     */
    private static Context appContext;
    /**
     * Guarded by synchronizing on the map itself. Only ids greater than 0 are ever put in it.
     */
    private static final Map<Long, Conversation> cache = new HashMap<>();
    /** Thread ids that hold a draft (type 3) message. */
    private static final Set<Long> draftThreads = new HashSet<>();

    /**
     * Always an application context, so a cached instance does not keep an activity alive.
     */
    private final Context context;
    private long threadId;
    private ContactList recipients = new ContactList();
    /** recipient_ids of the thread row the recipients were resolved from. */
    private String recipientIds;
    private long date;
    private int messageCount;
    private String snippet;
    private boolean hasUnreadMessages;
    private boolean hasError;
    private boolean hasAttachment;
    private boolean selected;
    /**
     * While this is true, markAsRead only sets markAsReadWaiting. blockMarkAsRead(false) then
     * replays the call once.
     */
    private boolean markAsReadBlocked;
    private boolean markAsReadWaiting;

    /**
     * Query handler for thread and message queries; subclasses override the callbacks.
     */
    public static class ConversationQueryHandler extends AsyncQueryHandler {
        public ConversationQueryHandler(ContentResolver cr) {
            super(cr);
        }
    }

    private Conversation(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Keeps the application context and loads which threads hold drafts. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        // Drafts are loaded on a new thread so init returns at once. hasDraft reports false for
        // every thread until the query finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadDraftThreads(appContext);
            }
        }, "Conversation.init").start();
    }

    /**
     * Prefers the application context of the given context. With null it falls back to appContext,
     * which is still null before init.
     */
    private static Context ctx(Context context) {
        if (context != null) {
            return context.getApplicationContext();
        }
        return appContext;
    }

    public static Uri buildUri(long threadId) {
        return ContentUris.withAppendedId(MessageContract.CONVERSATIONS_URI, threadId);
    }

    public static Uri getUri(long threadId) {
        return buildUri(threadId);
    }

    public static Uri getConversationUri(long threadId) {
        return buildUri(threadId);
    }

    public static Conversation createNew(Context context) {
        return new Conversation(ctx(context));
    }

    // ---- lookup by thread id ----

    /**
     * The cached conversation of the thread, else one read from the provider (allowQuery false
     * skips nothing here: the row is read whenever it is not cached). A thread id of 0 or less
     * gives a new, empty conversation.
     */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        // Ids of 0 or less are never cached, so each such call returns a separate new instance.
        if (threadId <= 0) {
            return createNew(context);
        }
        synchronized (cache) {
            Conversation conv = cache.get(threadId);
            if (conv != null) {
                return conv;
            }
        }
        // The provider is read outside the lock so other lookups are not held up. Two callers can
        // therefore load the same thread at the same time.
        Conversation conv = new Conversation(ctx(context));
        conv.threadId = threadId;
        conv.loadFromProvider();
        synchronized (cache) {
            // If another caller cached this thread in the meantime, that instance is returned and
            // this one is dropped, which keeps one instance per thread id.
            Conversation other = cache.get(threadId);
            if (other != null) {
                return other;
            }
            cache.put(threadId, conv);
        }
        return conv;
    }

    public static Conversation getForThreadId(Context context, long threadId, boolean allowQuery) {
        return get(context, threadId, allowQuery);
    }

    public static Conversation fromThreadId(Context context, long threadId, boolean allowQuery) {
        return get(context, threadId, allowQuery);
    }

    // ---- lookup by uri ----

    /**
     * A content://tf_mmssms/conversations/&lt;id&gt; uri names a thread; an sms:/smsto: uri names
     * its recipients.
     */
    public static Conversation getForUri(Context context, Uri uri, boolean allowQuery) {
        if (uri == null) {
            return createNew(context);
        }
        // Example: a uri on this authority with path conversations/12 gives the segments
        // ["conversations", "12"] and leads to get(context, 12). A non-numeric id or any other
        // path gives a new, empty conversation.
        if (MessageContract.AUTHORITY.equals(uri.getAuthority())) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() >= 2 && "conversations".equals(segments.get(0))) {
                try {
                    return get(context, Long.parseLong(segments.get(1)), allowQuery);
                } catch (NumberFormatException e) {
                    Logger2.logDebug(TAG, "bad thread uri " + uri);
                }
            }
            return createNew(context);
        }
        String addresses = getAddressFromUri(uri);
        if (TextUtils.isEmpty(addresses)) {
            return createNew(context);
        }
        // allowQuery is passed as canBlock for every contact parsed from the address string.
        return getForRecipients(context, ContactList.fromString(addresses, allowQuery, true), allowQuery);
    }

    public static Conversation fromUri(Context context, Uri uri, boolean allowQuery) {
        return getForUri(context, uri, allowQuery);
    }

    /**
     * The recipients of an sms:/smsto:/mms:/mmsto: uri, ';'-separated, without any "?body=" part.
     */
    public static String getAddressFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        // Example: "smsto:123%2C456?body=hi" gives the part "123%2C456?body=hi". The '?' cut
        // leaves "123%2C456", decoding gives "123,456", and the result is "123;456".
        String ssp = uri.getEncodedSchemeSpecificPart();
        if (ssp == null) {
            return null;
        }
        int q = ssp.indexOf('?');
        if (q != -1) {
            ssp = ssp.substring(0, q);
        }
        if (ssp.startsWith("//")) {
            ssp = ssp.substring(2);
        }
        try {
            // If decoding throws, the still-encoded text is used as it stands.
            ssp = Uri.decode(ssp);
        } catch (Exception ignored) {
        }
        return ssp.replace(',', ';');
    }

    // ---- lookup by recipients ----

    /**
     * The conversation with exactly these recipients: a cached one, else the thread the store
     * keeps (or creates) for them.
     */
    public static Conversation getForRecipients(Context context, ContactList recipients, boolean allowQuery) {
        if (recipients == null || recipients.isEmpty()) {
            return createNew(context);
        }
        // The match compares sets of keyOf values, so the order and any repeats of the numbers do
        // not matter.
        Set<String> wanted = keys(recipients.getNumbers());
        synchronized (cache) {
            // A linear scan over every cached conversation, done under the cache lock.
            for (Conversation c : cache.values()) {
                if (keys(c.recipients.getNumbers()).equals(wanted)) {
                    return c;
                }
            }
        }
        long threadId = getOrCreateThreadId(ctx(context), recipients.getNumbers());
        // When no thread id can be had, the caller gets an uncached conversation that carries the
        // recipients. ensureThreadId can obtain an id later.
        if (threadId <= 0) {
            Conversation conv = createNew(context);
            conv.recipients = recipients;
            return conv;
        }
        Conversation conv = get(context, threadId, allowQuery);
        // The loaded thread's own recipients take precedence. The requested list is used only when
        // none were resolved.
        if (conv.recipients.isEmpty()) {
            conv.recipients = recipients;
        }
        return conv;
    }

    public static Conversation fromRecipients(Context context, RecipientUtils recipients, boolean allowQuery) {
        ContactList list = new ContactList();
        if (recipients != null) {
            for (ContactInfo info : recipients) {
                // Contacts are built with canBlock false, whatever allowQuery is.
                list.add(Contact.fromNumber(info.getNumber(), false));
            }
        }
        return getForRecipients(context, list, allowQuery);
    }

    /** The thread id the store keeps for these recipients, created when there is none. */
    public static long getThreadId(Context context, RecipientUtils recipients) {
        if (recipients == null || recipients.isEmpty()) {
            return 0;
        }
        return getOrCreateThreadId(ctx(context), recipients.getNumbers());
    }

    private static long getOrCreateThreadId(Context context, List<String> numbers) {
        // A LinkedHashSet drops blank and exactly repeated numbers and keeps first-seen order.
        // Example: ["1", "", "1", "2"] becomes {1, 2}.
        Set<String> set = new LinkedHashSet<>();
        for (String n : numbers) {
            if (!TextUtils.isEmpty(n)) {
                set.add(n);
            }
        }
        if (set.isEmpty() || context == null) {
            return 0;
        }
        // A failure is logged and reported as 0, which every caller here treats as having no
        // thread.
        try {
            return ThreadIdResolver.resolve(context, set, true);
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "cannot get a thread id for " + set, e);
            return 0;
        }
    }

    /**
     * Numbers are passed to keyOf as they are, including null or empty ones.
     */
    private static Set<String> keys(List<String> numbers) {
        Set<String> set = new HashSet<>();
        for (String n : numbers) {
            set.add(ContactInfo.keyOf(n));
        }
        return set;
    }

    // ---- from a thread-list cursor ----

    /**
     * The conversation of the current row of a thread cursor (THREAD_PROJECTION columns, read by
     * name), cached by thread id and refreshed from the row.
     */
    public static Conversation fromCursor(Context context, Cursor cursor) {
        // If the row has no _ID column, index 0 is read instead.
        long id = cursor.getLong(Math.max(0, cursor.getColumnIndex(MessageContract._ID)));
        Conversation conv;
        synchronized (cache) {
            conv = cache.get(id);
            if (conv == null) {
                conv = new Conversation(ctx(context));
                conv.threadId = id;
                // Rows with an id of 0 or less still get a conversation, but it is never cached.
                if (id > 0) {
                    cache.put(id, conv);
                }
            }
        }
        // The fields are filled outside the cache lock, on the instance that may already be shared
        // with other callers.
        conv.fillFromCursor(cursor);
        return conv;
    }

    /**
     * Only the columns present in the cursor overwrite fields. Missing columns leave the earlier
     * values in place.
     */
    private void fillFromCursor(Cursor c) {
        int i;
        if ((i = c.getColumnIndex(MessageContract.DATE)) != -1) {
            date = c.getLong(i);
        }
        if ((i = c.getColumnIndex(MessageContract.MESSAGE_COUNT)) != -1) {
            messageCount = c.getInt(i);
        }
        if ((i = c.getColumnIndex(MessageContract.SNIPPET)) != -1) {
            snippet = c.getString(i);
        }
        if ((i = c.getColumnIndex(MessageContract.READ)) != -1) {
            // A READ value of 0 means the thread has unread messages.
            hasUnreadMessages = c.getInt(i) == 0;
        }
        if ((i = c.getColumnIndex(MessageContract.ERROR)) != -1) {
            hasError = c.getInt(i) != 0;
        }
        if ((i = c.getColumnIndex(MessageContract.HAS_ATTACHMENT)) != -1) {
            hasAttachment = c.getInt(i) != 0;
        }
        String ids = null;
        if ((i = c.getColumnIndex(MessageContract.RECIPIENT_IDS)) != -1) {
            ids = c.getString(i);
        }
        // Recipients are resolved again only when none are known, the ids column is absent or
        // null, or the ids differ from the last ones resolved. Example: a stored "3 7" with a row
        // value of "3 7" is skipped, while "3 8" is resolved again.
        if (recipients.isEmpty() || ids == null || !ids.equals(recipientIds)) {
            ContactList list = resolveRecipients(ids);
            // An empty result does not replace recipients that are already known, so a failed
            // lookup keeps the earlier list.
            if (!list.isEmpty() || recipients.isEmpty()) {
                recipients = list;
                recipientIds = ids;
            }
        }
    }

    /** Reads this thread's row (and recipients) from the provider. */
    private void loadFromProvider() {
        Cursor c = null;
        try {
            // A synchronous query on the calling thread, run from get and refresh.
            c = context.getContentResolver().query(MessageContract.CONVERSATIONS_URI,
                    MessageContract.THREAD_PROJECTION, MessageContract._ID + "=?",
                    new String[]{String.valueOf(threadId)}, null);
            if (c != null && c.moveToFirst()) {
                fillFromCursor(c);
                return;
            }
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "cannot read thread " + threadId, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached when the row is missing or the query failed. Passing null skips the canonical
        // lookup and reads the thread's message addresses instead.
        recipients = resolveRecipients(null);
    }

    /**
     * Recipients from the canonical address ids of the thread row; when these are missing, the
     * addresses of the thread's messages.
     */
    private ContactList resolveRecipients(String recipientIds) {
        List<String> numbers = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        if (!TextUtils.isEmpty(recipientIds)) {
            // Example: "3  7 " is trimmed to "3  7", and splitting on " +" gives ["3", "7"], with
            // one query per id.
            for (String id : recipientIds.trim().split(" +")) {
                Cursor c = null;
                try {
                    c = resolver.query(MessageContract.CANONICAL_ADDRESSES_URI, new String[]{"_id", "address"},
                            "_id=?", new String[]{id}, null);
                    // An id with no row or with an empty address adds nothing, so the result can
                    // be shorter than the id list.
                    if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(1))) {
                        numbers.add(c.getString(1));
                    }
                } catch (RuntimeException e) {
                    Logger2.logDebug(TAG, "canonical address " + id + ": " + e.getMessage());
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        // This fallback runs only when no canonical address was found. A thread id of 0 or less
        // has no rows to read.
        if (numbers.isEmpty() && threadId > 0) {
            Cursor c = null;
            try {
                c = resolver.query(SmsContract.CONTENT_URI, new String[]{SmsContract.ADDRESS},
                        SmsContract.THREAD_ID + "=?", new String[]{String.valueOf(threadId)},
                        SmsContract.DATE + " ASC");
                Set<String> seen = new HashSet<>();
                while (c != null && c.moveToNext()) {
                    String address = c.getString(0);
                    // Rows are read oldest first. Addresses are deduplicated by keyOf, and the
                    // first spelling seen is kept.
                    if (!TextUtils.isEmpty(address) && seen.add(ContactInfo.keyOf(address))) {
                        numbers.add(address);
                    }
                }
            } catch (RuntimeException e) {
                Logger2.logDebug(TAG, "thread addresses " + threadId + ": " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return ContactList.fromNumbers(numbers, false);
    }

    // ---- cache ----

    public static void reloadCache(Context context) {
        // After clearing, lookups build new instances. Objects that callers still hold keep
        // working but are no longer shared.
        synchronized (cache) {
            cache.clear();
        }
        final Context c = ctx(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadDraftThreads(c);
            }
        }, "Conversation.reloadCache").start();
    }

    public static void invalidateCache(Context context) {
        reloadCache(context);
    }

    /**
     * With a null context the draft set is left as it is.
     */
    private static void loadDraftThreads(Context context) {
        if (context == null) {
            return;
        }
        Set<Long> found = new HashSet<>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(SmsContract.CONTENT_URI, new String[]{SmsContract.THREAD_ID},
                    SmsContract.TYPE + "=?", new String[]{String.valueOf(SmsContract.MESSAGE_TYPE_DRAFT)}, null);
            while (c != null && c.moveToNext()) {
                found.add(c.getLong(0));
            }
        } catch (RuntimeException e) {
            Logger2.logDebug(TAG, "cannot read drafts: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The set is replaced in one step under its lock. If the query failed, found is empty and
        // the set ends up cleared.
        synchronized (draftThreads) {
            draftThreads.clear();
            draftThreads.addAll(found);
        }
    }

    // ---- queries and deletes ----

    /** Starts the thread-list query (THREAD_PROJECTION, newest first). */
    public static void startQueryForAll(AsyncQueryHandler handler, int token) {
        // Any pending operation with the same token is cancelled before the new query starts.
        handler.cancelOperation(token);
        handler.startQuery(token, null, MessageContract.CONVERSATIONS_URI, MessageContract.THREAD_PROJECTION,
                null, null, MessageContract.DEFAULT_SORT_ORDER);
    }

    /**
     * Deletes the threads (all threads when threadIds is null). Without deleteAll, locked messages
     * are kept.
     */
    public static void startDelete(AsyncQueryHandler handler, int token, boolean deleteAll,
                                   Collection<Long> threadIds) {
        // Without deleteAll, the selection keeps only rows whose LOCKED column is 0 for deletion.
        String selection = deleteAll ? null : SmsContract.LOCKED + "=0";
        if (threadIds == null) {
            handler.startDelete(token, null, MessageContract.CONVERSATIONS_URI, selection, null);
            return;
        }
        // One delete is issued per thread, all with the same token, so the handler's completion
        // callback runs once per id.
        for (long id : threadIds) {
            handler.startDelete(token, null, buildUri(id), selection, null);
            // Draft flags are dropped at once, before the asynchronous deletes finish.
            synchronized (draftThreads) {
                draftThreads.remove(id);
            }
        }
    }

    /**
     * Queries the locked messages of a thread (all threads for -1); the cookie is the list of
     * thread ids, and a non-empty result means locked messages exist.
     */
    public static void startQueryHaveLockedMessages(AsyncQueryHandler handler, long threadId, int token) {
        ArrayList<Long> ids = null;
        // -1 means all threads, which is sent as a null collection so that no thread filter is
        // added.
        if (threadId != -1) {
            ids = new ArrayList<>();
            ids.add(threadId);
        }
        startQueryHaveLockedMessages(handler, ids, token);
    }

    public static void startQueryHaveLockedMessages(AsyncQueryHandler handler, Collection<Long> threadIds, int token) {
        handler.cancelOperation(token);
        StringBuilder selection = new StringBuilder(SmsContract.LOCKED + "=1");
        List<String> args = new ArrayList<>();
        if (threadIds != null && !threadIds.isEmpty()) {
            // Example: the ids [4, 9] give "LOCKED=1 AND THREAD_ID IN (?,?)" with the arguments
            // ["4", "9"].
            selection.append(" AND ").append(SmsContract.THREAD_ID).append(" IN (");
            boolean first = true;
            for (Long id : threadIds) {
                selection.append(first ? "?" : ",?");
                args.add(String.valueOf(id));
                first = false;
            }
            selection.append(")");
        }
        // The cookie is a copy of the ids, or null for all threads. An empty collection adds no
        // filter but still passes an empty list as the cookie.
        handler.startQuery(token, threadIds == null ? null : new ArrayList<>(threadIds), SmsContract.CONTENT_URI,
                new String[]{SmsContract._ID}, selection.toString(), args.toArray(new String[args.size()]), null);
    }

    /** Marks every incoming message seen (the new-message notification then has nothing left). */
    public static void markAllConversationsAsSeen(final Context context) {
        final Context c = ctx(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues(1);
                values.put(SmsContract.SEEN, 1);
                try {
                    // Only rows whose SEEN column is 0 are rewritten.
                    c.getContentResolver().update(SmsContract.CONTENT_URI, values, SmsContract.SEEN + "=?",
                            new String[]{"0"});
                } catch (RuntimeException e) {
                    Logger2.logError(TAG, "markAllConversationsAsSeen", e);
                }
            }
        }, "Conversation.markAllConversationsAsSeen").start();
    }

    // ---- instance ----

    public Uri getUri() {
        return threadId > 0 ? buildUri(threadId) : null;
    }

    public synchronized long getThreadId() {
        return threadId;
    }

    /** The thread id, asking the store for one (created if needed) while there is none. */
    public synchronized long ensureThreadId() {
        // Only a conversation with no id and with recipients asks the store. Otherwise the current
        // id, possibly 0, is returned.
        if (threadId <= 0 && !recipients.isEmpty()) {
            threadId = getOrCreateThreadId(context, recipients.getNumbers());
            if (threadId > 0) {
                // The instance is registered under the new id, so later lookups by that id return
                // it. Any existing entry for the id is replaced.
                synchronized (cache) {
                    cache.put(threadId, this);
                }
            }
        }
        return threadId;
    }

    /** Forgets the thread id (the thread is gone); the next send creates a new one. */
    public synchronized void clearThreadId() {
        synchronized (cache) {
            // The entry is removed only if the cache still maps this id to this instance, so
            // another conversation's entry is left alone.
            if (cache.get(threadId) == this) {
                cache.remove(threadId);
            }
        }
        threadId = 0;
    }

    public synchronized ContactList getRecipients() {
        return recipients;
    }

    public synchronized void setRecipients(ContactList list) {
        // null becomes an empty list, so getRecipients never returns null through this setter.
        recipients = list == null ? new ContactList() : list;
    }

    public RecipientUtils getContacts() {
        return new RecipientUtils(getRecipients());
    }

    public synchronized int getMessageCount() {
        return messageCount;
    }

    public synchronized void setMessageCount(int count) {
        messageCount = count;
    }

    public void setDraftState(boolean hasDraft) {
        // A conversation without a thread id cannot be tracked, so the call does nothing.
        if (threadId <= 0) {
            return;
        }
        synchronized (draftThreads) {
            if (hasDraft) {
                draftThreads.add(threadId);
            } else {
                draftThreads.remove(threadId);
            }
        }
    }

    public boolean hasDraft() {
        if (threadId <= 0) {
            return false;
        }
        synchronized (draftThreads) {
            return draftThreads.contains(threadId);
        }
    }

    /**
     * While blocked, a markAsRead is remembered and runs when the block is lifted.
     */
    public synchronized void blockMarkAsRead(boolean block) {
        markAsReadBlocked = block;
        if (!block && markAsReadWaiting) {
            markAsReadWaiting = false;
            // Runs under the same monitor; markAsRead is synchronized and the lock is reentrant.
            markAsRead();
        }
    }

    /** Marks the thread's messages read and seen, off the main thread. */
    public synchronized void markAsRead() {
        if (markAsReadBlocked) {
            markAsReadWaiting = true;
            return;
        }
        // The id is captured now, so the worker updates the thread that was current at call time
        // even if clearThreadId runs later.
        final long id = threadId;
        if (id <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues(2);
                values.put(SmsContract.READ, 1);
                values.put(SmsContract.SEEN, 1);
                try {
                    int changed = context.getContentResolver().update(SmsContract.CONTENT_URI, values,
                            SmsContract.THREAD_ID + "=? AND (" + SmsContract.READ + "=0 OR " + SmsContract.SEEN + "=0)",
                            new String[]{String.valueOf(id)});
                    // The notification is updated on this worker thread, and only when some row
                    // actually changed.
                    if (changed > 0) {
                        MessagingNotification.blockingUpdateNewMessageIndicator(context, -2L, false);
                    }
                } catch (RuntimeException e) {
                    Logger2.logError(TAG, "markAsRead " + id, e);
                }
            }
        }, "Conversation.markAsRead").start();
        // The local flag is cleared at once, before the background update has finished or even if
        // it fails.
        hasUnreadMessages = false;
    }

    public void setRead(boolean read) {
        if (read) {
            markAsRead();
        } else {
            // Marking a thread unread only changes the local flag; nothing is written to the
            // provider.
            hasUnreadMessages = true;
        }
    }

    /** Reads the thread row and recipients again. */
    public void refresh() {
        if (threadId > 0) {
            // Cached recipients are resolved again only when the row's recipient ids have changed
            // since the last resolve.
            loadFromProvider();
        }
    }

    public long getDate() {
        return date;
    }

    public boolean isUnread() {
        return hasUnreadMessages;
    }

    public boolean isError() {
        return hasError;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

    public String getSnippet() {
        return snippet == null ? "" : snippet;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Two conversations are the same when they have the same recipients. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Conversation)) {
            return false;
        }
        // Only the recipient key sets are compared and the thread id is ignored, so two new
        // conversations with no recipients are equal.
        return keys(getRecipients().getNumbers()).equals(keys(((Conversation) obj).getRecipients().getNumbers()));
    }

    @Override
    public int hashCode() {
        // Matches equals. The hash changes whenever the recipients change, so a conversation kept
        // in a hash set must not have setRecipients called on it.
        return keys(getRecipients().getNumbers()).hashCode();
    }

    @Override
    public String toString() {
        return "[" + getRecipients().toAddressString() + "] (tid " + threadId + ")";
    }
}
