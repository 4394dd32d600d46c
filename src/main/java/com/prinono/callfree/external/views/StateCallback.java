/*
 * Declares a callback with two methods, onPrimary and onSecondary.
 */
package com.prinono.callfree.external.views;

public interface StateCallback {
    void onPrimary();
    void onSecondary();
}
