/*
 * Binds rows from either a contacts phone search or the call log into one item layout, reading
 * each field from whichever of two column names the cursor has. In search mode the number is drawn
 * with the typed text in bold. With photos on, Glide loads the contact photo by its data row id.
 * The query string serves both the search loader and the highlight, while the search text serves
 * only the highlight. setSearchText redraws at once; the other setters take effect on the next
 * bind.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.textfun.text.free.call.R;

/**
 * List of dial-pad search results (contacts and call-log numbers matching the typed digits), or of
 * call-log rows, with name, number and contact photo.
 */
public class CallLogListAdapter extends CursorAdapter {

    /**
     * Columns of a search result row.
     */
    public static final class PhoneQuery {
        /**
         * Rows are read in this adapter by column name through getColumnIndex.
         */
        public static final String[] PROJECTION_PRIMARY = new String[]{
                Phone._ID,
                Phone.TYPE,
                Phone.LABEL,
                Phone.NUMBER,
                Phone.CONTACT_ID,
                Phone.LOOKUP_KEY,
                Phone.PHOTO_ID,
                Phone.DISPLAY_NAME_PRIMARY,
                Phone.PHOTO_THUMBNAIL_URI,
        };
    }

    private String queryString;
    private String searchText;
    private boolean searchMode;
    private boolean displayPhotos;

    public CallLogListAdapter(Activity activity) {
        // The adapter starts without a cursor and with flags 0. Data arrives through swapCursor.
        super(activity, null, 0);
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * The full number typed (area code and digits); in search mode its match in a row's number is
     * shown bold.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        // The redraw makes the bold match follow each keystroke. The other setters do not redraw.
        notifyDataSetChanged();
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public void setDisplayPhotos(boolean displayPhotos) {
        this.displayPhotos = displayPhotos;
    }

    /**
     * The loader searches for this adapter's query.
     */
    public void setSearchLoader(ContactsSearchLoader loader) {
        loader.setQuery(queryString);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.dial_search_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameView = view.findViewById(R.id.search_item_name);
        TextView numberView = view.findViewById(R.id.search_item_number);
        ImageView photoView = view.findViewById(R.id.search_item_photo);

        String number = getNumber(cursor);
        String name = getString(cursor, Phone.DISPLAY_NAME_PRIMARY, CallLog.Calls.CACHED_NAME);
        // A row without a name shows its number in the name slot.
        nameView.setText(TextUtils.isEmpty(name) ? number : name);
        numberView.setText(searchMode ? highlight(number) : number);

        if (displayPhotos) {
            photoView.setVisibility(View.VISIBLE);
            long photoId = getLong(cursor, Phone.PHOTO_ID);
            // A photo id of 0 means no photo. getLong returns 0 both for a missing column and for
            // a NULL value.
            if (photoId != 0) {
                Glide.with(context)
                        .load(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId))
                        .placeholder(R.drawable.ic_contact_gray)
                        .into(photoView);
            } else {
                // Clearing cancels any pending load on a recycled view, so an older request cannot
                // replace the placeholder.
                Glide.with(context).clear(photoView);
                photoView.setImageResource(R.drawable.ic_contact_gray);
            }
        } else {
            photoView.setVisibility(View.GONE);
        }
    }

    /**
     * The number of the row at the cursor: a search result's phone number or a call-log number.
     */
    public String getNumber(Cursor cursor) {
        return getString(cursor, Phone.NUMBER, CallLog.Calls.NUMBER);
    }

    private CharSequence highlight(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        // The search text is used when the number contains it, and the query string otherwise.
        // Example: number "5551234" with search text "1234" makes characters 3 to 7 bold.
        String match = !TextUtils.isEmpty(searchText) && number.contains(searchText) ? searchText : queryString;
        int start = TextUtils.isEmpty(match) ? -1 : number.indexOf(match);
        if (start < 0) {
            return number;
        }
        SpannableString text = new SpannableString(number);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + match.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * The first of the columns that the cursor has (search rows and call-log rows name them
     * differently).
     */
    private static String getString(Cursor cursor, String column, String otherColumn) {
        int index = cursor.getColumnIndex(column);
        if (index < 0) {
            index = cursor.getColumnIndex(otherColumn);
        }
        // When neither column exists the result is null, which TextView shows as empty.
        return index < 0 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }
}
