/*
 * Checks only the last path segment of a contact URI against "encoded"; the rest of the URI is not
 * looked at.
 */
package com.android.contacts.common.util;

import android.net.Uri;

/**
 * Contact URI helpers.
 */
public final class UriUtils {

    /** Last path segment of a lookup URI whose contact is encoded in the URI itself. */
    private static final String LOOKUP_URI_ENCODED = "encoded";

    private UriUtils() {
    }

    /**
     * Whether uri is a lookup URI of a contact encoded in the URI (not one stored in the
     * contacts provider).
     */
    public static boolean isEncodedContactUri(Uri uri) {
        // Null, or a URI without any path segment, gives false.
        if (uri == null) {
            return false;
        }
        String lastPathSegment = uri.getLastPathSegment();
        return lastPathSegment != null && lastPathSegment.equals(LOOKUP_URI_ENCODED);
    }
}
