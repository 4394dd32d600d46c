/*
 * An AlertDialog that shows a NumberPicker inflated from a layout. The picker is limited to a
 * min..max range and starts at a default value. Pressing the positive button hands the chosen
 * value to a listener. The negative button has no listener, so it only closes the dialog. The
 * picker value is saved and restored under the key "number", so it survives dialog recreation.
 */
package com.prinono.callfree.external.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.textfun.text.free.call.R;

@SuppressWarnings("deprecation")
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final NumberPicker picker;
    private final ValueSelectListener listener;

    public NumberPickerDialog(
            Context context,
            ValueSelectListener callback,
            int defaultValue,
            int min,
            int max,
            int title) {
        // Uses the Holo light dialog theme by default.
        this(context, THEME_HOLO_LIGHT, callback, defaultValue, min, max, title);
    }

    public NumberPickerDialog(Context context,
                              int theme,
                              ValueSelectListener callback,
                              int defaultValue,
                              int min,
                              int max,
                              int title) {
        super(context, theme);
        listener = callback;

        setTitle(title);
        setButton(BUTTON_POSITIVE, context.getText(R.string.set), this);
        // The cast selects the OnClickListener overload of setButton.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.no), (OnClickListener) null);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);
        picker = view.findViewById(R.id.number_picker);

        // Range is set before the value because NumberPicker fits setValue into the range current
        // at the time.
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(defaultValue);

        // Long-press stepping runs every 100 ms. Without wrapping, the wheel stops at max instead
        // of going back to min.
        picker.setOnLongPressUpdateInterval(100);
        picker.setWrapSelectorWheel(false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button routes here. clearFocus commits any number typed into the
        // picker's text field before getValue reads it.
        if (listener != null) {
            picker.clearFocus();
            listener.onValueSelected(picker.getValue());
            dialog.dismiss();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt gives 0 if the key is absent.
        int value = savedInstanceState.getInt("number");
        picker.setValue(value);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("number", picker.getValue());
        return state;
    }


    public interface ValueSelectListener {
        void onValueSelected(int newValue);
    }

}
