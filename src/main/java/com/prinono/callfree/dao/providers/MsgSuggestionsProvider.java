package com.prinono.callfree.dao.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinono.callfree.calllog.search.SearchContract;
import com.prinono.callfree.util.Logger2;

import java.util.ArrayList;


public class MsgSuggestionsProvider extends ContentProvider {
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns null when there is no context, the pattern is empty, the underlying query yields
     * null, or it throws one of the three caught exceptions; otherwise it returns the wrapper.
     * Only selectionArgs[0] is read, so callers must pass at least one selection argument. The
     * uri, projection, selection and sortOrder are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SuggestionCursor cursor = null;
        Context context = getContext();
        String pattern = selectionArgs[0];

        if (context != null && !TextUtils.isEmpty(pattern)) {

            ContentResolver resolver = context.getContentResolver();

            // The pattern is encoded before it is inserted into the URI text.
            String queryUri = String.format("content://tf_mmssms/searchSuggest?pattern=%s", Uri.encode(pattern));
            Uri queryTempUri = Uri.parse(queryUri);
            Cursor query;
            try{
                // Projection, selection and sort order are all null here; the pattern reaches the
                // other provider only as the URI query parameter.
                query = resolver.query(queryTempUri, null, null, null, null);
                if (query != null) {
                    StringBuilder result = new StringBuilder();
                    for (int i = 0; i < query.getColumnCount(); i++) {
                        result.append(" i: ").append(query.getColumnName(i));
                    }
                    // The wrapper reads every underlying row in its constructor, so its row count
                    // and snippet grouping are fixed from this point on.
                    cursor = new SuggestionCursor(query, selectionArgs[0]);
                }
            } catch (UnsupportedOperationException e)
            {
                Logger2.logDebug(MsgSuggestionsProvider.class.getSimpleName(), "UnsupportedOperationException happens: "+e.getMessage());
            }catch ( SQLiteException e){
                Logger2.logDebug("", "SQLiteException happens "+e.getMessage());
            } catch (IllegalArgumentException e){
                Logger2.logDebug("", "IllegalArgumentException happens "+e.getMessage());
            }
        }
        return (Cursor) cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Read-only cursor over a subset of another cursor's rows. It takes over the wrapped cursor:
     * close and deactivate are passed through, and observers and the notification URI are those of
     * the wrapped cursor.
     */
    private class SuggestionCursor implements CrossProcessCursor {
        Cursor cursor;
        ArrayList<SuggestionRow> rows = new ArrayList<SuggestionRow>();
        /**
         * Index into rows, not into the wrapped cursor; -1 means before the first row, as on a
         * fresh cursor.
         */
        int position = -1;

        /**
         * These are appended after the wrapped cursor's columns, in this order. getString picks
         * each value by its offset from baseColumnCount.
         */
        private String[] extraColumns = {
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
        };

        /**
         * Captured once at construction; every extra column index is this count plus the column's
         * offset in extraColumns.
         */
        int baseColumnCount;

        public SuggestionCursor(Cursor cursor, String pattern){
            this.cursor = cursor;
            this.baseColumnCount = cursor.getColumnCount();
            // If the wrapped cursor fails while being walked, the partly filled list is dropped
            // and the wrapper reports zero rows.
            try {
                loadRows();
            }catch (UnsupportedOperationException e){
                Logger2.logDebug(MsgSuggestionsProvider.class.getSimpleName(),
                        "UnsupportedOperationException happens: "+e.getMessage());
                rows.clear();

            }
            catch (SQLiteException e){
                rows.clear();
            }
        }

