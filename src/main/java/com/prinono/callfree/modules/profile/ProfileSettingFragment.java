/*
 * Builds the profile settings screen: avatar, display name, credit balance, the assigned number
 * with its expiry date, and either a usage tip for limited accounts or a logout button with a
 * confirmation dialog. currentUser is read once in onCreateView and shared with refreshCredit.
 * onResume calls refreshCredit again so the balance is redrawn each time the screen comes back.
 * The logout dialog is kept in a field so that its own button callbacks can dismiss it.
 */
package com.prinono.callfree.modules.profile;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.common.firebase.database.CommonUser;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.event.LogoutEvent;
import com.prinono.callfree.modules.msg.popup.PopupService;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.ServiceStarter;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import app.config.RemoteConfigManager;
import app.util.AnalyticsTracker;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProfileSettingFragment extends BaseFragment{
    private TextView logoutView, creditView, tipView;
    private ImageView moreIcon, moreIcon2;
    /**
     * Rebuilt on each tap of the logout view; the button callbacks dismiss whichever dialog was
     * built last.
     */
    private CustomDialog logoutDialog;
    /**
     * Captured in onCreateView. When it is null, the avatar, name and credit are left as laid out.
     */
    private CommonUser currentUser;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text_fun_profile_setting, container, false);
        currentUser = CommonUser.getCurrentUser();
        ImageView userAvatarView = (ImageView) rootView.findViewById(R.id.profile_avatar);
        if(currentUser != null) {
            Uri avatarUrl = currentUser.getUserPhotoUri();
            // The placeholder drawable is shown while the avatar URI loads.
            RequestBuilder<Drawable> builder = Glide.with(getActivity()).load(avatarUrl);
            builder.placeholder(R.drawable.ic_default_head);
            builder.into(userAvatarView);
        }

        TextView displayNameView = (TextView) rootView.findViewById(R.id.display_name);
        if(currentUser != null) {
            String displayName = currentUser.getDisplayString();
            // A name that is empty or just "+" is replaced by the prompt to set a caller id.
            displayNameView.setText(TextUtils.isEmpty(displayName) || displayName.equals("+") ? getResources().getString(R.string.set_caller_id) : displayName);
        }

        creditView = (TextView) rootView.findViewById(R.id.credit_value);
        // Runs right after creditView is bound, so the first display already shows the balance;
        // before this point refreshCredit would return early.
        refreshCredit();

        TextView displayNumberView = (TextView) rootView.findViewById(R.id.text_fun_number);
        TextView numberExpiredView = (TextView) rootView.findViewById(R.id.setting_expired_tv);
        String expiredDate = null;
        String displayNumber = null;
        // The number and expiry are filled only for an enabled user with a non-empty number and a
        // positive expiry time; otherwise they stay null.
        if (currentUser.isEnable()) {
            displayNumber = currentUser.getTFPhoneNum();
            if (!TextUtils.isEmpty(displayNumber)) {
                long expiredTime = TextFunUtils.getExpireTimeMillis();
                if (expiredTime > 0L) {
                    // Formats the expiry millis as year-month-day, using the device's default
                    // locale and time zone.
                    expiredDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiredTime));
                }
            }
        }
        // If either value is missing, the number row becomes an underlined, colored link that
        // opens NumberActivity, and the expiry line is hidden.
        if (TextUtils.isEmpty(displayNumber) || TextUtils.isEmpty(expiredDate)) {
            SpannableString spannableString = new SpannableString(getResources().getString(R.string.no_textfun_number));
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent getNumberIntent = new Intent(getActivity(), NumberActivity.class);
                    startActivity(getNumberIntent);
                }
            }, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_fun_profile_setting_item_prompt_color)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            numberExpiredView.setVisibility(View.GONE);
            displayNumberView.setText(spannableString);
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            displayNumberView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // A "+" is prepended to the stored number before it is formatted for display.
            String expiredDateStr = PhoneNumberUtils2.formatNumber("+" + displayNumber);
            displayNumberView.setText(expiredDateStr);
            numberExpiredView.setVisibility(View.VISIBLE);
            numberExpiredView.setText(getString(R.string.expired_on) + " " + expiredDate);
        }
        logoutView = (TextView) rootView.findViewById(R.id.logout_tv);
        tipView = (TextView) rootView.findViewById(R.id.tv_profile_tip);
        moreIcon = (ImageView) rootView.findViewById(R.id.iv_right_more);
        moreIcon2 = (ImageView) rootView.findViewById(R.id.iv_right_more_2);
        // Limited accounts get the tip and the two arrow icons instead of logout. The number panel
        // is then hidden and the pick-number hint shown, which overrides the number display set
        // above.
        if (!CommonUser.getCurrentUser().isUnlimitedUser()){
            logoutView.setVisibility(View.GONE);
            tipView.setVisibility(View.VISIBLE);
            String tipStr = getActivity().getResources().getString(R.string.profile_tip);
            long contactFreeConfig = RemoteConfigManager.getInstance().getRemoteConfig().getLong("long_limited_account_count");
            // The template's "$" becomes the remote contact limit and "*" the remote message
            // limit. For example, with limits 3 and 10, "$ contacts, * messages" becomes "3
            // contacts, 10 messages".
            String result = tipStr.replace("$", String.valueOf(contactFreeConfig));
            long messageFreeConfig = RemoteConfigManager.getInstance().getRemoteConfig().getLong("long_limited_msg_count");
            tipView.setText(result.replace("*", String.valueOf(messageFreeConfig)));
            moreIcon.setVisibility(View.VISIBLE);
            moreIcon2.setVisibility(View.VISIBLE);

            //add for guide pick number
            numberExpiredView.setText("PICK");
            rootView.findViewById(R.id.ll_number_panel).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_pick_number_tip).setVisibility(View.VISIBLE);
        }else {
            tipView.setVisibility(View.GONE);
            logoutView.setVisibility(View.VISIBLE);
            moreIcon.setVisibility(View.GONE);
            moreIcon2.setVisibility(View.GONE);
            // A fresh dialog is built on every tap. An empty TextView is passed as its custom view
            // and filled with the message once the dialog is built.
            logoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = getResources().getString(R.string.text_fun_logout_tips_title);
                    CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                    builder.title(title);
                    builder.customView(new TextView(getActivity()));
                    builder.positiveText(getString(R.string.confirm).toUpperCase());
                    builder.negativeText(getString(R.string.text_fun_logout_tips_negative).toUpperCase());
                    builder.positiveColorRes(R.color.text_fun_buy_number_tips_positive_color);
                    builder.negativeColorRes(R.color.dialog_text_gray);
                    builder.titleColorRes(R.color.text_fun_buy_number_tips_title_color);
                    builder.callback(new CustomDialog.ButtonListener(){
                        @Override
                        public void onPositive(CustomDialog dialog) {
                            // The fragment may be detached by the time the button is pressed;
                            // getContext() then returns null and nothing happens.
                            if (getContext() == null) {
                                return;
                            }
                            Bundle bundle = new Bundle();
                            // Users with an empty token may have no TextFun info stored.
                            bundle.putString("action_user_logout", TextFunUtils.getTextFunInfo() != null
                                    ? TextFunUtils.getTextFunInfo().getPhone_number() : null);
                            AnalyticsTracker.logEventWithBundle(getContext(), "logout_confirm", bundle);
                            logoutDialog.dismiss();
                            // Order matters here: the analytics event is logged and the dialog
                            // dismissed first, then PopupService is started, LogoutEvent is posted
                            // to subscribers, and only then does logoutToMain leave the screen.
                            Intent intent = PopupService.createActionIntent(getContext().getApplicationContext(),22, 10);
                            ServiceStarter.startServiceSafely(getContext(), intent, "TF - 144");
                            EventBus.getDefault().post(new LogoutEvent());
                            CallUtils.logoutToMain(getActivity());
                        }
                        @Override
                        public void onNegative(CustomDialog dialog) {
                            AnalyticsTracker.logEvent(getContext(), "logout_cancel");
                            logoutDialog.dismiss();
                        }
                    });
                    logoutDialog = builder.build();
                    // The cast relies on getCustomView returning the TextView given to
                    // builder.customView above.
                    TextView message = (TextView) logoutDialog.getCustomView();
                    message.setText(R.string.text_fun_logout_tips_message);
                    // getDimensionPixelSize already returns pixels, so the unit is set to px to
                    // keep the size from being scaled a second time.
                    message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_fun_text_fun_buy_number_tips_message_size));
                    message.setTextColor(getResources().getColor(R.color.text_fun_buy_number_tips_title_color));
                    logoutDialog.show();
                }
            });
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the balance from the same user object captured in onCreateView.
        refreshCredit();
    }

    /**
     * Shows the user's dollars, clamped at zero, through CallUtils.formatCentsPrecise. It does
     * nothing until both the user and creditView exist. A balance of -0.5, for example, is
     * formatted as 0.0.
     */
    private void refreshCredit() {
        if (currentUser == null || creditView == null) {
            return;
        }
        String dollarFormat;
        if (currentUser != null) {
            double dollars = Math.max(0.0, currentUser.getDollars());
            dollarFormat = CallUtils.formatCentsPrecise(getContext(), dollars, true);
        } else {
            dollarFormat = "0.0¢";
        }

        creditView.setText(dollarFormat);
    }
}
