/*
 * Shows a tab title whose inner text view switches between a selected and an unselected text
 * color. Both colors come from styled attributes or, when a flag attribute is set, from app color
 * resources.
 */
package com.prinono.callfree.modules.views.slidetab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinono.callfree.Styleables;
import com.textfun.text.free.call.R;

public class SlidingTitle extends LinearLayout{

    TextView titleText;
    int unselectedColor = Color.WHITE;
    int selectedColor = Color.WHITE;


    public SlidingTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs, defStyleAttr);
    }


    public SlidingTitle(Context context, AttributeSet attrs){
        super(context, attrs);

        readAttributes(attrs, 0);
    }


    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // Index 0 is read as the unselected color, 1 as the selected color and 2 as the flag that
        // forces resource colors. Any missing color defaults to white.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.SlidingTitle, defStyleAttr, 0);

        selectedColor = a.getColor(1, Color.WHITE);
        unselectedColor = a.getColor(0, Color.WHITE);

        boolean defaultColors = a.getBoolean(2, false);

        a.recycle();

        // When the flag is true, the resource colors override whatever colors the attributes
        // supplied.
        if(defaultColors){
            unselectedColor = getResources().getColor(R.color.tab_normal_color);
            selectedColor = getResources().getColor(R.color.primary_color);
        }
    }

    private void updateTextColor(boolean selected){
        if(titleText != null){
            if(selected){
                titleText.setTextColor(selectedColor);
            } else {
                titleText.setTextColor(unselectedColor);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // The title is located only after inflation; until then titleText is null and color
        // updates are ignored.
        titleText = (TextView)findViewById(android.R.id.text1);

        super.onFinishInflate();
    }

    @Override
    public void setSelected(boolean selected) {

        // The text color is applied before the framework records the selection state.
        updateTextColor(selected);

        super.setSelected(selected);
    }
}
