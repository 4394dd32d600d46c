/*
 * Reads the six call-type labels from resources once and maps a CallLog call type to one of them,
 * with unrecognised types falling back to the missed label. A static check picks out rejected and
 * blocked calls.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.res.Resources;
import android.provider.CallLog.Calls;

import com.textfun.text.free.call.R;

/**
 * Text labels for call types (incoming, outgoing, missed, ...).
 */
public class CallTypeLabels {
    private final CharSequence incoming;
    private final CharSequence outgoing;
    private final CharSequence missed;
    private final CharSequence voicemail;
    private final CharSequence rejected;
    private final CharSequence blocked;

    /**
     * The strings are resolved once here, so they keep the language that was in effect when this
     * object was built.
     */
    public CallTypeLabels(Resources resources) {
        incoming = resources.getString(R.string.type_incoming);
        outgoing = resources.getString(R.string.type_outgoing);
        missed = resources.getString(R.string.type_missed);
        voicemail = resources.getString(R.string.type_voicemail);
        rejected = resources.getString(R.string.type_rejected);
        blocked = resources.getString(R.string.type_blocked);
    }

    public CharSequence labelFor(int callType) {
        switch (callType) {
            case Calls.INCOMING_TYPE:
                return incoming;
            case Calls.OUTGOING_TYPE:
                return outgoing;
            case Calls.VOICEMAIL_TYPE:
                return voicemail;
            case Calls.REJECTED_TYPE:
                return rejected;
            case Calls.BLOCKED_TYPE:
                return blocked;
            case Calls.MISSED_TYPE:
            // Any type not listed, such as 99, gets the missed label.
            default:
                return missed;
        }
    }

    /**
     * A rejected or blocked call never rang through, so it has no duration to show.
     */
    public static boolean isSuppressed(int callType) {
        return callType == Calls.REJECTED_TYPE || callType == Calls.BLOCKED_TYPE;
    }
}
