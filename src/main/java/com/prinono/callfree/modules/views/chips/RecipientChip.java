/*
 * A value holding one recipient: who it is (name and its source, contact id, lookup key, photo)
 * and where the text goes (the number with its type and label). The constructor is private, so the
 * static create is the only way to build one. Every field is final and is only read through
 * getters. toString gives the text form that the recipients field holds.
 */
package com.prinono.callfree.modules.views.chips;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * One recipient picked for a message: who it is (name, contact) and where the text goes (the
 * number, its type and label).
 */
public class RecipientChip {

    private final String displayName;
    private final int displayNameSource;
    private final String destination;
    private final int destinationType;
    private final String destinationLabel;
    /**
     * May be null; DefaultChipsView always passes null here and supplies only the thumbnail URI.
     */
    private final Drawable photo;
    /**
     * Parsed from the provider's thumbnail column; it is null when that column is null.
     */
    private final Uri photoThumbnailUri;
    private final long contactId;
    /**
     * Separate from destinationLabel; DefaultChipsView passes null here.
     */
    private final String label;
    private final boolean valid;
    private final String lookupKey;

    private RecipientChip(String displayName, int displayNameSource, String destination,
                          int destinationType, String destinationLabel, Drawable photo,
                          Uri photoThumbnailUri, long contactId, String label, boolean valid,
                          String lookupKey) {
        this.displayName = displayName;
        this.displayNameSource = displayNameSource;
        this.destination = destination;
        this.destinationType = destinationType;
        this.destinationLabel = destinationLabel;
        this.photo = photo;
        this.photoThumbnailUri = photoThumbnailUri;
        this.contactId = contactId;
        this.label = label;
        this.valid = valid;
        this.lookupKey = lookupKey;
    }

    /**
     * @param displayNameSource a ContactsContract.DisplayNameSources value
     * @param destination the phone number
     * @param destinationType a Phone.TYPE_* value (0 for custom)
     * @param destinationLabel the custom type label, or null
     */
    public static RecipientChip create(String displayName, int displayNameSource, String destination,
                                       int destinationType, String destinationLabel, Drawable photo,
                                       Uri photoThumbnailUri, long contactId, String label,
                                       boolean valid, String lookupKey) {
        // Passes every argument to the private constructor in the same order.
        return new RecipientChip(displayName, displayNameSource, destination, destinationType,
                destinationLabel, photo, photoThumbnailUri, contactId, label, valid, lookupKey);
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDisplayNameSource() {
        return displayNameSource;
    }

    public String getDestination() {
        return destination;
    }

    public int getDestinationType() {
        return destinationType;
    }

    public String getDestinationLabel() {
        return destinationLabel;
    }

    public Drawable getPhoto() {
        return photo;
    }

    public Uri getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    public long getContactId() {
        return contactId;
    }

    public String getLabel() {
        return label;
    }

    public boolean isValid() {
        return valid;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    /** The form the recipients field holds: "Name <number>", or the number alone. */
    @Override
    public String toString() {
        // A null name, an empty name or a name equal to the number gives the number alone. For
        // example, name "Office" with number "555" gives "Office <555>", while a null name gives
        // "555".
        if (displayName == null || displayName.length() == 0 || displayName.equals(destination)) {
            return destination;
        }
        return displayName + " <" + destination + ">";
    }
}
