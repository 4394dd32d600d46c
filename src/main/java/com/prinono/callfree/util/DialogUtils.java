/*
 * Builds the app's notices, prompts and pickers. The CustomDialog-based methods fill a
 * CustomDialog.Builder with a title, buttons and a ButtonListener, then build it. Where a bare
 * TextView was passed to setView, they cast getContentView() back to TextView to set the message.
 * Some methods show the dialog before returning and others return it unshown, so callers must know
 * which kind they get. Where a button closes a dialog, its listener calls dismiss() itself.
 * Outside state is read and written through CommonUser, CallUtils (the stored call type),
 * SettingsStore and AnalyticsTracker; the class keeps none of its own, and createCenteredDialog is
 * the shared sizing helper.
 */
package com.prinono.callfree.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.AnalyticsTracker;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.external.widget.dialog.DialogGravity;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.modules.main.SplashActivity;
import com.prinono.callfree.modules.number.NumberActivity;
import com.textfun.text.free.call.R;

/**
 * Holds only static methods and two callback interfaces and has no fields, so each dialog's state
 * lives in its own listeners and captured locals.
 */
public class DialogUtils {

    /**
     * Passes a null listener, so the default purchase behaviour of
     * showLowBalanceDialogWithListener applies.
     */
    public static CustomDialog showLowBalanceDialog(final Activity activity, final int type) {
        return showLowBalanceDialogWithListener(activity, type, null);
    }

    /**
     * Builds a low-balance notice with a single positive button and returns it without calling
     * show(). A non-null buttonListener fully replaces the default one, so it must dismiss the
     * dialog itself. The default opens IapActivity on the positive button and dismisses on either
     * button.
     */
    public static CustomDialog showLowBalanceDialogWithListener(final Activity activity, final int type,
                                                                final CustomDialog.ButtonListener buttonListener) {
        CustomDialog.ButtonListener listener = (buttonListener == null) ? new CustomDialog.ButtonListener() {
            public void onPositive(CustomDialog dialog) {
                // purchases credit
                Intent i = new Intent(activity, IapActivity.class);
                activity.startActivity(i);
                dialog.dismiss();
            }

            public void onNegative(CustomDialog dialog) {
                dialog.dismiss();
            }
        } : buttonListener;

        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.send_msg_low_title);
        dialogBuilder.setView(new TextView(activity));
        dialogBuilder.setPositiveButton(R.string.finish_low_btn_content);
        dialogBuilder.setTitleColor(R.color.black_87_alpha);
        dialogBuilder.setButtonListener(listener);

        CustomDialog dialog = dialogBuilder.build();
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // The builder was given a plain TextView through setView, which is why the content view
        // can be cast back to TextView here.
        TextView tv = (TextView) dialog.getContentView();
        String content;
        // Type 1 selects the call-minutes message; any other value, including 0 or a negative,
        // falls back to the messaging message.
        if (type == 1) {
            content = activity.getString(R.string.make_call_low_minute);
        } else {
            content = activity.getString(R.string.send_msg_low_text);
        }
        String str = content;
        // The raw text is set first so the message still appears when no highlight can be applied
        // below; in that case any '@' stays visible.
        tv.setText(content);

        // The '@' marks the start of a word to highlight. Every marker is removed, not just the
        // first. With a single marker, index, taken before removal, then points at the first
        // character of that word in str.
        int index = str.indexOf("@");
        str = str.replace("@", "");
        if (-1 != index) {
            // Finds the first space after the marked word, relative to index, and shifts it to an
            // absolute offset. Example: "Only @Premium users" gives index 5 and str "Only Premium
            // users", with a relative space at 7, so endIndex is 12 and "Premium" is coloured. A
            // marked word with no later space leaves the plain text in place.
            int endIndex = str.substring(index, str.length()).indexOf(" ");
            if (-1 != endIndex) {
                SpannableString ss = new SpannableString(str);
                endIndex += index;
                if (endIndex < ss.length()) {
                    ss.setSpan(new ForegroundColorSpan(
                                    activity.getResources().getColor(R.color.primary_color)),
                            index, endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Replaces the raw text with the spanned version, which also drops the '@'.
                    tv.setText(ss);
                }
            }
        }
        return dialog;
    }

