/*
 * Binds each row of a thread cursor to a ConversationListItem, built from a fresh Conversation. It
 * keeps a set of picked thread ids for edit mode, separate from the cursor. Each bind reapplies
 * the pick state and the item mode, so recycled rows stay correct. Items are unbound when they
 * move to the scrap heap. setItemMode refreshes the rows, while setSelectMode and select only
 * change the set.
 */
package com.prinono.callfree.modules.conversation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.adapter.item.ConversationListItem;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.textfun.text.free.call.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The rows of the Messages tab: one ConversationListItem per thread of the thread cursor, with the
 * edit mode's selection of thread ids.
 */
public class ConversationListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

    /** Deletes the threads picked in edit mode. */
    public interface DeleteListener {
        void onDelete(Set<Long> threadIds);
    }

    private final LayoutInflater inflater;
    /**
     * Holds the picked thread ids. It outlives rebinds and cursor changes, and is only cleared
     * through setSelectMode(unselect).
     */
    private final Set<Long> selectedIds = new HashSet<>();
    private ContactPermissions.ItemMode itemMode = ContactPermissions.ItemMode.normal;
    private ContactPermissions.SelectMode selectMode = ContactPermissions.SelectMode.unselect;
    private DeleteListener deleteListener;

    public ConversationListAdapter(Context context, Cursor cursor) {
        // Flags of 0 mean no auto-requery and no content observer; the owner supplies new cursors.
        super(context, cursor, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.conversation_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ConversationListItem item = (ConversationListItem) view;
        Conversation conv = Conversation.fromCursor(context, cursor);
        // Selection is read from the set on every bind, not from the Conversation, so a recycled
        // row never keeps another thread's pick.
        conv.setSelected(selectedIds.contains(conv.getThreadId()));
        item.setStatus(itemMode);
        item.bind(context, conv);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Only ConversationListItem views are unbound; any other view is left alone.
        if (view instanceof ConversationListItem) {
            ((ConversationListItem) view).unbind();
        }
    }

    public ContactPermissions.ItemMode getItemMode() {
        return itemMode;
    }

    public void setItemMode(ContactPermissions.ItemMode itemMode) {
        this.itemMode = itemMode;
        // Refreshing makes every visible row bind again with the new status.
        notifyDataSetChanged();
    }

    public ContactPermissions.SelectMode getSelectMode() {
        return selectMode;
    }

    /**
     * select picks every thread of the cursor and unselect none; empty keeps the current picks for
     * single taps.
     */
    public void setSelectMode(ContactPermissions.SelectMode selectMode) {
        this.selectMode = selectMode;
        // This does not call notifyDataSetChanged, so visible rows show the new picks only on
        // their next bind.
        if (selectMode == ContactPermissions.SelectMode.unselect) {
            selectedIds.clear();
        } else if (selectMode == ContactPermissions.SelectMode.select) {
            Cursor cursor = getCursor();
            // This moves the adapter's cursor, which is harmless because CursorAdapter positions
            // the cursor before each bind. A missing _id column throws.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                do {
                    selectedIds.add(cursor.getLong(idIndex));
                } while (cursor.moveToNext());
            }
        }
    }

    /** Picks the conversation's thread, or drops it when already picked. */
    public void select(Conversation conv) {
        long threadId = conv.getThreadId();
        // remove returns false when the id was absent, and then the id is added, so each call
        // toggles. For example, thread 12 goes picked, unpicked, picked.
        if (!selectedIds.remove(threadId)) {
            selectedIds.add(threadId);
        }
        conv.setSelected(selectedIds.contains(threadId));
    }

    public Set<Long> getSelectedItems() {
        // Returns the live set, so later picks and clears show through it, and changes made by the
        // caller change the adapter's picks.
        return selectedIds;
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }
}
