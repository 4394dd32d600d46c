/*
 * Binds a call log cursor to RecyclerView rows, one row per group of consecutive calls. On each
 * new cursor, CallLogGrouper regroups it and reports day headers per row id and group positions
 * back through the listener methods. bindRow then reads the group's rows, looks up contact info
 * through ContactInfoCache and passes a CallLogEntry to the item helper. The single expanded row
 * is tracked by both adapter position and call row id and can be saved to and restored from a
 * Bundle. When expandable, one extra row of view type 10 follows the call log rows.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.prinono.callfree.modules.dial.adapter.cache.ContactInfoCache;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import app.calls.ClipboardHelper;
import com.textfun.text.free.call.R;

import java.util.HashMap;

public class CallLogAdapter extends CursorBackedAdapter implements CallLogGrouper.CallLogGroupListener {

    /**
     * Interface used to initiate a refresh of the content.
     */
    public interface RefreshListener {
        void refresh();
    }

    /**
     * The position of the expanded item.
     */
    private int mExpandedPosition = -1;

    /**
     * The row id of the expanded item.
     */
    private long mExpandedRowId = -1;

    protected final Context mContext;
    private final ContactInfoLookup mContactInfoLookup;
    private final RefreshListener mRefreshListener;

    // Determines if date headers are to be used or not
    private boolean mHeadersEnabled = true;
    // holds the day header of each call log row ID.
    private HashMap<Long, Integer> mHeaderPositions = new HashMap<Long, Integer>();

    /**
     * When true, getItemCount adds one extra row after the call log rows.
     */
    private boolean mExpandable;

    protected ContactInfoCache mContactCache;
    protected final PhoneAccountLabeler mPhoneAccountLabeler;
    private final CallLogListItemHelper mItemHelper;
    private final CallLogGrouper mGrouper;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CallLogViewHolder holder = (CallLogViewHolder) view.getTag();

            if (holder == null) {
                // Do nothing
                return;
            }

            // Tapping the expanded row collapses it and resets both position and row id to -1.
            // Tapping any other row expands it, which also rebinds the row that was expanded
            // before.
            if (holder.getAdapterPosition() == mExpandedPosition) {
                holder.setActionsVisible(false);
                mExpandedPosition = -1;
                mExpandedRowId = -1;
            } else {
                expandRow(holder);
            }
        }
    };

    private final View.OnCreateContextMenuListener mContextMenuListener =
            new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(
                        ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    final CallLogViewHolder holder = (CallLogViewHolder) view.getTag();

                    // The menu appears only for rows with a number. That number is both the menu
                    // title and the text copied to the clipboard.
                    if (TextUtils.isEmpty(holder.number)) {
                        return;
                    }
                    menu.setHeaderTitle(holder.number);
                    MenuItem menuItem = menu.add(ContextMenu.NONE, R.id.context_menu_copy_to_clipboard,
                            0, R.string.copy_text);
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ClipboardHelper.copyToClipboard(mContext, null, holder.number, true);
                            return true;
                        }
                    });
                }
            };

    /**
     * Expands a row when it receives accessibility focus.
     */
    private View.AccessibilityDelegate mAccessibilityDelegate = new View.AccessibilityDelegate() {
        @Override
        public boolean onRequestSendAccessibilityEvent(
                ViewGroup host, View child, AccessibilityEvent event) {
            // Only accessibility focus events expand a row, and a row that is already expanded
            // isn't expanded again. Every event is still passed on to the default handling.
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                CallLogViewHolder callLogViewHolder = (CallLogViewHolder) host.getTag();
                if (mExpandedPosition != callLogViewHolder.getAdapterPosition()) {
                    expandRow((CallLogViewHolder) host.getTag());
                }
            }
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    };

    protected final ContactInfoCache.CacheListener cacheListener =
            new ContactInfoCache.CacheListener() {
                @Override
                public void onCacheChanged() {
                    // Any cache change redraws the whole list, so rows bound before a contact was
                    // resolved pick up the new info.
                    notifyDataSetChanged();
                }
            };

    public CallLogAdapter(
            Context context,
            RefreshListener refreshListener,
            ContactInfoLookup contactLookup,
            boolean expandable) {
        super(context);

        mContext = context;
        mRefreshListener = refreshListener;
        mContactInfoLookup = contactLookup;
        mExpandable = expandable;
        // The cache reports its changes through cacheListener. It is started only when the
        // contacts permission is already granted.
        mContactCache = new ContactInfoCache(contactLookup, cacheListener);
        // The cache is started, and refreshIfPermitted refreshes it, only with the contacts
        // permission.
        if (PermissionUtils.hasReadContactsPermission(context)) {
            mContactCache.start();
        }

        Resources resources = mContext.getResources();
        new CallTypeLabels(resources);
        mPhoneAccountLabeler = new PhoneAccountLabeler(context);
        final CallLogViewBinder binder =
                new CallLogViewBinder(context, resources, mPhoneAccountLabeler);
        mItemHelper = new CallLogListItemHelper(binder, resources, mPhoneAccountLabeler);
        // The grouper reports back through this adapter's CallLogGroupListener methods.
        mGrouper = new CallLogGrouper(this);
    }

    @Override
    protected void onCursorChanged(Cursor cursor) {
        // Regrouping on each new cursor rebuilds the day header map before any row is bound.
        mGrouper.group(cursor);
    }

    private RecyclerView.ViewHolder createRow(ViewGroup parent) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.call_log_list_item, parent, false);
        CallLogViewHolder callLogViewHolder = CallLogViewHolder.newViewHolder(rootView, mContext, mClickListener,
                mPhoneAccountLabeler, mItemHelper);
        // The holder is set as the tag on both the card and the primary action view. The click,
        // accessibility and context menu listeners read it back from that tag.
        callLogViewHolder.cardView.setTag(callLogViewHolder);
        callLogViewHolder.cardView.setAccessibilityDelegate(mAccessibilityDelegate);

        callLogViewHolder.primaryActionView.setOnCreateContextMenuListener(mContextMenuListener);
        callLogViewHolder.primaryActionView.setTag(callLogViewHolder);
        rootView.findViewById(R.id.calllog_dividing_line)
                .setBackgroundColor(mContext.getResources().getColor(R.color.pick_line_color));
        rootView.findViewById(R.id.call_log_list_item)
                .setBackgroundColor(mContext.getResources().getColor(R.color.content_foreground_color));
        return callLogViewHolder;
    }

    @Override
    protected void onContentChanged() {
        // Content changes aren't handled here; the refresh listener reloads the data.
        mRefreshListener.refresh();
    }

    public void reloadCache() {
        mContactCache.reload();
    }

    public void stopCache() {
        mContactCache.stop();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Returns true if date headers are disabled and there are no items.
     */
    public boolean isHeaderVisible() {
        // Returns true only when headers are enabled and the item count is zero. In an expandable
        // adapter the extra row keeps the count at 1 or more, so the result is then false.
        if (mHeadersEnabled == false) {
            return false;
        }
        return getItemCount() == 0;
    }

    private void bindRow(RecyclerView.ViewHolder holder, int itemPosition) {
        // A null item leaves the holder unbound.
        Cursor dhd = (Cursor) getItem(itemPosition);
        if (dhd == null) {
            return;
        }

        // The group size decides how many cursor rows, starting at this one, supply call types and
        // row ids for this single list row.
        int groupSize = getSectionSize(itemPosition);
        String number = PhoneNumberUtils2.normalize(dhd.getString(dhd.getColumnIndex(Calls.NUMBER)));
        String postDialDigits = null;
        PhoneAccountHandle accountHandle =
                PhoneAccountUtils.createHandle(null, null);

        final ContactInfo cachedContactInfo = ContactInfoLookup.fromCursor(dhd);

        ContactInfo contactInfo = ContactInfo.EMPTY;
        // Contacts are looked up only for numbers that pass the validity check, with the row's own
        // cursor data as the cached fallback. Other numbers keep ContactInfo.EMPTY.
        if (PhoneNumberUtils2.isValidNumber(number, 1)) {
            contactInfo = mContactCache.lookup(number, "", cachedContactInfo);
        }

        // Without a formatted number from the contact, this falls back to postDialDigits, which is
        // null here.
        String formattedNumber = contactInfo.formattedNumber != null
                ? PhoneNumberUtils2.formatNumber(contactInfo.formattedNumber) : postDialDigits;
        CallLogEntry details = new CallLogEntry(mContext,
                number, 1, formattedNumber);
        details.phoneAccount = accountHandle;
        details.callTypes = collectCallTypes(dhd, groupSize);
        details.date = dhd.getLong(dhd.getColumnIndex(Calls.DATE));
        details.duration = dhd.getLong(dhd.getColumnIndex(Calls.DURATION));
        details.features = countDuplicates(dhd, groupSize);
        details.geocodedLocation = "";
        details.dataUsage = 0L;

        // Copy the contact's information into the entry.
        if (contactInfo != null) {
            details.lookupUri = contactInfo.lookupUri;
            details.name = contactInfo.name;
            details.label = contactInfo.label;
            details.type = contactInfo.type;
            details.photoUri = contactInfo.photoUri;
            details.sourceType = contactInfo.sourceType;
            details.contactId = contactInfo.contactId;
        }

        CallLogViewHolder callLogViewHolder = (CallLogViewHolder) holder;
        // Assign values to the elements within the view holder.
        callLogViewHolder.contactInfo = contactInfo;
        callLogViewHolder.callId = dhd.getLong(dhd.getColumnIndex(Calls._ID));
        callLogViewHolder.number = number;
        callLogViewHolder.actionMode = 1;
        callLogViewHolder.viewType = dhd.getInt(dhd.getColumnIndex(Calls.TYPE));
        callLogViewHolder.phoneAccount = accountHandle;
        callLogViewHolder.callIds = collectRowIds(dhd, groupSize);
        callLogViewHolder.primaryActionView.setVisibility(View.VISIBLE);

        // Hide or set the text for the day header
        int defaultHeader = headerFor(callLogViewHolder.callId);
        // A row shows the day label only when its header differs from the row above. Example: rows
        // A and B with header 0 and C with header 1 show the today label on A, none on B, and the
        // yesterday label on C.
        if (defaultHeader != previousHeader(dhd)) {
            callLogViewHolder.dayGroupLabel.setVisibility(View.VISIBLE);
            callLogViewHolder.dayGroupLabel.setText(headerLabel(defaultHeader));
        } else {
            callLogViewHolder.dayGroupLabel.setVisibility(View.GONE);
        }

        mItemHelper.bindViewHolder(callLogViewHolder, details);
        // Matching by row id lets the expansion follow the same call after a new cursor has
        // shifted its position.
        if (mExpandedRowId == callLogViewHolder.callId) {
            mExpandedPosition = itemPosition;
        }


        // Restore expansion state of the row on rebind.
        callLogViewHolder.setActionsVisible(mExpandedPosition == itemPosition);

        // The photo is loaded with the contact name, or with the entry's display name when the
        // contact has none.
        String displayName = TextUtils.isEmpty(contactInfo.name)
                ? details.displayName : contactInfo.name;
        callLogViewHolder.loadPhoto(
                contactInfo.photoId, contactInfo.photoUri,
                contactInfo.lookupUri, displayName,
                mContactInfoLookup.isBusiness(contactInfo.sourceType));

        mItemHelper.bindViewHolder(callLogViewHolder, details);
    }

    protected boolean isExpandable() {
        return mExpandable;
    }

    /**
     * Both defaults are RecyclerView.NO_POSITION, which is -1, the same value used elsewhere for
     * nothing expanded.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restore expanded item state
            mExpandedPosition = savedInstanceState.getInt("expanded_position",
                    RecyclerView.NO_POSITION);
            mExpandedRowId = savedInstanceState.getLong("expanded_row_id", RecyclerView.NO_POSITION);
        }
    }

    /**
     * Both values are kept. The position is used on the first bind, and the row id lets bindRow
     * find the row again if its position has moved.
     */
    public void saveState(Bundle bundle) {
        // Save expanded item state
        bundle.putInt("expanded_position", mExpandedPosition);
        bundle.putLong("expanded_row_id", mExpandedRowId);
    }

    /**
     * Only clears the caches; the adapter itself is not notified here.
     */
    public void refreshAll() {
        mContactCache.clearCache();
        mPhoneAccountLabeler.clear();
    }

    private void expandRow(CallLogViewHolder view) {
        // Collapse the current row
        if (mExpandedPosition != RecyclerView.NO_POSITION) {
            // Rebinding the old position collapses it, because RecyclerView rebinds it later, when
            // mExpandedPosition already points at the new row.
            notifyItemChanged(mExpandedPosition);
        }

        // Expand the new row
        view.setActionsVisible(true);
        mExpandedPosition = view.getAdapterPosition();
        mExpandedRowId = view.callId;
    }

    private int previousHeader(Cursor cursor) {
        // Reads the row above and then moves the cursor back, since the caller keeps reading the
        // current row. The first row gets -1.
        int position = cursor.getPosition();
        int previousHeader = 0;
        if (cursor.moveToPrevious()) {
            previousHeader = headerFor(cursor.getLong(cursor.getColumnIndex(Calls._ID)));
        } else {
            previousHeader = -1;
        }
        cursor.moveToPosition(position);
        return previousHeader;
    }

    private int countDuplicates(Cursor cursor, int size) {
        int pos = cursor.getPosition();
        for (int i = 0; i < size; i++) {
            cursor.moveToNext();
        }
        cursor.moveToPosition(pos);
        return 0;
    }

    /**
     * Reads size consecutive rows from the current one and then restores the position. Example: at
     * position 5 with size 3, the ids of rows 5, 6 and 7 are returned and the cursor is back at 5.
     */
    private long[] collectRowIds(Cursor cursor, int size) {
        int pos = cursor.getPosition();
        long[] rowIds = new long[size];
        for (int i = 0; i < size; i++) {
            rowIds[i] = cursor.getLong(cursor.getColumnIndex(Calls._ID));
            cursor.moveToNext();
        }
        cursor.moveToPosition(pos);
        return rowIds;
    }

    /**
     * Same walk as collectRowIds, reading each grouped row's call type instead.
     */
    private int[] collectCallTypes(Cursor cursor, int size) {
        int pos = cursor.getPosition();
        int[] callTypes = new int[size];
        for (int i = 0; i < size; i++) {
            callTypes[i] = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
            cursor.moveToNext();
        }
        cursor.moveToPosition(pos);
        return callTypes;
    }

    /**
     * Rows the grouper never reported get -1.
     */
    private int headerFor(long rowId) {
        if (mHeaderPositions.containsKey(rowId)) {
            return mHeaderPositions.get(rowId);
        }
        return -1;
    }

    /**
     * Header ids 0 and 1 map to today and yesterday. Every other id, -1 included, shows the
     * generic label.
     */
    private CharSequence headerLabel(int headerid) {
        if (headerid == 0) {
            return mContext.getResources().getString(R.string.call_log_header_today);
        } else if (headerid == 1) {
            return mContext.getResources().getString(R.string.call_log_header_yesterday);
        }
        return mContext.getResources().getString(R.string.call_log_header_other);
    }

    @Override
    public void onGroupingStarted() {
        // The header map is rebuilt from scratch for each grouping pass.
        mHeaderPositions.clear();
    }

    @Override
    public void onItemGrouped(long rowId, int header) {
        // If a row id is reported twice, the first header is kept.
        if (!mHeaderPositions.containsKey(rowId)) {
            mHeaderPositions.put(rowId, header);
        }
    }

    @Override
    public void onGroupMarked(int position, int size, boolean expanded) {
        addEntry(position, size, expanded);
    }

    public void setHeadersEnabled(boolean headersEnabled) {
        mHeadersEnabled = headersEnabled;
    }

    /**
     * Refresh the contact cache if we have the relevant permission.
     */
    public void refreshIfPermitted() {
          // Same permission rule as in the constructor, so the cache never runs without the
          // contacts permission.
          if(PermissionUtils.hasReadContactsPermission(mContext)){
              mContactCache.refresh();
          }
    }

    @Override
    public int getItemCount() {
        int additionalRowCount = isExpandable() ? 1 : 0;
        return super.getItemCount() + additionalRowCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position of an expandable adapter gets type 10. Every other position uses
        // the base type.
        if (position != getItemCount() - 1 || !isExpandable()) {
            return super.getItemViewType(position);
        } else {
            return 10;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type 10 row, created by CallLogViewHolder2, needs no binding here.
        if (getItemViewType(position) != 10) {
            bindRow(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 10) {
            holder = CallLogViewHolder2.create(mContext, parent);
        } else {
            holder = createRow(parent);
        }
        return holder;
    }
}