        // Keeps one row per run of identical snippets.
        private void loadRows() {
            int snippetIndex = cursor.getColumnIndex("snippet");
            int count = cursor.getCount();
            String snippetStr = null;
            for(int i = 0; i < count; i++){
                cursor.moveToPosition(i);
                final String snippet = cursor.getString(snippetIndex);
                // The comparison uses the raw snippet, before trimming. For snippets a, a, b, a at
                // rows 0 to 3, entries are kept for rows 0, 2 and 3, since only adjacent repeats
                // merge.
                if(!TextUtils.equals(snippetStr, snippet)){
                    rows.add(new SuggestionRow(i, snippet));
                    snippetStr = snippet;
                }

            }
        }

        /**
         * Column types are not reported, so fillWindow writes every value as a string or null
         * instead of asking for a type.
         */
        @Override
        public int getType(int columnIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return null;
        }

        @Override
        public void close() {
            Logger2.logDebug("link_tf", " close() ");
            cursor.close();
        }

        @Override
        public boolean isClosed() {
            return cursor.isClosed();
        }

        @Override
        public void deactivate() {
            cursor.deactivate();
        }


        @Override
        public boolean requery() {
            return false;
        }

        /**
         * Copies rows from position onward into the window while it has room, reading each cell
         * through getString so the extra columns get their computed values. The current position
         * is saved first and restored afterwards, so filling does not disturb a caller's
         * iteration.
         */
        @Override
        public void fillWindow(int position, CursorWindow window) {
            int count = getCount();
            if (position < 0 || position > count + 1) {
                return;
            }
            window.acquireReference();
            try {
                int oldpos = getPosition();
                window.clear();
                window.setStartPosition(position);
                int columnNum = getColumnCount();
                window.setNumColumns(columnNum);
                // moveToPosition returns false past the last kept row, which ends the loop;
                // allocRow returning false ends it when the window is full.
                while (moveToPosition(position) && window.allocRow()) {
                    for (int i = 0; i < columnNum; i++) {
                        String field = getString(i);
                        if (field != null) {
                            if (!window.putString(field, position, i)) {
                                window.freeLastRow();
                                break;
                            }
                        } else {
                            if (!window.putNull(position, i)) {
                                window.freeLastRow();
                                break;
                            }
                        }
                    }
                    position++;
                }
                moveToPosition(oldpos);
            }catch (IllegalStateException e){

            }finally {
                window.releaseReference();
            }


        }

