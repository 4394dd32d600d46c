/*
 * Shows the messages of one conversation whose rows have sms_type '2', and lets the user select
 * and delete them. onCreate resolves the conversation from saved state or the intent. onStart
 * starts an asynchronous query through PushQueryHandler, and its onQueryComplete hands the cursor
 * to the adapter and scrolls the list. Selection lives in the adapter's selected-positions list:
 * clicks and long clicks toggle it, and the delete menu item reads it. Deleting runs from the
 * confirmation dialog through DeleteConfirmListener into pendingDeletes and then
 * DeleteMessagesTask, which queues deletes with token 9700; each completed delete re-queries with
 * token 9528, which leaves for MainActivity once the thread has no rows.
 */
package com.prinono.callfree.modules.msg.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.calllog.ContactsDbHelper;
import com.prinono.callfree.external.views.ChangedListView;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.modules.sms.data.RecipientUtils;
import com.prinono.callfree.modules.msglist.MessageCursorAdapter;
import com.prinono.callfree.modules.msglist.MessageListAdapter;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.adapter.item.PushListItemView;
import com.prinono.callfree.modules.msg.ui.ActionBarHelper;
import com.prinono.callfree.modules.msg.ui.ActionBarListener;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.adapter.CursorAdapterBase;
import com.textfun.text.free.call.R;

