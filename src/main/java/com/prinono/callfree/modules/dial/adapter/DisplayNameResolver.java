/*
 * Chooses the text shown for a call log number: the unknown-number string first, then the label,
 * then the number itself, and an empty string when all of these are empty.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.prinono.callfree.util.PhoneNumberUtils2;
import com.textfun.text.free.call.R;

public class DisplayNameResolver {
    /**
     * Returns the unknown string from resources only when PhoneNumberUtils2 classes the number as
     * unknown; otherwise it returns an empty string so that resolve moves on.
     */
    static CharSequence getUnknownName(Context context,
                                       CharSequence number, int numberType) {
        if (PhoneNumberUtils2.isUnknownNumber(number)) {
            return context.getResources().getString(R.string.unknown);
        }
        return "";
    }

    public static CharSequence resolve(Context context,
                                       CharSequence number, int numberType,
                                       CharSequence label) {
        CharSequence name = "";

        if (!TextUtils.isEmpty(name = getUnknownName(context, number, numberType))) {
            return name;
        }
        if (!TextUtils.isEmpty(label)) {
            return label;
        }
        if (!TextUtils.isEmpty(number)) {
            return number;
        }

        return "";
    }
}
