/*
 * Marks a contact list header; isAd starts false.
 */
package com.prinono.callfree.modules.entity;

public class ContactHeader {
    public boolean isAd = false;
}
