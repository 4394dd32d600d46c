/*
 * Serializable wrapper around an array of online theme entries.
 */
package com.prinono.callfree.modules.entity;

import java.io.Serializable;

public class OnlineThemeFromServer implements Serializable {
    public OnlineThemeInfo[] themes;
}