import app.util.LinkLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PushViewActivity extends BaseActivity {

    private static final String TAG = PushViewActivity.class.getSimpleName();

    /**
     * Holds the message cursor together with all selection state: item mode, select mode and
     * selected positions. It stays null until initListView runs, and it has no cursor until the
     * first 9527 query completes.
     */
    private MessageListAdapter adapter;
    private ChangedListView listView;
    private ActionBarHelper actionBar;

    /**
     * Created anew for each confirmed delete, and hidden later through HideDialogHandler message 0
     * once DeleteMessagesTask finishes.
     */
    private Dialog progressDialog;
    /**
     * Shared by three steps in order: DeleteConfirmListener fills it on the UI thread with
     * unlocked items only, doInBackground iterates it, and onPostExecute clears it.
     */
    private List<MessageItem> pendingDeletes = new ArrayList<>();
    private Conversation conversation;
    private ContentResolver contentResolver;
    private HideDialogHandler hideHandler;

    /**
     * The last list index that scrollToEnd scrolled to. If the size is unchanged and the last
     * index still equals this value, the bottom-fit condition in scrollToEnd does not trigger a
     * scroll.
     */
    private int lastSmoothScrollPosition;
    /**
     * Holds column 1 of the last row of the latest 9527 result, not a thread id. If the next
     * result ends on the same value, scrollToEnd receives false for its animation flag. It is
     * reset to 0 when a deleted item was the last row.
     */
    private long lastThreadId;
    private PushQueryHandler queryHandler;

    /**
     * onContentChanged reruns the 9527 query, so changes in the underlying data reload the list.
     * onDataSetChanged does nothing.
     */
    private final MessageListAdapter.AdapterListener adapterListener
            = new MessageListAdapter.AdapterListener() {
        @Override
        public void onDataSetChanged(MessageListAdapter adapter) {
        }

        @Override
        public void onContentChanged(MessageListAdapter adapter) {
            startQuery();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_view);
        // The handler is created before any delete task can post to it. setupActionBar must run
        // before loadConversation, because loadConversation sets the subtitle through actionBar.
        hideHandler = new HideDialogHandler(this);
        setupActionBar();
        loadConversation(savedInstanceState);
        initListView();
    }

    /**
     * Keeps only a weak reference, so a queued message does not hold on to a destroyed activity.
     * Message 0 hides the progress dialog if it is showing, and any exception from the dialog is
     * only logged.
     */
    private static class HideDialogHandler extends Handler {
        WeakReference<PushViewActivity> activityRef;

        HideDialogHandler(PushViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PushViewActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }
            switch (msg.what) {
                case 0:
                    try {
                        if (activity.progressDialog != null
                                && activity.progressDialog.isShowing()) {
                            activity.progressDialog.hide();
                        }
                    } catch (Exception e) {
                        LinkLogger.warn(TAG, "hide dialog exception.");
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.push_list_menu, menu);
        actionBar.onCreateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The selected positions are copied into a local list before their cursors are read for
        // the delete action.
        List<Integer> pendings = new ArrayList<>();
        List<MessageItem> deleteMessages;
        Cursor cursor;
        switch (item.getItemId()) {
            // In edit mode, Up leaves selection mode instead of closing the screen, unless the
            // action bar has locked the selection.
            case android.R.id.home:
                if ((this.adapter.getItemMode() == ContactPermissions.ItemMode.edit &&
                        !isSelectionLocked())) {
                    setSelectionState(ContactPermissions.ItemMode.normal);
                    adapter.notifyDataSetChanged();
                } else {
                    finish();
                }
                break;
            // Toggles select-all. select and unselect swap with each other. After manual toggling
            // the mode is empty, so the choice depends on the counts: with 5 rows and 5 selected
            // it becomes unselect, and with 3 of 5 selected it becomes select.
            case R.id.push_menu_select_item:
                ContactPermissions.SelectMode mode = adapter.getSelectMode();
                switch (mode) {
                    case select:
                        this.adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                        break;
                    case unselect:
                        this.adapter.setSelectMode(ContactPermissions.SelectMode.select);
                        break;
                    case empty:
                        if (this.adapter.getCount() == adapter.getSelectedPositions().size())
                            this.adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                        else
                            this.adapter.setSelectMode(ContactPermissions.SelectMode.select);
                        break;
                }
                this.adapter.notifyDataSetChanged();
                break;
            // Builds a MessageItem for each selected position whose cursor is valid, and shows the
            // confirmation only if at least one was built. Edit mode is reset right away whether
            // or not the user confirms; the items are already held by the listener.
            case R.id.push_menu_delete_item:
                pendings.clear();
                pendings.addAll(this.adapter.getSelectedPositions());
                deleteMessages = new ArrayList<>();
                for (Integer pending : pendings) {
                    cursor = (Cursor) this.adapter.getItem(pending);
                    if (ContactsDbHelper.isCursorValid(cursor)) {
                        final MessageItem msgItem = this.adapter.createMessageItem(cursor);
                        deleteMessages.add(msgItem);
                    }
                }

                if (deleteMessages.size() > 0) {
                    DeleteConfirmListener delListener = new DeleteConfirmListener(deleteMessages);
                    showDeleteConfirmation(delListener);
                }

                if (!isSelectionLocked()) {
                    setSelectionState(ContactPermissions.ItemMode.normal);
                    this.adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                    this.adapter.notifyDataSetChanged();
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        actionBar.onPrepareMenu(menu);
        return true;
    }

    private void clearListListeners() {
        this.listView.setRecyclerListener(null);
        this.listView.setOnItemClickListener(null);
        this.listView.setOnItemLongClickListener(null);
    }

    /**
     * The locked-message checkbox in the shared dialog layout is hidden. Cancel has no listener,
     * so it only closes the dialog, and the positive button hands control to
     * DeleteConfirmListener.
     */
    private void showDeleteConfirmation(final DeleteConfirmListener delListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View confirmDeleteDialog = inflater.inflate(R.layout.confirm_delete_dialog, null);
        CheckBox checkBox = (CheckBox) confirmDeleteDialog.findViewById(R.id.delete_locked_msg_checkbox);
        checkBox.setVisibility(View.GONE);
        builder.setCancelable(true);
        builder.setView(confirmDeleteDialog);
        builder.setPositiveButton(R.string.delete, delListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Runs the task at once on the calling thread, with no posting or threading.
     */
    private void runTask(Runnable task) {
        task.run();
    }

    private boolean isSelectionLocked() {
        return this.actionBar.isSelectionLocked();
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity if it is already on top, and this screen then
     * closes.
     */
    private void returnToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing when the adapter is missing or has no rows, so an empty list never changes item
     * mode here.
     */
    protected void setSelectionState(ContactPermissions.ItemMode state) {
        if (this.adapter != null && this.adapter.getCount() > 0) {
            this.adapter.setItemMode(state);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list listeners are removed while the activity is paused and attached again in
        // onResume, so taps are not handled while it is in the background.
        clearListListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupListListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The conversation is refreshed and re-queried each time the screen becomes visible.
        // onStop cancels a 9527 query that is still pending.
        conversation.refresh();
        startQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        queryHandler.cancelOperation(9527);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Order of precedence: saved recipients, then a thread_id extra greater than 0, then the
     * intent data URI, then the address extra. If none of these is present the activity finishes.
     * The query handler is created first so that it exists on every path.
     */
    private void loadConversation(Bundle savedInstanceState) {
        contentResolver = getContentResolver();
        queryHandler = new PushQueryHandler(contentResolver);
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            // Restore the conversation from the saved recipients.
            setIntent(getIntent().setAction(Intent.ACTION_VIEW));
            String recipientString = savedInstanceState.getString("recipients");
            if (!TextUtils.isEmpty(recipientString)) {
                conversation = Conversation.fromRecipients(this,
                        RecipientUtils.parseRecipients(recipientString, false, true), false);
                return;
            }
        }

        long intentThreadId = intent.getLongExtra("thread_id", 0);
        if (intentThreadId > 0) {
            conversation = Conversation.fromThreadId(this, intentThreadId, false);
        } else {
            Uri intentUri = intent.getData();
            if (intentUri != null) {
                conversation = Conversation.fromUri(this, intentUri, false);
            } else {
                String recipients = intent.getStringExtra("address");
                if (TextUtils.isEmpty(recipients)) {
                    finish();
                    return;
                }
                conversation = Conversation.fromRecipients(this, RecipientUtils.parseRecipients(recipients,
                        false, true), false);
            }
        }
        // Example: two recipients, Ann and Bob, produce the subtitle "Ann, Bob".
        setActionBarSubtitle(conversation.getRecipients().formatNames(", "));
    }

    private void initListView() {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.push_view_root_view);
        this.listView = (ChangedListView) findViewById(R.id.push_list_view);
        this.listView.setDivider(null);

        // The highlight extra is quoted, so its characters match literally. It is matched
        // case-insensitively and only at a word boundary: "a.b" matches "A.B" at the start of a
        // word but not inside "xa.b". The pattern is null when the extra is absent.
        String highLight = getIntent().getStringExtra("highlight");
        Pattern highLightPattern = highLight == null ? null :
                Pattern.compile("\\b" + Pattern.quote(highLight), Pattern.CASE_INSENSITIVE);
        this.adapter = new MessageListAdapter(this, null, highLightPattern);
        this.adapter.setAdapterListener(adapterListener);
        this.listView.setAdapter(this.adapter);

        // Long click must be enabled, because long click is how edit mode is entered.
        if (!this.listView.isLongClickable()) {
            this.listView.setLongClickable(true);
        }

        // The height change is passed to scrollToEnd. If the keyboard shrinks the list from 1000
        // to 700, the change is -300.
        this.listView.setOnSizeChangedListener(new ChangedListView.SizeChangedListener() {
            @Override
            public void onSizeChanged2(int w, int h, int oldw, int oldh) {
                scrollToEnd(false, h - oldh);
            }
        });
    }

    public void setActionBarHelper(ActionBarListener helper) {
    }

    private void setupListListeners() {
        // The adapter itself is the recycler listener, so it is told when row views are recycled.
        this.listView.setRecyclerListener(this.adapter);


        // Toggles the pressed position in the selection and puts both the action bar and the
        // adapter into edit mode. The adapter's select mode is set to empty only on the first
        // entry into edit mode. Returning true consumes the long press, so no click follows it.
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                if (adapter.getCount() > 0) {
                    List<Integer> pendings = adapter.getSelectedPositions();

                    if (pendings.contains(position)) {
                        // The Integer cast makes List.remove remove the value. Without it,
                        // remove(int) would remove the element at that index: for selection [4,
                        // 0], pressing position 0 would drop 4.
                        pendings.remove((Integer) position);
                    } else {
                        pendings.add((Integer) position);
                    }

                    ContactPermissions.ItemMode edit = ContactPermissions.ItemMode.edit;
                    if (actionBar.getItemMode() != edit) {
                        actionBar.setItemMode(edit);
                    }
                    if (adapter.getItemMode() != edit) {
                        adapter.setItemMode(edit);
                        adapter.setSelectMode(ContactPermissions.SelectMode.empty);
                    }
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        // Ignores rows that are not PushListItemView. In edit mode a tap toggles selection.
        // Otherwise only message types 203 and 207 react: if a CommonUser is signed in,
        // MainActivity is opened with the show-credit action. All other types do nothing.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view == null || !(view instanceof PushListItemView)) {
                    return;
                }
                if (PushViewActivity.this.adapter.getItemMode() == ContactPermissions.ItemMode.edit) {

                    List<Integer> pendings = adapter.getSelectedPositions();

                    if (pendings.contains(position)) {
                        pendings.remove((Integer) position);
                    } else {
                        pendings.add((Integer) position);
                    }

                    // Any manual toggle sets the select mode to empty, so the select-all menu item
                    // then decides from the counts.
                    adapter.setSelectMode(ContactPermissions.SelectMode.empty);
                    adapter.notifyDataSetChanged();
                } else {
                    Cursor cursor = (Cursor) adapter.getItem(position);
                    MessageItem messageItem = adapter.getMessageItem(cursor);
                    int msgType = messageItem.msgType;
                    if (msgType == 203 || msgType == 207) {
                        CommonUser user = CommonUser.getCurrentUser();
                        if (user != null) {
                            Intent intent = new Intent(PushViewActivity.this, MainActivity.class);
                            intent.setAction("com.prinono.callfree.ACTION_SHOW_CREDIT");
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                        return;
                    }
                }
            }
        });

    }

    private void setupActionBar() {
        // The action bar helper must exist before loadConversation sets the subtitle and before
        // the options menu is created.
        this.actionBar = new ActionBarHelper(this);
        this.setActionBarHelper(this.actionBar);
    }

    private void setActionBarSubtitle(String subtitle) {
        this.actionBar.setSubtitle(subtitle);
    }

    /**
     * Scrolls in three cases: when isAnimotion is true; when the size or last index changed and
     * the last visible row's bottom plus the size change still fits above the bottom padding (&&
     * binds before ||); or when the last item is taller than the list and is visible. Example:
     * list height 700, row bottom 900, change -300 gives 600 <= 700, so it scrolls.
     */
    private void scrollToEnd(boolean isAnimotion, int listSizeChange) {
        int lastItemVisible = this.listView.getLastVisiblePosition();
        int lastItemInList = this.adapter.getCount() - 1;
        // Returns early when the list has no laid-out rows or the adapter is empty, since there is
        // no child to measure.
        if (lastItemVisible < 0 || lastItemInList < 0) {
            if (LinkLogger.isLoggable("Mms", 2)) {
                LinkLogger.debug(TAG, "smoothScrollToEnd: lastItemVisible="
                        + lastItemVisible
                        + ", lastItemInList="
                        + lastItemInList
                        + ", mMsgListView not ready");
            }
            return;
        }

        // getChildAt takes an index among visible children, so the first visible position is
        // subtracted. With first 10 and last 14, this reads child 4.
        View lastChildVisible =
                this.listView.getChildAt(lastItemVisible - this.listView.getFirstVisiblePosition());
        int lastVisibleItemBottom = 0;
        int lastVisibleItemHeight = 0;
        if (lastChildVisible != null) {
            lastVisibleItemBottom = lastChildVisible.getBottom();
            lastVisibleItemHeight = lastChildVisible.getHeight();
        }

        if (LinkLogger.isLoggable("Mms", 2)) {
            LinkLogger.debug(TAG, "smoothScrollToEnd newPosition: " + lastItemInList
                    + " mLastSmoothScrollPosition: " + this.lastSmoothScrollPosition
                    + " first: " + this.listView.getFirstVisiblePosition()
                    + " lastItemVisible: " + lastItemVisible
                    + " lastVisibleItemBottom: " + lastVisibleItemBottom
                    + " lastVisibleItemBottom + listSizeChange: "
                    + (lastVisibleItemBottom + listSizeChange)
                    + " mMsgListView.getHeight() - mMsgListView.getPaddingBottom(): "
                    + (this.listView.getHeight() - this.listView.getPaddingBottom())
                    + " listSizeChange: " + listSizeChange);
        }

        int listHeight = this.listView.getHeight();
        boolean lastItemTooTall = lastVisibleItemHeight > listHeight;
        if (isAnimotion || (listSizeChange != 0 || lastItemInList != this.lastSmoothScrollPosition)
                && lastVisibleItemBottom + listSizeChange
                <= listHeight - this.listView.getPaddingBottom()
                || (lastItemTooTall && lastItemInList == lastItemVisible)) {
            // A change larger than 200 pixels, such as the keyboard opening, jumps to the end
            // instead of animating.
            if (Math.abs(listSizeChange) > 200) {
                // The size change is too large to animate, so snap the list to the bottom.
                if (LinkLogger.isLoggable("Mms", 2)) {
                    LinkLogger.debug(TAG, "keyboard state changed. setSelection="
                            + lastItemInList
                            + " lastItemTooTall " + lastItemTooTall);
                }
                if (lastItemTooTall) {
                    // Aligns a tall last item so its bottom meets the list bottom. With list 1000
                    // and item 1300, the top offset is -300.
                    this.listView.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
                } else {
                    this.listView.setSelection(lastItemInList);
                }
            } else if (lastItemInList - lastItemVisible > 20) {
                if (LinkLogger.isLoggable("Mms", 2)) {
                    LinkLogger.debug(TAG, "too many to scroll, setSelection="
                            + lastItemInList);
                }
                this.listView.setSelection(lastItemInList);
            } else {
                if (LinkLogger.isLoggable("Mms", 2)) {
                    LinkLogger.debug(TAG, "smooth scroll to "
                            + lastItemInList
                            + " lastItemTooTall " + lastItemTooTall);
                }
                if (lastItemTooTall) {
                    this.listView.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
                } else {
                    this.listView.smoothScrollToPosition(lastItemInList);
                }
                // Recorded only in the smooth-scroll branch. This lets a later call with no size
                // change and the same last index skip the bottom-fit condition.
                this.lastSmoothScrollPosition = lastItemInList;
            }
        }
    }

    private void startQuery() {
        // Every normal reload uses token 9527. onStop cancels by that token, and onQueryComplete
        // handles it as the main list result.
        queryMessages(9527);
    }

    /**
     * Does nothing when the conversation has no URI. Any pending operation with the same token is
     * cancelled first, so only the newest query for that token is delivered. The thread id travels
     * as the cookie so the result can be checked against the current conversation.
     */
    private void queryMessages(int token) {
        Uri uri = conversation.getUri();
        if (uri == null) {
            return;
        }

        long threadId = conversation.getThreadId();
        queryHandler.cancelOperation(token);
        try {
            queryHandler.startQuery(
                    token, threadId, uri,
                    MessageCursorAdapter.columnNames,
                    "sms_type = '2' ", null, null);
        } catch (UnsupportedOperationException e) {
            Logger2.logDebug("",
                    "UnsupportedOperationException happens: " + e.getMessage());
        } catch (SQLiteException e) {
            Logger2.logDebug(TAG, "SQLiteException happens query: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger2.logDebug(TAG, "IllegalArgumentException happens query: " + e.getMessage());
        }
    }

    /**
     * Holds the MessageItems captured when the delete menu item was chosen; they are deleted only
     * if the user confirms.
     */
    public class DeleteConfirmListener implements DialogInterface.OnClickListener {
        private List<MessageItem> pendingItems;

        public DeleteConfirmListener(List<MessageItem> items) {
            this.pendingItems = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // createLoadingDialog may return null, in which case no progress is shown. The
            // handler's later null check covers that case.
            progressDialog = DialogUtils.createLoadingDialog(PushViewActivity.this,
                    PushViewActivity.this.getString(R.string.deleting));
            if (progressDialog != null) {
                progressDialog.show();
            }
            pendingDeletes.clear();
            // Locked items are dropped here, so only unlocked messages are ever queued. The
            // captured list is then cleared.
            for (MessageItem item : pendingItems) {
                if (!item.locked) {
                    pendingDeletes.add(item);
                }
            }
            pendingItems.clear();

            // THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks instead of queuing it
            // behind them on the serial executor.
            new DeleteMessagesTask(PushViewActivity.this).executeOnExecutor
                    (AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * onPreExecute runs on the UI thread and records column 1 of the cursor's last row.
     * doInBackground can then flag a delete that removes the newest message.
     */
    private static class DeleteMessagesTask extends AsyncTask<Void, Void, Void> {
        WeakReference<PushViewActivity> activityRef;

        private boolean hasLastRow;
        private long lastRowId;

        DeleteMessagesTask(PushViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PushViewActivity activity = this.activityRef.get();
            if (null == activity) {
                return;
            }
            CursorAdapterBase adapter = activity.adapter;
            Cursor cursor = null;
            if (adapter != null) {
                cursor = adapter.getCursor();
            }
            if (cursor != null && cursor.moveToLast()) {
                // Column 1 is the id column compared with item.id below and with select_id in
                // onQueryComplete.
                lastRowId = cursor.getLong(1);
                hasLastRow = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            PushViewActivity activity = this.activityRef.get();
            if (null == activity) {
                return null;
            }
            List<MessageItem> msgItems = activity.pendingDeletes;
            for (MessageItem item : msgItems) {
                Boolean isLast = false;
                // isLast becomes the delete cookie. When true, onDeleteComplete resets
                // lastThreadId to 0, so the next 9527 result is treated as a new last message.
                if (hasLastRow && lastRowId == item.id) {
                    isLast = true;
                }

                String selection = null;
                // Because every queued item is unlocked, the selection is always locked=0 here. It
                // also limits the delete to unlocked rows at the provider.
                if (!item.locked) {
                    selection = "locked=0";
                }

                try {
                    // Each item's delete is queued with token 9700. Its completion arrives in
                    // onDeleteComplete, which then issues a 9528 check query.
                    activity.queryHandler.startDelete(
                            9700, isLast,
                            item.uri, selection, null);
                } catch (UnsupportedOperationException e) {
                    Logger2.logDebug("",
                            "UnsupportedOperationException happens: " + e.getMessage());
                } catch (SQLiteException e) {
                    Logger2.logDebug(TAG, "SQLiteException " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    Logger2.logDebug(TAG, "IllegalArgumentException " + e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Resets the select mode, posts message 0 so the handler hides the progress dialog,
            // and empties the shared pending list. All of this is skipped if the activity is gone.
            PushViewActivity activity = this.activityRef.get();
            if (null != activity) {
                activity.adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                activity.hideHandler.sendEmptyMessage(0);
                activity.pendingDeletes.clear();
            }
        }
    }

    /**
     * A non-static inner class, so its callbacks can read and change the activity's conversation,
     * list and scroll state directly.
     */
    private final class PushQueryHandler extends Conversation.ConversationQueryHandler {
        public PushQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onDeleteComplete(int token, Object originToken, int result) {
            super.onDeleteComplete(token, originToken, result);

            // Token 1801 first sets the message count to 0 and then falls into the 9700 case. Both
            // tokens share the check that resets lastThreadId when the cookie is Boolean true.
            switch (token) {
                case 1801:
                    PushViewActivity.this.conversation.setMessageCount(0);
                    // falls through
                case 9700:
                    if ((originToken instanceof Boolean) && ((Boolean) originToken)) {
                        PushViewActivity.this.lastThreadId = 0;
                    }
                    break;
            }

            // After 1801, cached contact info for every recipient and the conversation cache are
            // invalidated, and the screen closes.
            if (token == 1801) {
                List<? extends ContactInfo> contactInfos = PushViewActivity.this.conversation
                        .getRecipients();
                if (contactInfos != null) {
                    for (ContactInfo info : contactInfos) {
                        info.invalidate();
                    }
                }

                Conversation.invalidateCache(PushViewActivity.this.getApplicationContext());
                PushViewActivity.this.finish();
            } else if (token == 9700) {
                // Every finished 9700 delete checks the thread again with token 9528. Three
                // deleted items lead to three check queries.
                PushViewActivity.this.queryMessages(9528);
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case 9527: {
                    // The cookie is the thread id passed by queryMessages. If the conversation's
                    // thread has changed since then, the cursor is closed rather than shown, and a
                    // new query is started.
                    long targetConversationId = (Long) cookie;
                    if (targetConversationId != PushViewActivity.this.conversation.getThreadId()) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        PushViewActivity.this.startQuery();
                        // The result belongs to another thread, so query again.
                        break;
                    }

                    Intent intent = PushViewActivity.this.getIntent();

                    // The select_id extra picks a message to jump to. The cursor is rewound to
                    // before the first row and scanned for a column 1 match; with no match, or no
                    // extra, position stays -1.
                    long selectMessageId = intent.getLongExtra("select_id", -1);
                    int position = -1;

                    if (selectMessageId != -1 && cursor != null) {
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            if (cursor.getLong(1) == selectMessageId) {
                                position = cursor.getPosition();
                                break;
                            }
                        }
                    }

                    // The adapter takes this cursor in place of its previous one, so the list
                    // shows the new result.
                    PushViewActivity.this.adapter.changeCursor(cursor);

                    if (position != -1) {
                        PushViewActivity.this.listView.setSelection(position);
                    } else {
                        int msgItemCount = PushViewActivity.this.adapter.getCount();
                        long lastMessageId = 0;
                        if (cursor != null && msgItemCount > 0) {
                            try {
                                // If reading the last row fails, the query is simply rerun. The
                                // early return skips the message count and menu updates for this
                                // result.
                                cursor.moveToLast();
                                lastMessageId = cursor.getLong(1);
                            } catch (Exception e) {
                                PushViewActivity.this.startQuery();
                                return;
                            }
                        }

                        boolean isAnimation = true;
                        // Example: if the previous result ended on id 42 and this one also ends on
                        // 42, the animation flag is false. A new message 43 sets it to true, which
                        // makes scrollToEnd scroll unconditionally.
                        if (lastMessageId == PushViewActivity.this.lastThreadId) {
                            isAnimation = false;
                        }
                        PushViewActivity.this.scrollToEnd(isAnimation, 0);
                        PushViewActivity.this.lastThreadId = lastMessageId;
                    }
                    PushViewActivity.this.conversation.setMessageCount(PushViewActivity.this.adapter.getCount());
                    // The message count is stored first so that onPrepareOptionsMenu, which runs
                    // after this invalidation, sees the new adapter count.
                    invalidateOptionsMenu();
                    break;
                }
                case 9528: {
                    // The cookie is the thread id. A null cursor is ignored. When the id is
                    // positive and no rows remain, a conversation for that thread has its thread
                    // id cleared and the app returns to MainActivity.
                    long replId = (Long) cookie;
                    if (cursor == null) {
                        return;
                    }
                    if (replId > 0 && cursor.getCount() == 0) {
                        Conversation conv =
                                Conversation.fromThreadId(PushViewActivity.this, replId, false);
                        if (conv != null)
                            conv.clearThreadId();
                        runTask(new Runnable() {
                            @Override
                            public void run() {
                                returnToMainActivity();
                            }
                        });
                    }
                    // This cursor is only counted and never given to the adapter, so it is closed
                    // here.
                    cursor.close();
                }
            }
        }
    }

}
