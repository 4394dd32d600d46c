package com.prinono.callfree.modules.msg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

/**
 * The sender's avatar beside a message bubble; a tap opens the sender's quick contact card
 * (assignContactUri / assignContactFromPhone).
 */
public class QuickContactDivot extends QuickContactBadge {

    public QuickContactDivot(Context context) {
        super(context);
    }

    public QuickContactDivot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickContactDivot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
