/*
 * Builds the app's dialog from the settings a Builder has collected. The constructor inflates
 * R.layout.custom_dialog once, fills the title, the body and the three buttons, and hands the
 * whole root to AlertDialog.setView. The builder is kept afterwards: each button click reads its
 * listener and autoDismiss at that moment, and onStart reads its width. Builder calls made after
 * build() therefore still change click handling and width, but no longer change text, views or
 * colours.
 */
package com.prinono.callfree.external.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.textfun.text.free.call.R;

/**
 * The app's dialog: a title, a body (a message, a given view or an inflated layout) and up to
 * three text buttons. Built with {@link Builder}, either in the material style
 * (title/content/customView/positiveText/callback) or the setter style
 * (setTitle/setView/setPositiveButton/setButtonListener). Every colour passed to the builder is a
 * colour resource id, except {@link Builder#backgroundColor(int)} which takes a colour value.
 *
 * A listener given through {@link Builder#callback} closes the dialog after each button (the
 * material style); one given through {@link Builder#setButtonListener} or
 * {@link Builder#setCallback} leaves closing to the listener, so it can keep the dialog open,
 * e.g. on empty input. With no listener a button just closes the dialog.
 */
public class CustomDialog extends AlertDialog {

    /**
     * The callbacks receive the dialog itself, so a listener can read its views and dismiss it.
     */
    public interface ButtonListener {
        void onPositive(CustomDialog dialog);

        void onNegative(CustomDialog dialog);
    }

    /**
     * A listener that also hears the neutral button.
     */
    public interface ThemedDialogCallback extends ButtonListener {
        void onNeutral(CustomDialog dialog);
    }

    /**
     * A listener for confirm-only dialogs: the negative button does nothing of its own.
     */
    public static abstract class ConfirmDialogSimpleListener implements ButtonListener {
        /**
         * A no-op, so a negative click runs nothing here and the dialog closes only if the dismiss
         * rule in onButtonClicked applies.
         */
        @Override
        public void onNegative(CustomDialog dialog) {
        }
    }

    private final Builder builder;
    private final View rootView;
    private final TextView titleView;
    private final TextView messageView;
    /**
     * Either the custom view or the message TextView, chosen once in the constructor; all three
     * body getters return it.
     */
    private final View bodyView;
    private final TextView positiveButton;
    private final TextView negativeButton;
    private final TextView neutralButton;

    protected CustomDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        // Inflated with no parent, so the layout_ attributes on the layout's root element are
        // ignored.
        rootView = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
        titleView = (TextView) rootView.findViewById(R.id.custom_dialog_title);
        LinearLayout body = (LinearLayout) rootView.findViewById(R.id.custom_dialog_body);
        positiveButton = (TextView) rootView.findViewById(R.id.custom_dialog_positive);
        negativeButton = (TextView) rootView.findViewById(R.id.custom_dialog_negative);
        neutralButton = (TextView) rootView.findViewById(R.id.custom_dialog_neutral);

        // The check is for null, not zero, so backgroundColor(0) still paints a fully transparent
        // background.
        if (builder.backgroundColor != null) {
            rootView.setBackgroundColor(builder.backgroundColor);
        }

        // A null title hides the title row, and the title colour and gravity are then never
        // applied.
        if (builder.title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(builder.title);
            if (builder.titleColorRes != 0) {
                titleView.setTextColor(context.getResources().getColor(builder.titleColorRes));
            }
            if (builder.titleGravity != null) {
                titleView.setGravity(builder.titleGravity.getGravityInt());
            }
        }

