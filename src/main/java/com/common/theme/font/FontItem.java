/*
 * Serializable value holder for one font entry: file path, font name, package, grid type and a
 * selection flag.
 */
package com.common.theme.font;

import java.io.Serializable;

public final class FontItem implements Serializable{
    private static final long serialVersionUID = -7456857417712465791L;
    public int mGridType;
    public boolean mIsSelected = false;
    public String mFilePath = "";
    public String mFontName = "";
    public String mPackageName = "";
}
