package com.prinono.callfree.external.views;

/**
 * Marker interface implemented by {@link FontTextView}.
 */
public interface FontStyleable {
}
