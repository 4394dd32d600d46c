/*
 * Builds an empty-list placeholder entirely in code: a vertical, centred LinearLayout holding a
 * picture, a description and a clickable action label. Each child stays hidden until a non-zero
 * resource id is set for it. Clicks on the action label go to the view itself, which passes them
 * on to the registered listener if there is one.
 */
package com.prinono.callfree.external.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * What a list shows when it has no rows: a picture, a line of text and an optional action
 * button (shown once it has a label).
 */
public class EmptyContentView extends LinearLayout implements View.OnClickListener {

    public interface OnActionClickedListener {
        void onActionClicked();
    }

    private final ImageView imageView;
    private final TextView descriptionView;
    private final TextView actionView;
    private OnActionClickedListener listener;

    public EmptyContentView(Context context) {
        this(context, null);
    }

    public EmptyContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Children are added in display order: the picture on top, then the text, then the action. All
     * of them start GONE, so a fresh view shows nothing but its padding.
     */
    public EmptyContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = dp(16);
        setPadding(pad, pad, pad, pad);

        imageView = new ImageView(context);
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // ARGB values with full alpha: a mid grey for the description and a blue for the action
        // label.
        descriptionView.setTextColor(0xFF757575);
        descriptionView.setVisibility(GONE);
        LayoutParams descParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descParams.topMargin = dp(12);
        addView(descriptionView, descParams);

        actionView = new TextView(context);
        actionView.setGravity(Gravity.CENTER);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        actionView.setAllCaps(true);
        actionView.setPadding(dp(16), dp(8), dp(16), dp(8));
        actionView.setTextColor(0xFF1E88E5);
        actionView.setVisibility(GONE);
        // The view itself is the action label's click listener, so onClick only ever fires for
        // this label.
        actionView.setOnClickListener(this);
        LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(16);
        addView(actionView, actionParams);
    }

    /**
     * Converts dp to whole pixels, rounding to nearest. At density 2.625, 16 dp gives 42.0 + 0.5 =
     * 42.5, cast to 42, and 12 dp gives 31.5 + 0.5 = 32.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 0 hides the picture. */
    public void setImage(int drawableRes) {
        if (drawableRes == 0) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(GONE);
        } else {
            imageView.setImageResource(drawableRes);
            imageView.setVisibility(VISIBLE);
        }
    }

    /** 0 hides the text. */
    public void setDescription(int stringRes) {
        if (stringRes == 0) {
            descriptionView.setText(null);
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setText(stringRes);
            descriptionView.setVisibility(VISIBLE);
        }
    }

    /** 0 hides the action button. */
    public void setActionLabel(int stringRes) {
        if (stringRes == 0) {
            actionView.setText(null);
            actionView.setVisibility(GONE);
        } else {
            actionView.setText(stringRes);
            actionView.setVisibility(VISIBLE);
        }
    }

    /**
     * Hands callers the action label itself, for example to change its colour or text beyond what
     * setActionLabel does.
     */
    public TextView getmActionView() {
        return actionView;
    }

    /**
     * A later call replaces the listener, and null makes clicks on the action do nothing.
     */
    public void setActionClickedListener(OnActionClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onActionClicked();
        }
    }
}
