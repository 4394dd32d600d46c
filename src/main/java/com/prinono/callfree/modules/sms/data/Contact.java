/*
 * Thin layer over ContactInfo. Instances come from ContactInfo.get, which always creates a
 * Contact, so they share its cache, background lookups and listeners. The static helpers act on
 * the whole cache, and the instance methods read the loaded fields with the compose screen's
 * defaults.
 */
package com.prinono.callfree.modules.sms.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A message recipient as the compose screen sees it: the cached ContactInfo of one address, with
 * the display name, label, avatar and contact id the screen shows.
 */
public class Contact extends ContactInfo {

    public interface ContactListener {
        void onContactUpdated(Contact updated);
    }

    Contact(String address) {
        super(address);
    }

    /** The cached contact for the number; with canBlock it is looked up before returning. */
    public static Contact fromNumber(String number, boolean canBlock) {
        // The cast holds because get creates only Contact entries.
        return (Contact) ContactInfo.get(number, canBlock);
    }

    /** Drops every cached contact, so later lookups read the contacts provider again. */
    public static void flushCache(Context context) {
        clearCache();
    }

    /** Looks every cached contact up again in the background. */
    public static void refreshAll(Context context) {
        // Works on a snapshot of the cache. Each entry is queued on the single loader thread, and
        // the listeners are told as each lookup finishes.
        for (ContactInfo info : cachedEntries()) {
            info.stale = true;
            info.ensureLoaded(false);
        }
    }

    public String getDisplayName() {
        return getName();
    }

    /** The avatar from the contact's photo, or null when it has none. */
    public Drawable getAvatar() {
        // Uses the application context, so the drawable takes its density from the app's
        // resources.
        return getAvatar(getAppContext(), null);
    }

    public boolean hasContactId() {
        return personId > 0;
    }

    /** The system contact id, or -1 when the number is not saved. */
    public int getContactId() {
        // Example: personId 42 gives 42, and 0 gives -1.
        return personId > 0 ? (int) personId : -1;
    }

    /** The contact may have changed (for example after an edit): look it up again on next use. */
    public void markDirty() {
        stale = true;
    }
}
