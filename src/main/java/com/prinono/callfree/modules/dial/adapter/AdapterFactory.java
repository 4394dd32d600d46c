/*
 * Static factory for dial-list helpers: createCallLogAdapter passes its four arguments straight to
 * the CallLogAdapter constructor, and createContactLookup returns null.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;

public class AdapterFactory {
    public static ContactLookup createContactLookup() {
        return null;
    }

    public static CallLogAdapter createCallLogAdapter(Context context,
                                                      CallLogAdapter.RefreshListener listener, ContactInfoLookup contactInfoLookup,
                                                      boolean showVoicemail) {
        return new CallLogAdapter(context, listener, contactInfoLookup, showVoicemail);
    }
}
