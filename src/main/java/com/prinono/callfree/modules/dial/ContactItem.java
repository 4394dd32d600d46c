/*
 * Immutable holder of one dial-pad search result's ids, name, number, lookup key and photo id, all
 * set once in the constructor.
 */
package com.prinono.callfree.modules.dial;

/**
 * One dial-pad search result: a contact's number or a number from the call log.
 */
public class ContactItem {
    public final long id;
    public final long contactId;
    public final String name;
    public final String number;
    public final String lookupKey;
    public final long photoId;

    public ContactItem(long id, long contactId, String name, String number, String lookupKey, long photoId) {
        this.id = id;
        this.contactId = contactId;
        this.name = name;
        this.number = number;
        this.lookupKey = lookupKey;
        this.photoId = photoId;
    }
}