        View custom = builder.customView;
        // A view given directly wins over a layout id. The layout is inflated against body only to
        // get its layout params and is not attached yet.
        if (custom == null && builder.layoutRes != 0) {
            custom = LayoutInflater.from(context).inflate(builder.layoutRes, body, false);
        }
        // With both content text and a custom body, the message is added first and so sits above
        // the custom view. With neither, an empty TextView becomes the body.
        if (custom == null || builder.content != null) {
            // The message view shows the content text; a dialog with no body view gets one too,
            // so getContentView always has something to return.
            messageView = new TextView(context);
            messageView.setText(builder.content);
            messageView.setTextSize(16);
            body.addView(messageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            messageView = null;
        }
        if (custom != null) {
            // A view still attached to another parent is detached first, because adding a child
            // that already has a parent throws IllegalStateException.
            if (custom.getParent() instanceof ViewGroup) {
                ((ViewGroup) custom.getParent()).removeView(custom);
            }
            // Only width and height are carried over into the new LinearLayout params, so margins
            // and weight set on the view are dropped.
            ViewGroup.LayoutParams lp = custom.getLayoutParams();
            body.addView(custom, new LinearLayout.LayoutParams(
                    lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT,
                    lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
            bodyView = custom;
        } else {
            bodyView = messageView;
        }
        // When the body is the message view, both branches colour the same view. An EditText body,
        // being a TextView, also takes the colour.
        if (builder.contentColorRes != 0) {
            int color = context.getResources().getColor(builder.contentColorRes);
            if (messageView != null) {
                messageView.setTextColor(color);
            }
            if (bodyView instanceof TextView) {
                ((TextView) bodyView).setTextColor(color);
            }
        }
        // Only a body that is itself an EditText gets the tint; a field nested inside a custom
        // layout is left as inflated. setBackgroundTintList needs API 21.
        if (builder.widgetColorRes != 0 && bodyView instanceof EditText) {
            bodyView.setBackgroundTintList(ColorStateList.valueOf(
                    context.getResources().getColor(builder.widgetColorRes)));
        }

        setupButton(positiveButton, builder.positiveText, builder.positiveColorRes, Which.POSITIVE);
        setupButton(negativeButton, builder.negativeText, builder.negativeColorRes, Which.NEGATIVE);
        setupButton(neutralButton, builder.neutralText, builder.neutralColorRes, Which.NEUTRAL);
        // With no button text at all, the whole button bar is hidden, so the body ends the dialog.
        if (builder.positiveText == null && builder.negativeText == null && builder.neutralText == null) {
            rootView.findViewById(R.id.custom_dialog_buttons).setVisibility(View.GONE);
        }

        // This only governs cancelling by back press or an outside touch; button clicks still
        // close the dialog through onButtonClicked.
        setCancelable(builder.cancelable);
        // Set as the AlertDialog's view so an EditText in the body can still bring up the keyboard.
        setView(rootView, 0, 0, 0, 0);
    }

    private enum Which { POSITIVE, NEGATIVE, NEUTRAL }

    /**
     * Null text hides the button and leaves it without a click handler. Colour 0 keeps the colour
     * from the layout.
     */
    private void setupButton(TextView button, CharSequence text, int colorRes, final Which which) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        if (colorRes != 0) {
            button.setTextColor(getContext().getResources().getColor(colorRes));
        }
        // The anonymous listener captures which, so one handler method serves all three buttons.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(which);
            }
        });
    }

    /**
     * Example: with callback(l), a positive click calls l.onPositive and then dismisses, because
     * autoDismiss is true. With setButtonListener(l), it only calls l.onPositive, and the dialog
     * stays open until l dismisses it. With no listener, it just dismisses.
     */
    private void onButtonClicked(Which which) {
        ButtonListener listener = builder.listener;
        if (listener != null) {
            switch (which) {
                case POSITIVE:
                    listener.onPositive(this);
                    break;
                case NEGATIVE:
                    listener.onNegative(this);
                    break;
                case NEUTRAL:
                    // The neutral button reaches only a ThemedDialogCallback and any other
                    // listener hears nothing; under setButtonListener the dialog then stays open.
                    if (listener instanceof ThemedDialogCallback) {
                        ((ThemedDialogCallback) listener).onNeutral(this);
                    }
                    break;
            }
        }
        if (listener == null || builder.autoDismiss) {
            dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied here, once the window is set up, rather than in the constructor. Null keeps the
        // default window width, and the height always wraps the content.
        if (builder.width != null && getWindow() != null) {
            getWindow().setLayout(builder.width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The body: the custom view or inflated layout if one was given, else the message TextView.
     */
    public View getContentView() {
        return bodyView;
    }

    /**
     * Same view as getContentView, so with a custom body this returns the custom view.
     */
    public View getCustomView() {
        return bodyView;
    }

    /**
     * Same view as getContentView, so with a custom body this is that view and not the message
     * TextView.
     */
    public View getMessageView() {
        return bodyView;
    }

    /**
     * Returned even when the title is hidden because it is null.
     */
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Many methods here are aliases that write the same field, so for each field the last call
     * wins, whichever style it came from.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private int titleColorRes;
        private DialogGravity titleGravity;
        private CharSequence content;
        private int contentColorRes;
        private View customView;
        private int layoutRes;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private int positiveColorRes;
        private int negativeColorRes;
        private int neutralColorRes;
        private int widgetColorRes;
        private Integer backgroundColor;
        private Integer width;
        private boolean cancelable = true;
        private ButtonListener listener;
        /**
         * Set only by callback (true) and by setButtonListener or setCallback (false); the later
         * of those calls decides.
         */
        private boolean autoDismiss;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * getText keeps any styling in the string resource, unlike getString.
         */
        private CharSequence text(int resId) {
            return context.getText(resId);
        }

        // Material style

        public Builder title(int titleRes) {
            return title(text(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int colorRes) {
            this.titleColorRes = colorRes;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            return titleColor(colorRes);
        }

        public Builder content(int contentRes) {
            return content(text(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColorRes(int colorRes) {
            this.contentColorRes = colorRes;
            return this;
        }

        public Builder customView(View view) {
            this.customView = view;
            return this;
        }

        /**
         * Stored apart from customView(View). If both are given, the View is used and this layout
         * is never inflated.
         */
        public Builder customView(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(text(textRes));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(text(textRes));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder neutralText(int textRes) {
            return neutralText(text(textRes));
        }

        public Builder neutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public Builder positiveColor(int colorRes) {
            this.positiveColorRes = colorRes;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            return positiveColor(colorRes);
        }

        public Builder negativeColor(int colorRes) {
            this.negativeColorRes = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            return negativeColor(colorRes);
        }

        public Builder neutralColorRes(int colorRes) {
            this.neutralColorRes = colorRes;
            return this;
        }

        /**
         * Tint of the widgets in the body (an EditText's underline).
         */
        public Builder widgetColorRes(int colorRes) {
            this.widgetColorRes = colorRes;
            return this;
        }

        /**
         * Writes the same field as widgetColorRes, not the content or button colours.
         */
        public Builder colorRes(int colorRes) {
            return widgetColorRes(colorRes);
        }

        /**
         * A colour value, not a resource id.
         */
        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        /**
         * Replaces any listener set by setButtonListener or setCallback and turns auto-dismiss on.
         */
        public Builder callback(ButtonListener listener) {
            this.listener = listener;
            this.autoDismiss = true;
            return this;
        }

        // Setter style

        public Builder setTitle(int titleRes) {
            return title(titleRes);
        }

        public Builder setTitle(CharSequence title) {
            return title(title);
        }

        public Builder setTitleColor(int colorRes) {
            return titleColor(colorRes);
        }

        public Builder setTitleGravity(DialogGravity gravity) {
            this.titleGravity = gravity;
            return this;
        }

        public Builder setView(View view) {
            return customView(view);
        }

        public Builder setContentView(View view) {
            return customView(view);
        }

        public Builder setCustomView(View view) {
            return customView(view);
        }

        public Builder setLayout(int layoutRes) {
            return customView(layoutRes);
        }

        public Builder setContentLayout(int layoutRes) {
            return customView(layoutRes);
        }

        public Builder setCustomLayout(int layoutRes) {
            return customView(layoutRes);
        }

        public Builder setTextColor(int colorRes) {
            return contentColorRes(colorRes);
        }

        public Builder setContentColor(int colorRes) {
            return contentColorRes(colorRes);
        }

        public Builder setPositiveButton(int textRes) {
            return positiveText(textRes);
        }

        /**
         * Null leaves the dialog without a positive button.
         */
        public Builder setPositiveButton(CharSequence text) {
            return positiveText(text);
        }

        public Builder setPositiveText(int textRes) {
            return positiveText(textRes);
        }

        public Builder setPositiveText(CharSequence text) {
            return positiveText(text);
        }

        public Builder setPositiveButtonText(int textRes) {
            return positiveText(textRes);
        }

        public Builder setNegativeButton(int textRes) {
            return negativeText(textRes);
        }

        public Builder setNegativeButton(CharSequence text) {
            return negativeText(text);
        }

        public Builder setNegativeText(int textRes) {
            return negativeText(textRes);
        }

        public Builder setNegativeText(CharSequence text) {
            return negativeText(text);
        }

        public Builder setPositiveColor(int colorRes) {
            return positiveColor(colorRes);
        }

        public Builder setPositiveButtonColor(int colorRes) {
            return positiveColor(colorRes);
        }

        public Builder setPositiveTextColor(int colorRes) {
            return positiveColor(colorRes);
        }

        public Builder setNegativeColor(int colorRes) {
            return negativeColor(colorRes);
        }

        public Builder setNegativeButtonColor(int colorRes) {
            return negativeColor(colorRes);
        }

        public Builder setNegativeTextColor(int colorRes) {
            return negativeColor(colorRes);
        }

        /**
         * Window width in pixels or a WindowManager.LayoutParams constant (-1 = match parent).
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Replaces any listener set by callback and turns auto-dismiss off. Passing null brings
         * back closing on every click.
         */
        public Builder setButtonListener(ButtonListener listener) {
            this.listener = listener;
            this.autoDismiss = false;
            return this;
        }

        public Builder setCallback(ButtonListener listener) {
            return setButtonListener(listener);
        }

        /**
         * Each call makes a new dialog that shares this builder, so a later change to the listener
         * reaches every dialog built from it.
         */
        public CustomDialog build() {
            return new CustomDialog(this);
        }

        public CustomDialog create() {
            return build();
        }
    }
}
