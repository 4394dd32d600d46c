package com.prinono.callfree.modules.msglist;

import android.content.Context;
import android.database.Cursor;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.adapter.item.PushListItemView;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.adapter.CursorAdapterBase;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Adapter of the notices list (PushViewActivity): PushListItemView rows over a cursor in the
 * MessageCursorAdapter.columnNames layout, with an edit mode for selecting rows.
 */
public class MessageListAdapter extends CursorAdapterBase implements AbsListView.RecyclerListener {

    public interface AdapterListener {
        void onDataSetChanged(MessageListAdapter adapter);

        void onContentChanged(MessageListAdapter adapter);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final Pattern highlightPattern;
    private final MessageCursorAdapter.ColumnIndices columns = new MessageCursorAdapter.ColumnIndices();
    private final LruCache<Long, MessageItem> itemCache = new LruCache<>(50);
    private final List<Integer> selectedPositions = new ArrayList<>();
    private AdapterListener listener;
    private ContactPermissions.ItemMode itemMode = ContactPermissions.ItemMode.normal;
    private ContactPermissions.SelectMode selectMode = ContactPermissions.SelectMode.empty;

    public MessageListAdapter(Context context, Cursor c, Pattern highlightPattern) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        this.context = context;
        this.highlightPattern = highlightPattern;
        inflater = LayoutInflater.from(context);
    }

    public void setAdapterListener(AdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.push_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (!(view instanceof PushListItemView)) {
            return;
        }
        MessageItem item = getMessageItem(cursor);
        if (item == null) {
            return;
        }
        int pos = cursor.getPosition();
        if (selectMode == ContactPermissions.SelectMode.select) {
            item.setSelected(true);
        } else if (selectMode == ContactPermissions.SelectMode.unselect) {
            item.setSelected(false);
        } else {
            item.setSelected(selectedPositions.contains(pos));
        }
        ((PushListItemView) view).bind(item, itemMode);
    }

    /** The item of the cursor's current row, built once per message id. */
    public MessageItem getMessageItem(Cursor cursor) {
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        long id = cursor.getLong(columns.idIndex);
        MessageItem item = itemCache.get(id);
        if (item == null) {
            item = createMessageItem(cursor);
            if (item != null) {
                itemCache.put(id, item);
            }
        }
        return item;
    }

    /** A new item for the cursor's current row (null when the row cannot be read). */
    public MessageItem createMessageItem(Cursor cursor) {
        try {
            return new MessageItem(context, cursor.getString(columns.transportTypeIndex), cursor, columns,
                    highlightPattern);
        } catch (CallLogException e) {
            Logger2.logError("MessageListAdapter", "createMessageItem", e);
            return null;
        }
    }

    public ContactPermissions.ItemMode getItemMode() {
        return itemMode;
    }

    /** Leaving edit mode clears the selection. */
    public void setItemMode(ContactPermissions.ItemMode mode) {
        itemMode = mode;
        if (mode != ContactPermissions.ItemMode.edit) {
            selectedPositions.clear();
            selectMode = ContactPermissions.SelectMode.empty;
        }
    }

    public ContactPermissions.SelectMode getSelectMode() {
        return selectMode;
    }

    /** select: every row; unselect: none; empty: the rows in getSelectedPositions. */
    public void setSelectMode(ContactPermissions.SelectMode mode) {
        selectMode = mode;
        if (mode == ContactPermissions.SelectMode.select) {
            selectedPositions.clear();
            for (int i = 0; i < getCount(); i++) {
                selectedPositions.add(i);
            }
        } else if (mode == ContactPermissions.SelectMode.unselect) {
            selectedPositions.clear();
        }
    }

    /** The live list of selected positions. */
    public List<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    protected void onContentChanged() {
        if (getCursor() != null && !getCursor().isClosed() && listener != null) {
            listener.onContentChanged(this);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        itemCache.evictAll();
        if (listener != null) {
            listener.onDataSetChanged(this);
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof PushListItemView) {
            ((PushListItemView) view).unbind();
        }
    }
}
