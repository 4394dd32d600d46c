/*
 * Finds the name, date, account label and call-type icon views of a call-log row once, so a holder
 * can keep the references instead of searching the view tree on every bind.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.view.View;
import android.widget.TextView;

import com.textfun.text.free.call.R;

/**
 * The views of a call-log row that show the caller details.
 */
public final class CallLogPhotoViews {
    public final TextView nameView;
    public final TextView dateView;
    public final TextView accountLabelView;
    public final CallTypeIconsView callTypeIcons;

    private CallLogPhotoViews(TextView nameView, TextView dateView, TextView accountLabelView,
                              CallTypeIconsView callTypeIcons) {
        this.nameView = nameView;
        this.dateView = dateView;
        this.accountLabelView = accountLabelView;
        this.callTypeIcons = callTypeIcons;
    }

    /**
     * The casts throw if a view with one of these ids has another type. An id absent from the
     * layout leaves its field null.
     */
    public static CallLogPhotoViews fromView(View view) {
        return new CallLogPhotoViews(
                (TextView) view.findViewById(R.id.name),
                (TextView) view.findViewById(R.id.call_location_and_date),
                (TextView) view.findViewById(R.id.call_account_label),
                (CallTypeIconsView) view.findViewById(R.id.call_type_icons));
    }
}
