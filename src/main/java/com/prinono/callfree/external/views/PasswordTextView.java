/*
 * A text view that keeps the string last passed to setTextContent, shows it, and returns it from
 * getTextContent.
 */
package com.prinono.callfree.external.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class PasswordTextView extends AppCompatTextView{

    private String textContent = "";

    public PasswordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
        // Null or empty input shows empty text, but the field keeps the value as given, so
        // getTextContent can return null.
        if(!TextUtils.isEmpty(textContent)) {
            setText(textContent);
        } else {
            setText("");
        }
    }

}
