/*
 * Base of every theme config node. It holds the context for subclasses and a key read from the
 * first entry of Styleables.MessagePreference, which is null when the XML omits it. Each subclass
 * defines in updateView how it restyles an object.
 */
package com.common.theme.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.prinono.callfree.Styleables;

public abstract class MessagePreference {

    protected Context mContext;

    private String mKey;

    public MessagePreference(Context mContext, AttributeSet attrs) {
        this.mContext = mContext;
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                Styleables.MessagePreference, 0, 0);
        mKey = a.getString(0);
        a.recycle();
    }

    public String getKey() {
        return mKey;
    }

    public abstract boolean updateView(Object obj, String themePkg);
}
