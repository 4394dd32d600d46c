/*
 * Decides whether a contact's call entry is filtered. A raw or processed number starting with '*',
 * '%' or '$' is never filtered. Otherwise the entry is filtered when the number is a phone or
 * short number, or the contact is marked.
 */
package com.prinono.callfree.modules.misc;

import android.text.TextUtils;

import com.prinono.callfree.calllog.util.PhoneNumberChecker;
import com.prinono.callfree.modules.sms.data.ContactInfo;

public class CallFilter {
    public   static boolean shouldFilter(ContactInfo contactInfo) {
        boolean result;
        String numberString = contactInfo.getNumber();
        // The raw number is checked first. A special prefix there returns false even when the
        // processed number looks like a phone number.
        if (!TextUtils.isEmpty(contactInfo.getRawNumber()) && isSpecialPrefix(contactInfo.getRawNumber().charAt(0))) {
            return false;
        } else if (!TextUtils.isEmpty(numberString) && isSpecialPrefix(numberString.charAt(0))) {
            return false;
        } else if (PhoneNumberChecker.isPhoneNumber(numberString) || PhoneNumberChecker.isShortNumber(numberString) || contactInfo.isMarked()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private static boolean isSpecialPrefix(char ch){
        return ch == '*' || ch == '%' || ch == '$';
    }
}
