/*
 * Holds a dial-pad query that is normalized once, at construction, using the given map to decide
 * which characters survive.
 */
package com.prinono.callfree.modules.dial.helper;

import java.util.Locale;

/**
 * A dial-pad search: the normalized query and the character map it was typed with.
 */
public class SearchFilter {
    private final String query;
    private final DialpadCharMap map;

    public SearchFilter(String query, DialpadCharMap map) {
        // Normalizing uses the parameter map, because this.map is not assigned yet.
        this.query = normalizeQuery(query, map);
        this.map = map;
    }

    /**
     * Drops everything that is not on the dial pad (spaces, dashes, brackets) and lower-cases
     * letters: "(555) 01-A" gives "55501a". A null query gives "".
     */
    public static String normalizeQuery(String query, DialpadCharMap map) {
        if (query == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(query.length());
        for (int i = 0; i < query.length(); i++) {
            char ch = query.charAt(i);
            if (map.isDialpadChar(ch)) {
                sb.append(ch);
            }
        }
        // Locale.US keeps lower-casing the same on devices whose default locale changes letter
        // cases, such as Turkish.
        return sb.toString().toLowerCase(Locale.US);
    }
}
