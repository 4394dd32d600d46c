/*
 * Maps RecyclerView positions onto Cursor rows. A subclass can mark a group of rows either as one
 * collapsed item or as a header followed by its rows. swapCursor installs a cursor, clears the
 * caches and calls onCursorChanged, in which the subclass adds one addEntry per group in
 * increasing cursor row order. computePosition turns a position into a view type and cursor row,
 * and getItem, getItemViewType and getItemId all rely on it, while getItemCount sums the same
 * layout.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.SparseIntArray;

import androidx.recyclerview.widget.RecyclerView;

abstract class CursorBackedAdapter extends RecyclerView.Adapter{
    private Cursor cursor;
    private int idColumnIndex;

    protected abstract void onCursorChanged(Cursor cursor);

    private int entryCount;
    /**
     * Each long packs one group: the cursor row of its first row in bits 0 to 31, its row count in
     * bits 32 to 62, and a header flag in bit 63.
     */
    private long[] entries;

    /**
     * Scan cache: cachedPosition, cachedCursorRow and cachedEntryIndex describe the furthest entry
     * computePosition has reached, and cachedCount holds the total from getItemCount; -1 means not
     * yet computed.
     */
    private int cachedCount;
    private int cachedPosition;
    private int cachedCursorRow;
    private int cachedEntryIndex;

    /**
     * Maps the adapter position of each scanned entry to its index in entries, appended in
     * increasing position order so backward lookups can use binary search.
     */
    private SparseIntArray headerIndex = new SparseIntArray();

    protected static class CursorPosition {
        private int entry;

        private int lastPosition = -1;

        int cursorRow;

        int type;

        int rowCount;

        boolean isGroupHeader;
    }

    private CursorPosition cursorPosition = new CursorPosition();

    public CursorBackedAdapter(Context context) {
        resetState();
    }

    private void resetEntries() {
        entryCount = 0;
        entries = new long[16];

        if (cursor == null) {
            return;
        }

        onCursorChanged(cursor);
    }

    /**
     * Rounds up through nextCapacity on eight times the request. For 144 that gives 1152, whose
     * smallest 2^i - 12 at or above it is 2036, and 2036 / 8 gives 254.
     */
    private int growCapacity(int desiredCapacity) {
        return nextCapacity(8 * desiredCapacity) / 8;
    }

    private int nextCapacity(int desiredCapacity) {
        for (int i = 4; i < 32; i++)
            if (desiredCapacity <= (1 << i) - 12) return  (1 << i) - 12;
        return desiredCapacity;
    }

    private void resetState() {
        cachedCount = -1;
        cachedPosition = -1;
        cachedCursorRow = -1;
        cachedEntryIndex = -1;
        cursorPosition.lastPosition = -1;
        headerIndex.clear();
    }

    protected ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean s) {
            onContentChanged();
        }
    };

    protected abstract void onContentChanged();

    protected DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    /**
     * The old cursor is unregistered and closed here, so each call takes ownership of the new
     * cursor and releases the old one.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }

        if (cursor != null) {
            cursor.unregisterContentObserver(contentObserver);
            cursor.unregisterDataSetObserver(dataSetObserver);
            cursor.close();
        }
        // The new cursor is stored before resetEntries so that onCursorChanged rebuilds the groups
        // from it.
        cursor = newCursor;
        resetState();
        resetEntries();
        if (newCursor != null) {
            cursor.registerContentObserver(contentObserver);
            cursor.registerDataSetObserver(dataSetObserver);

            // The _ID column index is looked up only for a non-empty cursor with columns;
            // otherwise the previous index is kept.
            if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                idColumnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            }
        }
        notifyDataSetChanged();
    }

    public int getSectionSize(int position) {
        computePosition(cursorPosition, position);
        return cursorPosition.rowCount;
    }

    protected void addEntry(int cursorRow, int rowCount, boolean isHeader) {
        if (entryCount >= entries.length) {
            long[] newEntries = new long[growCapacity(entries.length + 128)];
            System.arraycopy(entries, 0, newEntries, 0, entryCount);
            entries = newEntries;
        }

        // For example, row 2 with 3 rows packs to 0x0000000300000002, and a header also sets the
        // top bit.
        long desc = cursorRow | ((long) rowCount << 32);
        if (isHeader) {
            desc |= 0x8000000000000000L;
        }
        entries[entryCount++] = desc;
    }

    public void computePosition(CursorPosition result, int globalPosition) {
        if (result.lastPosition == globalPosition) {
            return;
        }

        int currentPosition = 0;
        int currentCursorRow = 0;
        int currentEntryIndex = 0;

        // Forward moves resume from the furthest scanned entry. Backward moves start from the
        // nearest entry whose position is at or below the target, found by binary search in
        // headerIndex.
        if (cachedPosition != -1) {
            if (globalPosition > cachedPosition) {
                currentPosition = cachedPosition;
                currentCursorRow = cachedCursorRow;
                currentEntryIndex = cachedEntryIndex;
            } else {
                int index = headerIndex.indexOfKey(globalPosition);
                if (index < 0) {
                    // A miss returns -(insertion point) - 1, so this gives the entry just before
                    // the insertion point.
                    index = -index - 1 - 1;
                    if (index >= headerIndex.size()) {
                        index--;
                    }
                }

                if (index >= 0) {
                    currentPosition = headerIndex.keyAt(index);
                    currentEntryIndex = headerIndex.valueAt(index);
                    currentCursorRow = (int) (entries[currentEntryIndex] & 0xFFFFFFFF);
                }
            }
        }

        for (int i = currentEntryIndex; i < entryCount; i++) {
            long entry = entries[i];
            int cursorRow = (int) (entry & 0xFFFFFFFFL);
            int rows = (int) ((entry & 0x7FFFFFFF00000000L) >> 32);
            currentPosition += cursorRow - currentCursorRow;
            if (i > cachedEntryIndex) {
                headerIndex.append(currentPosition, i);
                cachedPosition = currentPosition;
                cachedCursorRow = cursorRow;
                cachedEntryIndex = i;
            }

            // The target lies among the plain rows before this entry, so count back from this
            // entry's row.
            if (globalPosition < currentPosition) {
                result.type = 0;
                result.cursorRow = cursorRow - (currentPosition - globalPosition);
                result.rowCount = 1;
                return;
            }

            boolean isGroupHeader = (entry & 0x8000000000000000L) != 0;

            // Trace with one header at row 2 holding 3 rows. Positions 0 and 1 are plain rows 0
            // and 1, position 2 is type 1 at row 2, positions 3 to 5 are type 2 at rows 2 to 4,
            // and position 6 maps to row 5.
            if (globalPosition == currentPosition) {
                result.type = 1;
                result.entry = i;
                result.isGroupHeader = isGroupHeader;
                result.rowCount = rows;
                result.cursorRow = cursorRow;
                return;
            } else if (isGroupHeader) {
                if (globalPosition < currentPosition + rows + 1) {
                    result.type = 2;
                    result.cursorRow = cursorRow + (globalPosition - currentPosition) - 1;
                    return;
                }

                // A header uses one position for itself plus one per row; a collapsed group uses a
                // single position for all its rows.
                currentPosition += rows + 1;
            } else {
                currentPosition++;
            }
            currentCursorRow = cursorRow + rows;
        }

        result.type = 0;
        result.cursorRow = currentCursorRow + (globalPosition - currentPosition);
        result.rowCount = 1;
    }

    @Override
    public long getItemId(int position) {
        // getItem moves the cursor to the target row, which is why the id is read from the cursor
        // directly afterwards.
        if (getItem(position) != null) {
            return cursor.getLong(idColumnIndex);
        } else {
            return -1L;
        }
    }

    public Object getItem(int position) {
        if (cursor == null) {
            return null;
        }

        computePosition(cursorPosition, position);
        if (cursor.moveToPosition(cursorPosition.cursorRow)) {
            return cursor;
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        computePosition(cursorPosition, position);
        return cursorPosition.type;
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }

        if (cachedCount != -1) {
            return cachedCount;
        }

        int count = 0;
        int currentCursorRow = 0;

        for (int i = 0; i < entryCount; i++) {
            long entry = entries[i];
            int cursorRow = (int) (entry & 0xFFFFFFFFL);
            int rows = (int) ((entry & 0x7FFFFFFF00000000L) >> 32);
            count += cursorRow - currentCursorRow;
            if ((entry & 0x8000000000000000L) != 0) {
                count += rows + 1;
            } else {
                count++;
            }
            currentCursorRow = cursorRow + rows;
        }

        // Rows after the last group add one each; in the trace above with 8 cursor rows the count
        // is 2 + 4 + 8 - 5 = 9.
        cachedCount = count + cursor.getCount() - currentCursorRow;
        return cachedCount;
    }
}
