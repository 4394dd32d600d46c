/*
 * Fills a list of call detail rows. Position 0 is a fixed history header, and each later position
 * shows one CallLogEntry from the records array, shifted by one. A record row shows the icon and
 * label of its first call type and the formatted date. It also shows the call duration, joined
 * with data usage when that is set, except for voicemail and suppressed types. No row is enabled,
 * so the list shows them without taking clicks.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.provider.CallLog.Calls;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.prinono.callfree.modules.dial.helper.IntentLauncher;
import com.textfun.text.free.call.R;

import common.phone.call.util.CallUtils;

import java.util.ArrayList;

/**
 * Adapter class to fill in data for the Call Details ListView.
 */
public class CallDetailsAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final CallTypeLabels typeLabels;

    private final CallLogEntry[] records;

    /**
     * Scratch list reused by formatDetails. It is cleared before each use, so parts from an
     * earlier row never carry over.
     */
    private ArrayList<CharSequence> detailParts = Lists.newArrayList();

    public CallDetailsAdapter(Context context, LayoutInflater inflater,
            CallTypeLabels typeLabels, CallLogEntry[] records) {
        this.context = context;
        this.inflater = inflater;
        this.typeLabels = typeLabels;
        this.records = records;
    }

    /** Formats the given duration of a call in seconds. */
    private CharSequence formatDuration(long elapsedSeconds) {
        // Example: 125 seconds gives minutes = 2 and a remainder of 125 - 120 = 5, both passed to
        // the long format. 45 seconds uses the short format with only the seconds.
        if (elapsedSeconds >= 60) {
            long minutes = elapsedSeconds / 60;
            return context.getString(R.string.callDetailsDurationFormat, minutes,
                    elapsedSeconds - minutes * 60);
        }

        return context.getString(R.string.callDetailsShortDurationFormat, elapsedSeconds);
    }

    /**
     * Formats a set of details values, interleaving separators where necessary.
     *
     * @param callLength Length of call, in seconds.
     * @param dataUsage Data usage, in bytes.
     * @return Call details string.
     */
    private CharSequence formatDetails(long callLength, Long dataUsage) {
        // Get the call details.
        CharSequence callDetails = formatDuration(callLength);

        // Then, if there is data usage provided, bring that in.
        if (dataUsage != null) {
            // With data usage, the duration and the short file size are joined through
            // IntentLauncher.join. Without it, the duration alone is returned.
            detailParts.clear();
            detailParts.add(callDetails);
            detailParts.add(Formatter.formatShortFileSize(context, dataUsage));
            callDetails = IntentLauncher.join(context.getResources(), detailParts);
        }

        return callDetails;
    }

    @Override
    public int getCount() {
        // The "history" list item is counted towards the total count.
        return 1 + records.length;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return null;
        }
        // Position 1 maps to records[0]; the header at position 0 has no item.
        return records[position - 1];
    }

    @Override
    public long getItemId(int position) {
        if (position == 0) {
            // The header gets id -1, so it can't collide with a record index, which starts at 0.
            return -1;
        }
        return position - 1;
    }

    @Override
    public int getViewTypeCount() {
        // One view type for the header layout and one for record rows, so a recycled convertView
        // always has the layout its position needs.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // No row, the header included, reacts to clicks or selection.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // A recycled header view is returned unchanged because it holds no per-record data.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.call_detail_history_header, parent, false);
            }
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.call_detail_history_item, parent, false);
        }

        // Record rows are offset by one because of the header.
        CallLogEntry record = records[position - 1];

        CallTypeIconsView callTypeIcons = (CallTypeIconsView) convertView
                .findViewById(R.id.call_type_icon);
        TextView callTypeTextView = (TextView) convertView.findViewById(R.id.call_type_text);
        TextView dateView = (TextView) convertView.findViewById(R.id.date);
        TextView durationView = (TextView) convertView.findViewById(R.id.duration);

        // Only the first call type of the record is shown, even when the entry holds several.
        final int callType = record.callTypes[0];
        if ((record.features & Calls.FEATURES_VIDEO) == Calls.FEATURES_VIDEO) {
            CallUtils.isVideoEnabled(context);
        }

        // The icon view is cleared first because a recycled row still holds the icons of the
        // record it showed last.
        callTypeIcons.clear();
        callTypeIcons.addCallType(callType);

        callTypeTextView.setText(typeLabels.labelFor(callType));

        // Start and end are the same instant, so a single moment is formatted, with weekday and
        // year.
        dateView.setText(DateUtils.formatDateRange(context, record.date, record.date,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

        // Set the duration
        if (Calls.VOICEMAIL_TYPE == callType
                || CallTypeLabels.isSuppressed(callType)) {
            // Voicemail and suppressed call types show no duration, and GONE removes the field
            // from the layout entirely.
            durationView.setVisibility(View.GONE);
        } else {
            durationView.setVisibility(View.VISIBLE);
            CharSequence durationText = formatDetails(record.duration, record.dataUsage);
            durationView.setText(durationText);
        }

        return convertView;
    }
}
