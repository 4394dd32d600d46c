/*
 * Builds the accessibility text for a call-log row from a CallLogEntry, using CallLogViewBinder
 * for the secondary name and relative time and PhoneAccountLabeler for the account label.
 * bindViewHolder stores the display name on the CallLogViewHolder, and
 * setActionContentDescriptions later reads it to label the expanded action buttons. Binding must
 * therefore come first, or the actions are described with an empty name.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.prinono.callfree.util.Logger2;
import com.textfun.text.free.call.R;

class CallLogListItemHelper {
    private final CallLogViewBinder contactDescriber;
    private final Resources resources;
    private final PhoneAccountLabeler phoneAccountLabeler;

    public CallLogListItemHelper(CallLogViewBinder contactDescriber, Resources resources, PhoneAccountLabeler phoneAccountLabeler) {
        this.contactDescriber = contactDescriber;
        this.resources = resources;
        this.phoneAccountLabeler = phoneAccountLabeler;
    }

    private CharSequence getContactDescription(CallLogEntry entry) {
        return resources.getString(R.string.description_contact_details, getDisplayName(entry));
    }

    /**
     * Returns the first recorded type of the row; an empty array counts as a missed call
     * (Calls.MISSED_TYPE is 3).
     */
    private int getCallType(int[] callTypes) {
        if (callTypes.length > 0) {
            return callTypes[0];
        }
        return 3;
    }

    private CharSequence getDisplayName(CallLogEntry entry) {
        return !TextUtils.isEmpty(entry.name) ? entry.name : entry.number;
    }

    /**
     * Joined in this order: an "N calls" prefix only when more than one type is recorded, a
     * video-call note when bit 1 of features is set, then the per-type template filled with ^1
     * name or number, ^2 secondary name, ^3 relative time and ^4 account text. A null account
     * label or secondary name becomes an empty string, which leaves that template slot blank.
     */
    public CharSequence getDetailsDescription(CallLogEntry entry) {
        CharSequence number = getDisplayName(entry);
        int index = getCallType(entry.callTypes);
        CharSequence contact = contactDescriber.getSecondaryName(entry);
        CharSequence callLocationAndDate = contactDescriber.getRelativeTime(entry);
        SpannableStringBuilder buffer = new SpannableStringBuilder();
        if (entry.callTypes.length > 1) {
            buffer.append(resources.getString(R.string.description_num_calls, Integer.valueOf(entry.callTypes.length)));
        }
        if ((entry.features & 1) == 1) {
            buffer.append(resources.getString(R.string.description_video_call));
        }
        int callTypeLabelResId = getCallTypeLabelRes(entry.callTypes);
        String accountLabel = phoneAccountLabeler.getLabel(entry.phoneAccount);
        CharSequence accountDescription;
        if (accountLabel == null) {
            accountDescription = "";
        } else {
            accountDescription = TextUtils.expandTemplate(resources.getString(R.string.description_phone_account), new CharSequence[]{accountLabel});
        }
        if (contact == null) {
            contact = "";
        }
        buffer.append(TextUtils.expandTemplate(resources.getString(callTypeLabelResId), new CharSequence[]{number, contact, callLocationAndDate, accountDescription}));
        return buffer;
    }

    /**
     * Matches the framework call types 3 (missed) and 1 (incoming answered); every other value,
     * including outgoing, falls through to the outgoing label.
     */
    public int getCallTypeLabelRes(int[] callTypes) {
        int type = getCallType(callTypes);
        if (type == 3) {
            return R.string.description_incoming_missed_call;
        }
        if (type == 1) {
            return R.string.description_incoming_answered_call;
        }
        return R.string.description_outgoing_call;
    }

    /**
     * Requires the action views created by CallLogViewHolder.inflateActions to exist, because it
     * sets their descriptions directly.
     */
    public void setActionContentDescriptions(CallLogViewHolder views) {
        if (views.displayName == null) {
            Logger2.logDebug("CallLogListItemHelper", "setActionContentDescriptions; name or number is null.");
        }
        CharSequence name = views.displayName == null ? "" : views.displayName;

        views.createContactAction.setContentDescription(TextUtils.expandTemplate(resources.getString(R.string.description_create_new_contact_action), new CharSequence[]{name}));
        views.addToContactAction.setContentDescription(TextUtils.expandTemplate(resources.getString(R.string.description_add_to_existing_contact_action), new CharSequence[]{name}));
        views.detailsAction.setContentDescription(TextUtils.expandTemplate(resources.getString(R.string.description_details_action), new CharSequence[]{name}));
    }

    public void bindViewHolder(CallLogViewHolder viewHolder, CallLogEntry entry) {
        contactDescriber.bind(viewHolder.photoViews, entry);
        viewHolder.quickContactBadge.setContentDescription(getContactDescription(entry));
        viewHolder.primaryActionView.setContentDescription(getDetailsDescription(entry));
        viewHolder.displayName = getDisplayName(entry);
    }
}
