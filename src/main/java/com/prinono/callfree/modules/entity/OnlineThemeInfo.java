/*
 * Serializable description of one online theme: title, package name, URL and icon string.
 */
package com.prinono.callfree.modules.entity;

import java.io.Serializable;

public class OnlineThemeInfo implements Serializable {
    public String title;
    public String package_name;
    public String url;
    public String icon;
}
