/*
 * Holds the number, the contact name if one was found, and the contact URI for a call's party.
 */
package com.prinono.callfree.modules.calling;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The contact found for a call's number; without one, the number stands in for the name.
 */
public class ContactData {
    final String number;
    final String name;
    final Uri contactUri;

    ContactData(String number, String name, Uri contactUri) {
        this.number = number;
        this.name = name;
        this.contactUri = contactUri;
    }

    public String getName() {
        // A null or empty name falls back to the number, so an unknown caller shows as their
        // number.
        return TextUtils.isEmpty(name) ? number : name;
    }
}