        @Override
        public CursorWindow getWindow() {
            return null;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public boolean move(int offset) {
            return moveToPosition(position + offset);
        }

        /**
         * Out-of-range targets return false and leave both the wrapper's and the wrapped cursor's
         * positions unchanged. A valid target also moves the wrapped cursor to the kept row
         * number, which lets getString read base columns from the right row.
         */
        @Override
        public boolean moveToPosition(int position) {
            if (position < 0 || position >= rows.size())
                return false;

            this.position = position;
            cursor.moveToPosition(rows.get(position).mRowNumber);

            return true;
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            return moveToPosition(rows.size() - 1);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(position + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(position - 1);
        }

        @Override
        public boolean isFirst() {
            return position == 0;
        }

        @Override
        public boolean isLast() {
            return position == rows.size() - 1;
        }

        @Override
        public boolean isBeforeFirst() {
            return position < 0;
        }

        @Override
        public boolean isAfterLast() {
            return position >= rows.size();
        }

        /**
         * Extra column names are checked first, so they take precedence over a wrapped column with
         * the same name. With a wrapped cursor of 3 columns, SUGGEST_COLUMN_INTENT_DATA gets index
         * 3 and SUGGEST_COLUMN_TEXT_1 gets index 6. Other names fall through to the wrapped
         * cursor, which returns -1 for unknown names.
         */
        @Override
        public int getColumnIndex(String columnName) {
            for (int i = 0; i < extraColumns.length; i++) {
                if (extraColumns[i].equals(columnName))
                    return baseColumnCount + i;
            }
            return cursor.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            int index = getColumnIndex(columnName);
            if (index < 0) {
                throw new IllegalArgumentException("column '" + columnName + "' does not exist");
            }
            return index;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return getColumnNames()[columnIndex];
        }

        /**
         * The array is built fresh on each call. getColumnName indexes into it, so an index past
         * the combined count throws.
         */
        @Override
        public String[] getColumnNames() {
            String[] columnNames = cursor.getColumnNames();
            String[] newColumnNames = new String[columnNames.length
                    + extraColumns.length];

            for (int i = 0; i < columnNames.length; i++)
                newColumnNames[i] = columnNames[i];
            for (int i = 0; i < extraColumns.length; i++)
                newColumnNames[columnNames.length + i] = extraColumns[i];

            return newColumnNames;
        }

        @Override
        public int getColumnCount() {
            return baseColumnCount + extraColumns.length;
        }

        /**
         * Only string access carries data: isNull returns false and the numeric getters below
         * return 0 for every column.
         */
        @Override
        public boolean isNull(int columnIndex) {
            return false;
        }

        @Override
        public double getDouble(int columnIndex) {
            return 0;
        }

        @Override
        public float getFloat(int columnIndex) {
            return 0;
        }

        @Override
        public int getInt(int columnIndex) {
            return 0;
        }

        @Override
        public long getLong(int columnIndex) {
            return 0;
        }

        @Override
        public short getShort(int columnIndex) {
            return 0;
        }

        /**
         * Base columns read the wrapped cursor at the row set by the last successful move. Extra
         * columns are derived from the kept snippet and need a valid position, since rows.get
         * throws at -1.
         */
        @Override
        public String getString(int columnIndex) {
            if (columnIndex < baseColumnCount) {
                return cursor.getString(columnIndex);
            }
            final SuggestionRow row = rows.get(position);

            switch (columnIndex - baseColumnCount) {
                case 0: {
                    // Builds the suggestion's intent data: SearchContract.SEARCH_URI with the
                    // snippet appended as the pattern query parameter, encoded by Uri.Builder.
                    Uri.Builder searchUriBuilder = SearchContract.SEARCH_URI.buildUpon();
                    return searchUriBuilder.appendQueryParameter(
                            "pattern", row.getSnippet()).build().toString();
                }
                // Case 1 fixes the intent action to SEARCH. Cases 2 and 3 both return the trimmed
                // snippet, once as intent extra data and once as the displayed text.
                case 1:
                    return "android.intent.action.SEARCH";
                case 2:
                    return row.getSnippet();
                case 3:
                    return row.getSnippet();
                default:
                    return null;
            }
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            cursor.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return false;
        }

        @Override
        public void setExtras(Bundle extras) {

        }

        @Override
        public Bundle respond(Bundle extras) {
            return cursor.respond(extras);
        }

        @Override
        public Uri getNotificationUri() {
            return cursor.getNotificationUri();
        }


        @Override
        public void registerContentObserver(ContentObserver observer) {
            cursor.registerContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            cursor.registerDataSetObserver(observer);
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
            cursor.setNotificationUri(cr, uri);
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            cursor.unregisterContentObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            cursor.unregisterDataSetObserver(observer);
        }

        @Override
        public Bundle getExtras() {
            return Bundle.EMPTY;
        }

        /**
         * Requires the wrapped cursor to be a CrossProcessCursor; otherwise the cast throws
         * ClassCastException.
         */
        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            return ((CrossProcessCursor) cursor).onMove(oldPosition, newPosition);
        }

        /**
         * A kept row: the trimmed snippet and the wrapped cursor's row number where its run of
         * equal snippets begins.
         */
        private class SuggestionRow {
            private String mSnippet;
            private int mRowNumber;

            public SuggestionRow(int rowNumber, String snippet) {
                this.mSnippet = snippet.trim();
                this.mRowNumber = rowNumber;
            }

            public String getSnippet() {
                return mSnippet;
            }

            @Override
            public String toString() {
                return "Row{" +
                        "mSnippet='" + mSnippet + '\'' +
                        ", mRowNumber=" + mRowNumber +
                        '}';
            }

        }
    }
}
