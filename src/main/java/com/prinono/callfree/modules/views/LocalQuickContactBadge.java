/*
 * A QuickContactBadge whose tap handler catches the errors opening a contact can raise, so a
 * failed open only logs a warning.
 */
package com.prinono.callfree.modules.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.QuickContactBadge;

/**
 * A contact badge that opens the contact card on tap and shrugs off a device with no contacts
 * app or no permission to look the contact up.
 */
public class LocalQuickContactBadge extends QuickContactBadge {
    private static final String TAG = "LocalQuickContactBadge";

    public LocalQuickContactBadge(Context context) {
        super(context);
    }

    public LocalQuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalQuickContactBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Forgets the contact and shows the default picture, for a recycled row.
     */
    public void reset() {
        // The contact URI is cleared before the image, so a recycled row keeps no link to its
        // previous contact.
        assignContactUri(null);
        setImageToDefault();
    }

    @Override
    public void onClick(View v) {
        try {
            // The platform handler starts the contacts activity. If no such activity exists or
            // permission is missing, the tap ends here with a log line instead of a crash.
            super.onClick(v);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "can't show contact: " + e);
        }
    }
}