    /**
     * Builds a "try again" reminder with one positive button and returns it unshown. Both button
     * paths forward to btnListener when it is present and then always dismiss, so the caller's
     * listener does not need to dismiss.
     */
    public static CustomDialog showTroublesDialog(final Activity activity,
                                                  final CustomDialog.ButtonListener btnListener,
                                                  DialogInterface.OnCancelListener cancelListener) {
        CustomDialog.ButtonListener listener = new CustomDialog.ButtonListener() {
            public void onNegative(CustomDialog dialog) {
                if (btnListener != null) {
                    btnListener.onNegative(dialog);
                }
                dialog.dismiss();
            }
            public void onPositive(CustomDialog dialog) {
                if (btnListener != null) {
                    btnListener.onPositive(dialog);
                }
                dialog.dismiss();
            }
        };

        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.reminder);
        dialogBuilder.setTitleGravity(DialogGravity.CENTER);
        dialogBuilder.setView(new TextView(activity));
        dialogBuilder.setPositiveButton(R.string.try_again);
        dialogBuilder.setTitleColor(R.color.black_87_alpha);
        dialogBuilder.setButtonListener(listener);

        CustomDialog showDialog = dialogBuilder.build();

        showDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        TextView tv = (TextView) showDialog.getContentView();
        tv.setText(R.string.troubles_show_message);
        // Outside touches are ignored while back still cancels; only that cancel path reaches
        // cancelListener.
        showDialog.setCanceledOnTouchOutside(false);
        showDialog.setCancelable(true);
        // The wrapper tolerates a null cancelListener, so a caller that does not care about
        // back-press cancels can pass null.
        showDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });

        return showDialog;
    }

    /**
     * Same shape as showTroublesDialog, but with an OK button and the subscription-expired text.
     * It is returned unshown and keeps the same forward-then-dismiss buttons and null-tolerant
     * cancel forwarding.
     */
    public static CustomDialog showSubExpiresDialog(final Activity activity,
                                                    final CustomDialog.ButtonListener btnListener,
                                                    DialogInterface.OnCancelListener cancelListener) {
        CustomDialog.ButtonListener listener = new CustomDialog.ButtonListener() {
            public void onNegative(CustomDialog dialog) {
                if (btnListener != null) {
                    btnListener.onNegative(dialog);
                }
                dialog.dismiss();
            }
            public void onPositive(CustomDialog dialog) {
                if (btnListener != null) {
                    btnListener.onPositive(dialog);
                }
                dialog.dismiss();
            }
        };

        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.reminder);
        dialogBuilder.setTitleGravity(DialogGravity.CENTER);
        dialogBuilder.setView(new TextView(activity));
        dialogBuilder.setPositiveButton(R.string.ok);
        dialogBuilder.setTitleColor(R.color.black_87_alpha);
        dialogBuilder.setButtonListener(listener);

        CustomDialog showDialog = dialogBuilder.build();

        showDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        TextView tv = (TextView) showDialog.getContentView();
        tv.setText(R.string.sub_expires);
        showDialog.setCanceledOnTouchOutside(false);
        showDialog.setCancelable(true);

        showDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });

        return showDialog;
    }

    /**
     * Builds a full-screen loading dialog with an animated image but does not show it, so the
     * caller has to show it and later dismiss it.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.text_fun_login_loading_view, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.text_fun_login_loading_layout);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.text_fun_login_loading_image);
        // A null or empty msg keeps whatever text the layout defines for the tip view.
        if (!TextUtils.isEmpty(msg)) {
            TextView tipTextView = (TextView) v.findViewById(R.id.text_fun_login_loading_text);
            tipTextView.setText(msg);
        }

        // Load animation
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context,
                R.anim.text_fun_login_loading_animation);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);

        // Create dialog with custom layout and return
        Dialog loadingDialog = new Dialog(context, R.style.text_fun_loading_dialog);
        // Because it is not cancelable, neither back nor outside touches close it; it stays up
        // until dismiss() is called on the returned dialog.
        loadingDialog.setCancelable(false);
        // The inner RelativeLayout found by id becomes the content view, sized to fill the dialog
        // window.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        return loadingDialog;
    }

    /**
     * Builds an OK-only tips dialog around message and returns it unshown; both buttons just
     * dismiss.
     */
    public static CustomDialog showTipsDialog(final Activity activity, String message) {
        final CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(activity);
        dialogBuilder.setTitle(activity.getString(R.string.title_activity_tips));
        dialogBuilder.setView(new TextView(activity));
        dialogBuilder.setPositiveButton(R.string.ok);
        dialogBuilder.setPositiveColor(R.color.text_fun_buy_number_tips_positive_color);
        dialogBuilder.setTitleColor(R.color.text_fun_buy_number_tips_title_color);
        dialogBuilder.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onPositive(CustomDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(CustomDialog dialog) {
                dialog.dismiss();
            }
        });

        final CustomDialog tipsDialog = dialogBuilder.build();
        TextView tv = (TextView) tipsDialog.getContentView();
        tv.setText(message);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the pixel value that
        // getDimensionPixelSize returns; passing it as sp would scale it a second time.
        tv.setTextSize(0, activity.getResources().getDimensionPixelSize(
                R.dimen.text_fun_text_fun_buy_number_tips_message_size));
        tv.setTextColor(activity.getResources().getColor(R.color.text_fun_buy_number_tips_title_color));

        tipsDialog.setCanceledOnTouchOutside(false);
        // Back is consumed: the dialog dismisses itself if it is showing and returns true, so the
        // key goes no further. Every other key returns false and keeps its normal handling.
        tipsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (tipsDialog.isShowing()) {
                        tipsDialog.dismiss();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        return tipsDialog;
    }

    /**
     * Creates a SpannableString with two underlined, colored clickable spans for the privacy and
     * terms urls.
     */
    private static SpannableString buildAgreementText(final Activity activity) {
        String text = activity.getResources().getString(R.string.user_information);
        SpannableString agreementSpannableText = new SpannableString(text);
        int startSpanIndex = text.indexOf(activity.getResources().getString(R.string.about_privacy_link_text));
        // If the link phrase is missing from the text, the start falls back to 0 while the length
        // still comes from the phrase. The first characters of the text are then linked instead.
        startSpanIndex = startSpanIndex == -1 ? 0 : startSpanIndex;
        int endSpanIndex = startSpanIndex
                + activity.getResources().getString(R.string.about_privacy_link_text).length();

        // Underline, click handler and colour share one range so the phrase looks and acts like a
        // link. The click fires only when the TextView uses LinkMovementMethod, as
        // showUserInfoDialog sets.
        agreementSpannableText.setSpan(new UnderlineSpan(), startSpanIndex, endSpanIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementSpannableText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                StoreLauncher.openUrl(activity, "https://app.example/policy/privacy_policy.html");
            }
        }, startSpanIndex, endSpanIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementSpannableText.setSpan(new ForegroundColorSpan(activity.getResources().getColor(
                R.color.primary_color)), startSpanIndex, endSpanIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The second phrase is located on its own with the same fallback to 0. If both phrases are
        // missing, both sets of spans overlap at the start of the text.
        startSpanIndex = text.indexOf(activity.getResources().getString(R.string.terms_of_service));
        startSpanIndex = startSpanIndex == -1 ? 0 : startSpanIndex;
        endSpanIndex = startSpanIndex + activity.getResources().getString(R.string.terms_of_service).length();

        agreementSpannableText.setSpan(new UnderlineSpan(), startSpanIndex, endSpanIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementSpannableText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                StoreLauncher.openUrl(activity, "https://app.example/useragreement/useragreement.html");
            }
        }, startSpanIndex, endSpanIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementSpannableText.setSpan(new ForegroundColorSpan(activity.getResources().getColor(
                R.color.primary_color)), startSpanIndex, endSpanIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return agreementSpannableText;
    }

    /**
     * Convenience form with no callback after the positive button.
     */
    public static void showCallerIdDialog(final Activity activity) {
        showCallerIdDialogWithCallback(activity, null);
    }

    /**
     * Shows a caller-ID picker and stores the choice through CallUtils.setCallType as "verify",
     * "buy" or "anonymous". Any radio state other than the two number buttons counts as anonymous.
     * It returns silently for a null or finishing activity.
     */
    public static void showCallerIdDialogWithCallback(final Activity activity,
                                                      final Runnable callBack) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The numbers and the current call type are read once here. The listeners below use these
        // captured values, so changes made while the dialog is open are not seen.
        final CommonUser userProvider = CommonUser.getCurrentUser();
        final String oldType = CallUtils.getCallType(activity);
        final String verifyNum = userProvider.getTFVerifyNum();
        final String buyCredit = userProvider.getTFPhoneNum();
        final String buyFreeNum = userProvider.getFreeNumber();

        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.caller_id_display);
        dialogBuilder.setLayout(R.layout.setting_calling_num);
        dialogBuilder.setPositiveButton(R.string.ok);
        dialogBuilder.setPositiveColor(R.color.edit_dialog_positive_color);
        dialogBuilder.setNegativeButton(R.string.cancel);
        dialogBuilder.setNegativeColor(R.color.edit_dialog_negative_color);
        dialogBuilder.setTitleColor(R.color.text_color_black);
        dialogBuilder.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onPositive(CustomDialog dialog) {
                View contentView = dialog.getContentView();
                RadioGroup dialogGroup = (RadioGroup) contentView
                        .findViewById(R.id.choose_send_type_group);
                // getCheckedRadioButtonId returns -1 when nothing is checked, which falls through
                // to the anonymous branch below.
                int checkedId = dialogGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.choose_verify_num_button) {
                    // Without a verified number the type is not changed. Instead SplashActivity
                    // opens with a "type" extra of "bind_number" for users who are not unlimited,
                    // or "phone" for unlimited ones.
                    if (TextUtils.isEmpty(verifyNum)) {
                        Intent launchIntent = new Intent();
                        launchIntent.setClass(activity, SplashActivity.class);
                        // No verify num
                        if (!userProvider.isUnlimitedUser()) {
                            launchIntent.putExtra("type", "bind_number");
                        } else {
                            launchIntent.putExtra("type", "phone");
                        }
                        activity.startActivity(launchIntent);
                    } else if (!TextUtils.equals("verify", oldType)) {
                        AnalyticsTracker.logEvent(activity, "set_callerid_phone_number");
                        CallUtils.setCallType(activity, "verify");
                        AnalyticsTracker.logEvent(activity, "first_call_click_show_own_number");
                    }
                } else if (checkedId == R.id.choose_tf_num_button) {
                    // Only switch when there is a tf num or a free num
                    if (!TextUtils.isEmpty(buyCredit)
                            || !TextUtils.isEmpty(buyFreeNum)) {
                        AnalyticsTracker.logEvent(activity, "set_callerid_second_number");
                        if (!TextUtils.equals("buy", oldType)) {
                            CallUtils.setCallType(activity, "buy");
                        }
                    }
                } else {
                    AnalyticsTracker.logEvent(activity, "set_callerid_anonymous");
                    if (!TextUtils.equals("anonymous", oldType)) {
                        CallUtils.setCallType(activity, "anonymous");
                    }
                }

                // The callback runs on every confirmation, whether or not the stored type changed
                // or an activity was launched.
                if (callBack != null) {
                    callBack.run();
                }
                dialog.dismiss();
            }

            @Override
            public void onNegative(CustomDialog dialog) {
                dialog.dismiss();
                AnalyticsTracker.logEvent(activity, "chose_num_dialog_cancel");
            }
        });

        final CustomDialog customDialog = dialogBuilder.build();
        customDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // The dialog is shown first; its content views are looked up and filled in afterwards.
        customDialog.show();
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                "tf_choose_calling_num_shown");

        View contentView = customDialog.getContentView();
        final TextView verifyNumber = (TextView) contentView.findViewById(R.id.verify_num);
        final TextView tfNumber = (TextView) contentView.findViewById(R.id.tf_num);
        final RadioButton verifyNumberBtn = (RadioButton) contentView
                .findViewById(R.id.choose_verify_num_button);
        final RadioButton tfNumberBtn = (RadioButton) contentView
                .findViewById(R.id.choose_tf_num_button);
        //To get the call dial type and make callers ids checked according to it
        if (TextUtils.isEmpty(oldType)) {
            if (!TextUtils.isEmpty(buyCredit)) {
                tfNumberBtn.setChecked(true);
            } else if (!TextUtils.isEmpty(verifyNum)) {
                verifyNumberBtn.setChecked(true);
            } else if (!TextUtils.isEmpty(buyFreeNum)) {
                tfNumberBtn.setChecked(true);
            }
        } else if (TextUtils.equals(oldType, "buy")) {
            tfNumberBtn.setChecked(true);
        } else if (TextUtils.equals(oldType, "verify")) {
            verifyNumberBtn.setChecked(true);
        }

        //If user have not verified (Phone number not available), prompt to verify
        if (TextUtils.isEmpty(verifyNum)) {
            verifyNumber.setText(activity.getResources().getString(
                    R.string.verify_and_display_own_num));
            verifyNumber.setTextColor(activity.getResources().getColor(R.color.primary_color));
        } else {
            verifyNumber.setText(activity.getResources().getString(R.string.display_xxx, verifyNum));
        }

        //Display the bought TF number, else the free number, else a prompt
        if (!TextUtils.isEmpty(buyCredit)) {
            tfNumber.setText(activity.getResources().getString(R.string.display_xxx, buyCredit));
        } else if (!TextUtils.isEmpty(buyFreeNum)) {
            tfNumber.setText(activity.getResources().getString(R.string.display_xxx, buyFreeNum));
        } else {
            tfNumber.setText(activity.getResources()
                    .getString(R.string.display_the_tf_number));
            tfNumber.setTextColor(activity.getResources().getColor(R.color.primary_color));
        }

        // With no verified number, tapping the label logs the event, opens the splash flow with
        // type 2 and dismisses. In every case it then checks the own-number button.
        verifyNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(verifyNum)) {
                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "set_callerid_phone_number");
                    CallUtils.openSplashForType(activity, 2);
                    customDialog.dismiss();
                }
                verifyNumberBtn.setChecked(true);
            }
        });

        // Only a user with a verified number and no bought number is sent to NumberActivity, and
        // this includes users who have a free number. The second-number button is checked
        // afterwards in all cases.
        tfNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(buyCredit)) {
                    // No TF number yet: open the number screen
                    if (!TextUtils.isEmpty(verifyNum)) {
                        Intent intent = new Intent(activity, NumberActivity.class);
                        activity.startActivity(intent);
                        customDialog.dismiss();
                    }
                }
                tfNumberBtn.setChecked(true);
            }
        });

        // The radio button itself gets the same redirect as its label when there is no verified
        // number, but it logs no analytics event.
        verifyNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(verifyNum)) {
                    CallUtils.openSplashForType(activity, 2);
                    customDialog.dismiss();
                }
            }
        });

    }

    /**
     * Shows a message popup at once and returns it. The positive button gets null text and both
     * button callbacks do nothing, while back and outside touches cannot cancel it. Nothing here
     * closes it; a dismiss() call on the returned dialog does.
     */
    public static CustomDialog showEmergencyPopup(Context context, final String content) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setView(new TextView(context));
        builder.setPositiveButton(null);
        builder.setPositiveColor(R.color.edit_dialog_positive_color);
        builder.setButtonListener(new CustomDialog.ButtonListener() {

            @Override
            public void onPositive(CustomDialog dialog) {
            }

            @Override
            public void onNegative(CustomDialog dialog) {
            }

        });

        final CustomDialog emergencyPopupDlg = builder.build();
        TextView messageText = (TextView) emergencyPopupDlg.getContentView();
        messageText.setText(content);
        messageText.setTextSize(0, context.getResources().getDimensionPixelSize(
                R.dimen.text_size_main_content));
        messageText.setTextColor(context.getResources().getColor(R.color.text_color_main));

        emergencyPopupDlg.getWindow().getAttributes().gravity = Gravity.CENTER;
        emergencyPopupDlg.setCancelable(false);
        emergencyPopupDlg.setCanceledOnTouchOutside(false);
        emergencyPopupDlg.show();
        // Attaching this after show() is enough, because it only fires on a later dismiss.
        emergencyPopupDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Saves the shown content when the dialog is dismissed.
                SettingsStore.getInstance().putString("pref_emergency_popup_content",
                        content);
            }
        });
        return emergencyPopupDlg;
    }

    /**
     * Returns null for a null context. Otherwise the dialog comes back already shown, because
     * createCenteredDialog calls show().
     */
    public static Dialog createDailyCheckInDialog(String infoText, Context context) {
        if (context == null) {
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.get_credit_daily_check_in_dialog, null);
        TextView yesBtn = (TextView) v.findViewById(R.id.get_credits_dialog_content_yes);
        TextView infoTextView = (TextView) v.findViewById(R.id.dialog_content);
        infoTextView.setText(infoText);
        final Dialog dialog = createCenteredDialog(context, v);
        // This is set after show(), so back can close the dialog as well as the yes button.
        dialog.setCancelable(true);

        // The yes button only dismisses; infoText is shown exactly as given.
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
    /**
     * Shows a pick-number reminder at once, or does nothing for a null context. The builder marks
     * it non-cancelable, yet the key listener below makes back behave like the negative button.
     */
    public static void showPickNumberDialog(final Context context,
            final Runnable callBack) {
        if (context == null) {
            return;
        }
        CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(context);
        dialogBuilder.setTitle(R.string.reminder);
        dialogBuilder.setLayout(R.layout.pick_number_dialog_layout);
        dialogBuilder.setPositiveButton(R.string.right_now);
        dialogBuilder.setPositiveColor(R.color.country_name_color);
        dialogBuilder.setNegativeButton(R.string.cancel);
        dialogBuilder.setNegativeColor(R.color.sub_title_color);
        dialogBuilder.setTitleColor(R.color.text_color_black);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setButtonListener(new CustomDialog.ButtonListener() {

            @Override
            public void onPositive(CustomDialog dialog) {
                // Opens NumberActivity with "choseNewNumber" set to true; this path does not run
                // callBack.
                Intent intent = new Intent(context, NumberActivity.class);
                intent.putExtra("choseNewNumber", true);
                context.startActivity(intent);
                dialog.dismiss();
            }

            @Override
            public void onNegative(CustomDialog dialog) {
                // The negative button runs callBack before dismissing, which is how the caller
                // learns the user declined.
                if (callBack != null) {
                    callBack.run();
                }
                dialog.dismiss();
            }
        });

        CustomDialog tipsDialog = dialogBuilder.build();
        // Back runs callBack and dismisses, mirroring the negative button, and returns true so the
        // key is consumed; other keys pass through.
        tipsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (callBack != null) {
                        callBack.run();
                    }
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        tipsDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // The description view comes from the layout given to setLayout, so it is found by id
        // rather than cast from the content view.
        TextView des_tv = (TextView) tipsDialog.getContentView().findViewById(R.id.des_tv);
        des_tv.setText(context.getResources().getString(R.string.free_number_not_work));
        tipsDialog.show();
    }

    /**
     * Receives true for the positive button and false for the negative one. No cancel listener is
     * set in showConfirmDialog, so a back-press cancel produces no result.
     */
    public interface ConfirmCallback {
        void onResult(boolean confirm);
    }

    /**
     * Shows a two-button confirmation at once. Empty or null button labels fall back to
     * R.string.ok and R.string.no.
     */
    public static void showConfirmDialog(final Context context, String content,
            String positiveStr, String negativeStr, boolean cancelable, final ConfirmCallback callback) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setView(new TextView(context));
        builder.setPositiveButton(TextUtils.isEmpty(positiveStr) ? context.getResources().getString(R.string.ok)
                : positiveStr);
        builder.setPositiveColor(R.color.edit_dialog_positive_color);
        builder.setNegativeButton(TextUtils.isEmpty(negativeStr) ? context.getResources().getString(R.string.no)
                : negativeStr);
        builder.setNegativeColor(R.color.text_color_des);
        builder.setButtonListener(new CustomDialog.ButtonListener() {

            @Override
            public void onPositive(CustomDialog dialog) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(true);
                }

            }

            @Override
            public void onNegative(CustomDialog dialog) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(false);
                }
            }

        });

        final CustomDialog confirmDlg = builder.build();
        // With cancelable false, back cannot close the dialog, so the user must pick a button and
        // the callback always gets a result.
        confirmDlg.setCancelable(cancelable);
        TextView messageText = (TextView) confirmDlg.getContentView();
        messageText.setText(content);
        // Unit 0 is pixels, matching the value returned by getDimensionPixelSize.
        messageText.setTextSize(0, context.getResources().getDimensionPixelSize(
                R.dimen.text_size_huge));
        messageText.setTextColor(context.getResources().getColor(R.color.md_gray_0));

        confirmDlg.getWindow().getAttributes().gravity = Gravity.CENTER;
        confirmDlg.show();
    }

    /**
     * Returns null for a null or finishing activity. Otherwise it builds an AndroidX AlertDialog
     * around a custom layout that holds the agreement text and two actions.
     */
    public static AlertDialog showUserInfoDialog(Activity actContext, UserInfoCallback callback) {
        if (actContext == null || actContext.isFinishing()) {
            return null;
        }

        View view = LayoutInflater.from(actContext).inflate(R.layout.user_information_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(actContext);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        TextView conentView = (TextView) view.findViewById(R.id.tv_back_content);
        TextView edit = (TextView) view.findViewById(R.id.tv_dialog_edit);
        TextView clear = (TextView) view.findViewById(R.id.tv_dialog_clean);
        // LinkMovementMethod makes the ClickableSpans from buildAgreementText respond to taps;
        // without it the links would show but not open.
        conentView.setText(buildAgreementText(actContext));
        conentView.setMovementMethod(LinkMovementMethod.getInstance());

        // Each action reports to the callback when one is given and then dismisses. Back is not
        // blocked, so the dialog can also close without either callback running.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onEdit();
                }
                dialog.dismiss();
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClear();
                }
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // Showing is skipped for a destroyed activity, but the dialog is still returned, unshown.
        if (!actContext.isDestroyed()) {
            dialog.show();
        }

        return dialog;
    }

    /**
     * Creates, sizes and shows a dialog around view, so it is already visible when returned.
     */
    public static Dialog createCenteredDialog(Context context, View view) {
        Dialog dialog = new Dialog(context, R.style.rate_us_dialog);
        dialog.setContentView(view);
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The width is 85% of the display's width in portrait and of its height in landscape.
        // Example: a 1080x2340 portrait screen gives 918 px, and the same device in landscape
        // reports 2340x1080 and still gives 918 px.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            wlp.width = (int) (d.getWidth() * 0.85);
        } else {
            wlp.width = (int) (d.getHeight() * 0.85);
        }
        window.setGravity(Gravity.CENTER);
        // setAttributes pushes the changed width and the window settings through to the dialog's
        // window.
        window.setAttributes(wlp);

        dialog.show();
        return dialog;
    }


    /**
     * Used by showUserInfoDialog: onEdit runs for the edit action and onClear for the clear
     * action, each just before the dialog dismisses.
     */
    public interface UserInfoCallback {
        void onEdit();

        void onClear();
    }

    /**
     * Alias that returns the unshown low-balance dialog with the default purchase listener.
     */
    public static Dialog createNoCreditDialog(Activity activity, int type) {
        return showLowBalanceDialog(activity, type);
    }

    /**
     * Alias for createLoadingDialog; the result is not shown.
     */
    public static Dialog createProgressDialog(Context context, String msg) {
        return createLoadingDialog(context, msg);
    }

    /**
     * Alias for createCenteredDialog; the result is already shown.
     */
    public static Dialog showCustomDialog(Context context, View view) {
        return createCenteredDialog(context, view);
    }

    /**
     * Redraws the activity's title and menu on the UI thread, then runs the callback.
     */
    public static void refreshTabTitle(final Activity activity, final Runnable callback) {
        // A null or finishing activity is skipped without running the callback.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting the title to its current value makes it redraw, and
                // invalidateOptionsMenu makes the activity rebuild its menu through its
                // options-menu callbacks.
                activity.setTitle(activity.getTitle());
                activity.invalidateOptionsMenu();
                // The callback runs after both refreshes, on the UI thread.
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * The subscription-expired notice (see showSubExpiresDialog), returned unshown.
     */
    public static CustomDialog createExpiredDialog(Activity activity, CustomDialog.ButtonListener btnListener,
                                                   DialogInterface.OnCancelListener cancelListener) {
        return showSubExpiresDialog(activity, btnListener, cancelListener);
    }
}
