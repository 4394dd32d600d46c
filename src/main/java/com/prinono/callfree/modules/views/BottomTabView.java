/*
 * Builds a bottom-bar tab in code as a vertical stack: a frame holding the icon, with a small oval
 * dot pinned to its top-end corner, and a single-line title under it. When the tab is inflated
 * from XML, the icon and title come from the android:src and android:text attributes; setTabTitle
 * can set the title later. setFocus recolours the title and icon together and copies the flag into
 * the view's selected state. The constructor ends by calling setFocus(false), so every new tab
 * starts in the normal colour.
 */
package com.prinono.callfree.modules.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.textfun.text.free.call.R;

/**
 * One tab of the main screen's bottom bar: an icon (android:src) over a title (android:text),
 * both in the focus colour while the tab is current, with a red dot on the icon for news.
 */
public class BottomTabView extends LinearLayout {

    private final ImageView iconView;
    private final View redPoint;
    private final TextView titleView;
    /**
     * Holds the last value passed to setFocus, which isFocus returns.
     */
    private boolean focused;

    public BottomTabView(Context context) {
        this(context, null);
    }

    public BottomTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // The sizes below are dp values, multiplied by the density to get pixels.
        float density = getResources().getDisplayMetrics().density;

        FrameLayout iconFrame = new FrameLayout(context);
        iconView = new ImageView(context);
        int iconSize = (int) (26 * density);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        redPoint = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(getResources().getColor(R.color.bottom_tab_red_point_color));
        redPoint.setBackground(dot);
        redPoint.setVisibility(GONE);
        int dotSize = (int) (8 * density);
        iconFrame.addView(redPoint, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.END));
        // The frame is one dot wider than the icon so the dot can sit past the icon's edge. At
        // density 3 the icon is 78 px, centred in a 102 px frame so it spans 12 to 90. The 24 px
        // dot spans 78 to 102, so it overlaps the icon's top-right corner by half its width.
        int frameWidth = iconSize + dotSize;
        addView(iconFrame, new LayoutParams(frameWidth, iconSize));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomTabView);
            Drawable icon = a.getDrawable(R.styleable.BottomTabView_android_src);
            if (icon != null) {
                // mutate() gives this tab its own drawable state, so the colour filter set in
                // setFocus does not tint other users of the same icon resource.
                iconView.setImageDrawable(icon.mutate());
            }
            titleView.setText(a.getText(R.styleable.BottomTabView_android_text));
            a.recycle();
        }
        // This call must come after the icon is set, because setFocus only tints a drawable that
        // is already in the ImageView.
        setFocus(false);
    }

    /**
     * Marks the tab as the current one (focus colour) or not.
     */
    public void setFocus(boolean focus) {
        focused = focus;
        int color = getResources().getColor(focus ? R.color.bottom_tab_focus_color : R.color.bottom_tab_normal_color);
        titleView.setTextColor(color);
        Drawable icon = iconView.getDrawable();
        if (icon != null) {
            // SRC_IN paints the icon's opaque pixels in the flat colour, so only the icon's shape
            // is kept.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // State-list backgrounds and drawables can react to the current tab through the selected
        // state.
        setSelected(focus);
    }

    public boolean isFocus() {
        return focused;
    }

    public void setRedPointVisible(boolean visible) {
        redPoint.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTabTitle(CharSequence title) {
        titleView.setText(title);
    }
}
