/*
 * Holds recipients as a list of ContactInfo entries. The static parsers build it from an address
 * string through ContactList.fromString. The instance methods turn it back into numbers, an
 * address string joined with ContactList.ADDRESS_SEPARATOR, or display names joined with a chosen
 * separator. Output always follows list order.
 */
package com.prinono.callfree.modules.sms.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of recipients as ContactInfo entries, with the parsing and joining helpers the
 * conversation list and popup screens use.
 */
public class RecipientUtils extends ArrayList<ContactInfo> {

    public RecipientUtils() {
    }

    public RecipientUtils(Collection<? extends ContactInfo> contacts) {
        super(contacts);
    }

    /** Parses addresses separated by ';' or ','. */
    public static RecipientUtils parseRecipients(String addresses, boolean canBlock, boolean replaceNumber) {
        // Both flags pass through to ContactList.fromString unchanged, and the result is a new
        // list holding its entries.
        return new RecipientUtils(ContactList.fromString(addresses, canBlock, replaceNumber));
    }

    public static RecipientUtils getByNumbers(String addresses, boolean canBlock, boolean replaceNumber) {
        return parseRecipients(addresses, canBlock, replaceNumber);
    }

    /**
     * One entry per contact in list order, so an empty list yields an empty list and
     * toAddressString yields an empty string.
     */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<>();
        for (ContactInfo c : this) {
            numbers.add(c.getNumber());
        }
        return numbers;
    }

    /** The numbers joined with ';'. */
    public String toAddressString() {
        return TextUtils.join(ContactList.ADDRESS_SEPARATOR, getNumbers());
    }

    /** The display names joined with separator. */
    public String formatNames(String separator) {
        List<String> names = new ArrayList<>();
        for (ContactInfo c : this) {
            names.add(c.getName());
        }
        return TextUtils.join(separator, names);
    }

    /**
     * Same result as formatNames.
     */
    public String join(String separator) {
        return formatNames(separator);
    }
}
