package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;

/**
 * Logic for responding to contact lookup requests
 */
public interface ContactLookup {

    /**
     * Result produced from a contact lookup request
     */
    public interface LookupResult {
        /**
         * The contact that lookup(context, number) resolved; callers read the contact details from
         * here.
         */
        public ContactInfo getContact();
    }

    /**
     * Initialize necessary components for this helper to respond to lookup requests.
     */
    void init(Context context);

    /**
     * Looks up a contact for the given number.
     *
     * @param number Number to find a contact for
     *
     * @return A LookupResult object containing the associated contact.
     */
    public abstract LookupResult lookup(Context context, String number);

    /*
     * Returns whether or not this contact source matches the contactSource value
     * */
    public abstract boolean matches(int contactSource, String label);

    /**
     *
     * @return whether this contact source you can interact with this (EG exporting etc)
     */
    public abstract boolean isEnabled(int contactSource);
}
