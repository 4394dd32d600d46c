/*
 * A list adapter whose Filter queries the contacts provider's phone filter and keeps the matches
 * as RecipientChip objects. Each match is drawn as a two-line row of name and typed number.
 * performFiltering calls query on the Filter's worker thread. publishResults then replaces the
 * entries list on the main thread and notifies the list. When a row is chosen,
 * convertResultToString turns it into the field's text through RecipientChip.toString.
 */
package com.prinono.callfree.modules.views;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinono.callfree.modules.views.chips.RecipientChip;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the recipients field: phone numbers of the device's contacts whose name or
 * number matches what was typed. A picked suggestion goes into the field as "Name <number>".
 */
public class DefaultChipsView extends BaseAdapter implements Filterable {
    private static final String TAG = "DefaultChipsView";
    /**
     * Caps the number of suggestions per query; rows past the cap are not read.
     */
    private static final int MAX_RESULTS = 20;

    /**
     * The order matters because query reads columns by index: 0 is the name, 1 the number, 2 the
     * type, 3 the label, 4 the contact id, 5 the thumbnail, 6 the lookup key and 7 the name
     * source.
     */
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_SOURCE,
    };

    private final Context context;
    /**
     * publishResults replaces this list as a whole and never edits it in place.
     */
    private List<RecipientChip> entries = new ArrayList<>();

    public DefaultChipsView(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RecipientChip getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay the same from one result list to the
        // next.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // A recycled row is reused as it is. A new row gets a name TextView as child 0 and a
        // number TextView as child 1, and the lines below read them by those indexes.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            TextView name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setTextColor(0xDE000000);
            row.addView(name);
            TextView number = new TextView(context);
            number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            number.setTextColor(0x8A000000);
            row.addView(number);
        }
        RecipientChip chip = getItem(position);
        ((TextView) row.getChildAt(0)).setText(chip.getDisplayName());
        // getTypeLabel turns the type code into display text, using the chip's custom label when
        // the type is custom.
        CharSequence type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                context.getResources(), chip.getDestinationType(), chip.getDestinationLabel());
        ((TextView) row.getChildAt(1)).setText(type + " " + chip.getDestination());
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<RecipientChip> found = query(constraint);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = results.values != null ? (List<RecipientChip>) results.values : new ArrayList<RecipientChip>();
                if (entries.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A chip becomes "Name <number>" text in the field; any other value falls back to
                // the default conversion.
                return resultValue instanceof RecipientChip ? resultValue.toString() : super.convertResultToString(resultValue);
            }
        };
    }

    private List<RecipientChip> query(CharSequence constraint) {
        List<RecipientChip> result = new ArrayList<>();
        // Null or empty input returns no suggestions and skips the query.
        if (TextUtils.isEmpty(constraint)) {
            return result;
        }
        // The trimmed text is URI-encoded and appended to the phone filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(constraint.toString().trim()));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
            // The loop stops at MAX_RESULTS. Rows without a number are skipped and do not count
            // toward the cap.
            while (cursor != null && cursor.moveToNext() && result.size() < MAX_RESULTS) {
                String number = cursor.getString(1);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                String thumb = cursor.getString(5);
                // The arguments follow create's order: name, name source, number, type, label, no
                // photo, thumbnail URI (null when the column is null), contact id, no label, valid
                // and lookup key.
                result.add(RecipientChip.create(cursor.getString(0), cursor.getInt(7), number,
                        cursor.getInt(2), cursor.getString(3), null,
                        thumb == null ? null : Uri.parse(thumb), cursor.getLong(4), null, true,
                        cursor.getString(6)));
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // A missing contacts permission or a rejected URI returns whatever rows were read
            // before the failure.
            Log.w(TAG, "contacts not readable: " + e);
        } finally {
            // Closing the cursor in finally releases it even after an exception or an early stop
            // at the cap.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
