/*
 * Loads Typefaces once and keeps them in a static Hashtable, keyed by package name joined to font
 * name. With no package, the font is read from a file path; otherwise it comes from that package's
 * assets.
 */
package com.common.theme.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(Context cxt , String packageName, String fontname) {
        // A null packageName is joined as the text "null", so a file font from "a.ttf" is keyed
        // "nulla.ttf".
        String keyString = packageName + fontname;
        Typeface tf = fontCache.get(keyString);
        if (tf == null) {
            try {
                if (packageName == null || packageName.equalsIgnoreCase("")) {
                    tf = Typeface.createFromFile(fontname);
                } else {
                    Context fontContext = cxt.createPackageContext(packageName,
                            Context.CONTEXT_IGNORE_SECURITY);
                    AssetManager fontAsset = fontContext.getAssets();
                    tf = Typeface.createFromAsset(fontAsset, fontname);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            fontCache.put(keyString, tf);
        }
        return tf;
    }
}
