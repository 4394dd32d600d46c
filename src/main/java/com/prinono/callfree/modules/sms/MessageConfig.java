/*
 * Fixed compose limits read through static getters; nothing in the class can change them.
 */
package com.prinono.callfree.modules.sms;

/**
 * Limits of a composed message, as on the platform's messaging app: no limit on recipients
 * (Integer.MAX_VALUE) and at most 2000 characters of text.
 */
public class MessageConfig {

    private static final int MAX_RECIPIENTS = Integer.MAX_VALUE;
    private static final int MAX_TEXT_LENGTH = 2000;

    public static int getMaxRecipients() {
        return MAX_RECIPIENTS;
    }

    public static int getMaxTextLength() {
        return MAX_TEXT_LENGTH;
    }
}
