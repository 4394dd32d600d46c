/*
 * Shows a color swatch beside a preference row. Each time the row is bound, the swatch is filled
 * from the int stored under the preference key, or from DEFAULT_COLOR_VALUE when nothing is
 * stored.
 */
package com.common.theme.color;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.textfun.text.free.call.R;

public class ColorPickerPreference extends Preference {

    public static final int DEFAULT_COLOR_VALUE = 0xffffff;

    private ColorPanelView mColorPanelView;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.color_preview_widget);
    }

    /**
     * Both getColor and setColor act on the swatch created in onBindView, so they need a bound
     * view first. setColor changes only what is shown, not the stored value.
     */
    public int getColor() {
        return mColorPanelView.getColor();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mColorPanelView = (ColorPanelView) view.findViewById(R.id.color_panel_preview);
        int color = getSharedPreferences().getInt(getKey(), DEFAULT_COLOR_VALUE);
        mColorPanelView.setColor(color);
    }

    public void setColor(int color) {
        mColorPanelView.setColor(color);
    }
}
