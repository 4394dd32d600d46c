/*
 * Describes one art package by name, config file, title and preview text; its type is one of three
 * int constants and starts as ART_PACKAGE_TYPE_APP.
 */
package com.prinono.callfree.modules.entity;

public class ArtPackageItem {

    public static final int ART_PACKAGE_TYPE_APP = 0;
    public static final int ART_PACKAGE_TYPE_BUILDIN = 1;
    public static final int ART_PACKAGE_TYPE_BUILDIN_PREVIEW = 2;
    public int mArtPackageType = ART_PACKAGE_TYPE_APP;
    public String mPackageName;
    public String mConfigFile;
    public String mTitle;
    public String mPreviewText;
}
