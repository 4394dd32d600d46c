/*
 * Plain mutable record for one call log row, filled field by field by callers; only the number
 * fields and displayName are set in the constructor.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;

public class CallLogEntry {
    public CharSequence number;

    public int numberType;

    public String formattedNumber;

    /**
     * Defaults to true, so an entry is drawn in the regular typeface unless a caller marks it
     * unread.
     */
    public boolean isRead = true;

    public int type;

    public String geocodedLocation;

    public long date;

    public int extraInfo;

    public Long contactId;

    public String lookupKey;

    public Uri lookupUri;

    public Uri photoUri;

    public CharSequence name;

    public String displayName;

    public int lookupType;

    public long duration;

    public PhoneAccountHandle phoneAccount;

    public int[] callTypes;

    public CharSequence label;

    public int features;

    public Long dataUsage;

    public int sourceType;

    public long photoId;

    public String normalizedNumber;

    public String countryIso;

    //Constructor
    public CallLogEntry(Context context, CharSequence number, int numberType,
                        CharSequence numberLabel) {
        this.number = number;
        this.numberType = numberType;
        // The label is kept as formattedNumber; a null label leaves it null.
        this.formattedNumber = numberLabel == null ? null : numberLabel.toString();

        // displayName falls back from the unknown-number text to the label, then to the number,
        // and ends at an empty string, so it is never null.
        displayName = DisplayNameResolver.resolve(context,
                number, numberType, numberLabel).toString();
    }
}
