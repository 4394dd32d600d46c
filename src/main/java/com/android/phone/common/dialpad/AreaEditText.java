/*
 * Adds nothing of its own; all behaviour comes from DigitsEditText, built from layout attributes.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dialpad's country code field ("+1"): filled by the app (country picker), never typed with
 * the soft keyboard.
 */
public class AreaEditText extends DigitsEditText {

    public AreaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
