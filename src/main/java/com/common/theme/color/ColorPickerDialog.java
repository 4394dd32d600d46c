/*
 * Shows a dialog in which a color can be chosen in three ways: by dragging in a ColorPickerView,
 * by typing an ARGB hex value, or by tapping a preset swatch. The dialog keeps these inputs in
 * step. The old panel keeps the starting color, while the new panel follows each change and is
 * what getColor returns. Every input path updates the new panel and forwards the color to the
 * optional listener passed in. The layout is built from the constructor through init and setUp, so
 * the listener and the swatch click handler must be assigned before init runs.
 */
package com.common.theme.color;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prinono.callfree.util.CallUtils;
import com.textfun.text.free.call.R;

public class ColorPickerDialog extends AlertDialog implements
        ColorPickerView.OnColorChangedListener {

    private EditText mColorText;
    private ColorPickerView mColorPicker;

    private ColorPanelView mOldColor;
    private ColorPanelView mNewColor;

    private ColorPickerView.OnColorChangedListener mListener;

    /**
     * Shared by every swatch, so it must exist before setUp attaches it; the three-argument
     * constructor creates it before calling init.
     */
    private OnColorViewClickListener mOnColorViewClickListener;

    public ColorPickerDialog(Context context, int initialColor) {
        this(context, initialColor, null);
        init(initialColor);
    }

    /**
     * Produces eight uppercase hex digits in AARRGGBB order with no leading #; for example,
     * 0xFF336699 becomes "FF336699". The text watcher adds the # back before parsing.
     */
    private String colorToHexString(int color) {
        return String.format("%08X", (0xFFFFFFFF & color));
    }

    private void init(int color) {
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setUp(color);
    }

    private void setUp(int color) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_color_picker, null);
        setView(layout);
        // Each swatch row must hold only ColorPanelView children whose tag is a string
        // Color.parseColor accepts; a non-string or unparsable tag throws here and the dialog is
        // not built.
        LinearLayout colorLayout = (LinearLayout) layout.findViewById(R.id.row2);
        if (colorLayout != null) {
            for (int i = 0; i < colorLayout.getChildCount(); i++) {
                ColorPanelView colorPanelView = (ColorPanelView) colorLayout.getChildAt(i);
                colorPanelView.setColor(Color.parseColor((String) colorPanelView.getTag()));
                colorPanelView.setOnClickListener(mOnColorViewClickListener);
            }
            colorLayout = (LinearLayout) layout.findViewById(R.id.row3);
            for (int i = 0; i < colorLayout.getChildCount(); i++) {
                ColorPanelView colorPanelView = (ColorPanelView) colorLayout.getChildAt(i);
                colorPanelView.setColor(Color.parseColor((String) colorPanelView.getTag()));
                colorPanelView.setOnClickListener(mOnColorViewClickListener);
            }
            colorLayout = (LinearLayout) layout.findViewById(R.id.row4);
            for (int i = 0; i < colorLayout.getChildCount(); i++) {
                ColorPanelView colorPanelView = (ColorPanelView) colorLayout.getChildAt(i);
                colorPanelView.setColor(Color.parseColor((String) colorPanelView.getTag()));
                colorPanelView.setOnClickListener(mOnColorViewClickListener);
            }
        }
        colorLayout = (LinearLayout) layout.findViewById(R.id.row1);
        for (int i = 0; i < colorLayout.getChildCount(); i++) {
            ColorPanelView colorPanelView = (ColorPanelView) colorLayout.getChildAt(i);
            colorPanelView.setColor(Color.parseColor((String) colorPanelView.getTag()));
            colorPanelView.setOnClickListener(mOnColorViewClickListener);
        }
        mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        mOldColor = (ColorPanelView) layout.findViewById(R.id.color_panel_old);
        mNewColor = (ColorPanelView) layout.findViewById(R.id.color_panel_new);

        mOldColor.setColor(color);
        mNewColor.setColor(color);
        // The hex text is filled before the watcher is attached, so this first setText does not
        // reach the picker or the listener.
        mColorText = (EditText) layout.findViewById(R.id.hex);
        mColorText.setText(colorToHexString(color));
        mColorText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Partial input such as "FF33" is neither six nor eight hex digits, so parseColor
                // throws and nothing changes until the text is a full value; six digits parse as
                // an opaque color.
                try {
                    int color = Color.parseColor("#" + s.toString());
                    mColorPicker.setColor(color);
                    mNewColor.setColor(color);
                    if (mListener != null) {
                        mListener.onColorChanged(color);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // ColorPickerPreference.DEFAULT_COLOR_VALUE, a zero-alpha white, means nothing was stored,
        // so the picker starts from a fixed color instead. The panels still show the passed value.
        if (color == ColorPickerPreference.DEFAULT_COLOR_VALUE) {
            mColorPicker.setColor(0xfe64cc6f, true);
        } else {
            mColorPicker.setColor(color, true);
        }

        // Registered only after the initial setColor, so that call cannot reach onColorChanged
        // through this dialog.
        mColorPicker.setOnColorChangedListener(this);
        // Picks the picker height from the screen aspect ratio: up to 1.7778 gives 150dp, above
        // that and below 2.1666 gives 200dp, and 2.1666 or more keeps the layout's height.
        double aspectRatio = CallUtils.getScreenAspectRatio(getContext());
        if (aspectRatio <= 1.7778) {
            CallUtils.setViewHeight(mColorPicker, CallUtils.dpToPx(getContext(), 150.0F));
        } else if (aspectRatio > 1.7778 && aspectRatio < 2.1666) {
            CallUtils.setViewHeight(mColorPicker, CallUtils.dpToPx(getContext(), 200.0F));
        }
    }

    public int getColor() {
        return mNewColor.getColor();
    }

    @Override
    public void onColorChanged(int color) {

        mNewColor.setColor(color);

        // Setting the text also runs the text watcher, which parses the same value and passes it
        // to the picker, the new panel and the listener once more.
        mColorText.setText(colorToHexString(color));

        if (mListener != null) {
            mListener.onColorChanged(color);
        }
    }

    public void setAlphaSliderVisible(boolean visible) {
        mColorPicker.setAlphaSliderVisible(visible);
        // The label is fixed English text, set on every call whether the slider is shown or
        // hidden.
        mColorPicker.setAlphaSliderText("Transparency");
    }

    public ColorPickerDialog(Context context, int initialColor,
                             ColorPickerView.OnColorChangedListener listener) {
        super(context);
        mListener = listener;
        mOnColorViewClickListener = new OnColorViewClickListener();
        init(initialColor);
    }

    /**
     * Uses the clicked view's tag string rather than its panel color. Unlike the hex path, it also
     * rewrites the hex text, which in turn runs the watcher.
     */
    private class OnColorViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int color = Color.parseColor((String) v.getTag());
            mColorPicker.setColor(color);
            mNewColor.setColor(color);
            mColorText.setText(colorToHexString(color));
            if (mListener != null) {
                mListener.onColorChanged(color);
            }
        }
    }
}
