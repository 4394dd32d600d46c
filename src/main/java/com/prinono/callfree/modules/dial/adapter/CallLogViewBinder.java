/*
 * Fills the views of one call log row from a CallLogEntry. bind draws up to three call type icons
 * and writes a date line built from an optional secondary name and a relative time. It also shows
 * the phone account label in that account's highlight colour and sets the name in bold for unread
 * calls. The subtitle pieces go into one shared list that buildSubtitle clears on each call, and
 * the current time comes from now(), which prefers fixedNow when it is set.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.prinono.callfree.modules.dial.helper.IntentLauncher;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

public class CallLogViewBinder {
    /**
     * When non-null, now() uses this in place of the system clock; null means the wall clock is
     * used.
     */
    private Long fixedNow;

    private final Context context;

    private final Resources resources;

    private final PhoneAccountLabeler labeler;

    /**
     * Reused buffer for subtitle pieces; its contents are valid only until the next buildSubtitle
     * call.
     */
    private ArrayList<CharSequence> parts = com.google.common.collect.Lists.newArrayList();

    public CallLogViewBinder(Context context, Resources resources,
                             PhoneAccountLabeler labeler) {
        this.context = context;
        this.resources = resources;
        this.labeler = labeler;
    }

    /**
     * Joins the secondary name, when there is one, and the relative time through
     * IntentLauncher.join.
     */
    private CharSequence buildSubtitle(CallLogEntry entry) {
        parts.clear();

        CharSequence secondary = getSecondaryName(entry);
        if (!TextUtils.isEmpty(secondary)) {
            parts.add(secondary);
        }

        parts.add(getRelativeTime(entry));

        return IntentLauncher.join(resources, parts);
    }

    private void setDetailsText(CallLogPhotoViews views, Integer count,
                                CharSequence time) {
        CharSequence timeText = CharSequence.class.cast(time);
        // A count arrives only when there were more than three calls, and is then formatted
        // together with the time text into a single string.
        if (count != null) {
            timeText = resources.getString(R.string.call_log_item_count_and_date,
                            count.intValue(), timeText);
        }

        views.dateView.setText(timeText);
    }

    public CharSequence getRelativeTime(CallLogEntry entry) {
        // The time span is measured against now() at minute resolution, in the abbreviated
        // relative style.
        return DateUtils.getRelativeTimeSpanString(entry.date, now(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    public CharSequence getSecondaryName(CallLogEntry entry) {
        // The second test is always true, so this returns displayName whenever entry.name is
        // non-empty, and null otherwise.
        if (!TextUtils.isEmpty(entry.name)
                && TextUtils.isEmpty(null)) {
            return entry.displayName;
        }
        return null;
    }

    /**
     * callTypes must be non-null. At most 3 icons are drawn, and the count is shown only above 3
     * (for example 5 icons shows 3 plus "5").
     */
    public void bind(CallLogPhotoViews views, CallLogEntry entry) {
        views.callTypeIcons.clear();
        final int photosCount = entry.callTypes.length;
        for (int i = 0; i < photosCount && i < 3; i++) {
            views.callTypeIcons.addCallType(entry.callTypes[i]);
        }
        views.callTypeIcons.requestLayout();
        views.callTypeIcons.setVisibility(View.VISIBLE);

        Integer photosCountArg = (photosCount > 3) ? photosCount : null;
        setDetailsText(views, photosCountArg, buildSubtitle(entry));

        // Bind account label
        String accountLabel = labeler.getLabel(entry.phoneAccount);
        if (accountLabel != null) {
            views.accountLabelView.setVisibility(View.VISIBLE);
            views.accountLabelView.setText(accountLabel);
            int color = PhoneAccountUtils.getHighlightColor(context,
                    entry.phoneAccount);
            // getHighlightColor returns 0 when no colour is available, so 0 selects the secondary
            // text colour resource instead.
            if (color == 0) {
                views.accountLabelView.setTextColor(context.getResources().getColor(
                        R.color.dialtacts_secondary_text_color));
            } else {
                views.accountLabelView.setTextColor(color);
            }
        } else {
            views.accountLabelView.setVisibility(View.GONE);
        }

        CharSequence nameText = entry.displayName;
        // With no name the row shows displayName, which can be a raw number, so the text direction
        // is forced left to right.
        if (TextUtils.isEmpty(entry.name)) {
            views.nameView.setTextDirection(View.TEXT_DIRECTION_LTR);
        } else {
            nameText = entry.name;
        }

        views.nameView.setText(nameText);

        Typeface typeface = entry.isRead ? Typeface.SANS_SERIF
                : Typeface.DEFAULT_BOLD;
        views.nameView.setTypeface(typeface);
        views.dateView.setTypeface(typeface);

    }

    private long now() {
        return fixedNow != null ? fixedNow : System.currentTimeMillis();
    }
}
