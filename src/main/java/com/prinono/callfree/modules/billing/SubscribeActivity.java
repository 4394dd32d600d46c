/*
 * Subscription screen: the user picks the yearly or monthly product, the Play Billing flow is
 * launched through the shared Billing object and a BillingViewModel, and the acknowledged purchase
 * is verified with the app server. onCreate has to build the views first, then connect billing and
 * create the view model, because initBilling reads offer prices from the view model and writes
 * them into those views. A verified purchase updates and saves the current user, posts refresh
 * events and opens the main screen. Some server messages trigger up to four more verification
 * attempts, and other failures finish with result code 8003 carrying the order data. A looping
 * animation shakes the buy button and sweeps a lightning image across it until the activity is
 * destroyed.
 */
package com.prinono.callfree.modules.billing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.evroria.billing.Billing;
import com.evroria.billing.BillingStateKt;
import com.evroria.billing.BillingViewModel;
import com.evroria.billing.OfferCallbacksKt;
import com.evroria.billing.PurchaseHandlersKt;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.event.OnGetSubscriptionInfoEvent;
import com.prinono.callfree.modules.event.OnRefreshUserInfoEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.network.api.ApiService;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.prinono.callfree.util.ToastUtils;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;
import app.net.sign.RequestSigner;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.net.retrofit.http.RetrofitFactory;
import io.reactivex.Observable;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class SubscribeActivity extends AppCompatActivity {
    private TextView yearPriceText;
    private TextView monthPriceText;
    private TextView contentText;
    private ImageView lightningImage;
    private LinearLayout subButtonLayout;
    private Button restoreButton;

    private ViewStub descStub;
    private FrameLayout descPanel;
    private ViewGroup descView;
    private BillingViewModel viewModel;
    private String yearPrice;
    private String monthPrice;
    private AnimatorSet animatorSet;
    private long startTime;
    private FrameLayout monthlyLitePanel;
    private FrameLayout monthlyPanel;
    private TextView submitTipText;
    private String phoneNumber = "";
    /**
     * The product that is launched, matched on acknowledgement, signed and reported. It starts as
     * the yearly id to match the yearly panel preselected in initViews, and onClickMonthly and
     * onClickWeekly switch it.
     */
    private String productId = "subscription_textfun_4200";
    private Dialog loadingDialog;

    /**
     * Set when the buy button starts a flow and cleared on acknowledgement or on a billing error.
     * This means subscription_failed is logged only for errors that follow a tap on the button.
     */
    private boolean purchasing = false;

    private float tapStartX;
    private float tapWidth;
    private float tapY;
    private float tapStep;
    private float tapCenterY;

    /**
     * Counts verification retries for the current order. It is reset to zero on success or when
     * retrySubscription gives up.
     */
    private int retryCount = 0;
    /**
     * Settings keys under which saveFailedOrder keeps the last order the server reported as
     * already bound to a number.
     */
    private static String failedOrderIdKey = "failed_order_id";
    private static String failedPurchaseTimeKey = "failed_purchase_time";
    private static String failedPurchaseTokenKey = "failed_purchase_token";
    private static String failedSkuKey = "failed_sku";
    private CustomDialog congratulationsDialog;

    private void computeTapPosition() {
        // Posting defers the measurement until the view is laid out; read earlier, getTop and
        // getLeft return zero.
        monthlyLitePanel.post(new Runnable() {  //必须在view绘制到窗口之后才能计算点击的位置
            @Override
            public void run() {
                int top = monthlyLitePanel.getTop();
                int tapHeight = getResources().getDimensionPixelSize(R.dimen.sub_tap_height);
                int w = getResources().getDimensionPixelSize(R.dimen.sub_tap_width);
                int d20 = getResources().getDimensionPixelSize(R.dimen.dp_20);
                tapWidth = w;
                // This uses integer division, so a panel top of 300 px and a tap height of 45 px
                // give a center of 322.
                tapCenterY = top + tapHeight / 2;

                tapStartX = monthlyPanel.getLeft();
                tapY = tapCenterY;

                // Also integer division: a width of 95 px gives a step of 9, not 9.5.
                tapStep = w / 10;
            }
        });
    }

    private void verifySubscription(final String orderId, final String time, final String token) {

        // The loading dialog is created once and reused by every retry. The isShowing check keeps
        // a retry from showing it a second time.
        if(null == loadingDialog){
            loadingDialog = DialogUtils.createLoadingDialog(this, getString(R.string.Waiting));
        }
        if(!loadingDialog.isShowing()){
            loadingDialog.show();
        }
        String deviceId = TextFunUtils.getAccountKitInfo().getQuickToken();
        final String uid = CommonUser.getCurrentUser().getUid();
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("num", phoneNumber);
        map.put("device", deviceId);
        map.put("order", orderId);
        map.put("token", token);
        map.put("package", getPackageName());
        map.put("product", productId);
        map.put("time", time);
        // The signature covers uid, device, order, package, number, product and token, then the
        // JNI key, in that order. The time value is sent but not signed.
        String fingerPrint = RequestSigner.md5((uid + deviceId + orderId + getPackageName() + phoneNumber + productId + token + CipherUtils.getCipherKeyFromJNI()).getBytes());
        map.put("md5", fingerPrint);

        Map<String,String> authParams = ApiRequests.buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        Observable<ResponseBody> apiCall = ((ApiService) factory.getService()).subscription(authParams, (Map) map);
        // subscribeWithRetry deals with transport failures. retryCount applies only to responses
        // in which the server reports failure.
        RetrofitFactory.getInstance().subscribeWithRetry(apiCall, new ApiCallback(new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                if (data != null) {
                    String response = new String(data);
                    if (!TextUtils.isEmpty(response)) {
                        Gson gson = new Gson();
                        SubResult result = gson.fromJson(response, SubResult.class);
                        // On success, the number, remaining call and text counts and expiry date
                        // from the response are saved before the events are posted. This way,
                        // subscribers that read the current user see the new values.
                        if (result.result.equals("true")) {
                            retryCount = 0;
                            CommonUser currentSettings = CommonUser.getCurrentUser();
                            currentSettings.setTFPhoneNum(phoneNumber);
                            currentSettings.setCallCount("" + result.call_remaining);
                            currentSettings.setTextCount("" + result.sms_remaining);
                            currentSettings.setDateExpired(result.date_expired);
                            currentSettings.saveUserInfo();

                            if(null != loadingDialog && loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }

                            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "sub_buy_num_success");
                            BillingManager.getInstance().saveCurrentOrder(orderId);
                            EventBus.getDefault().post(new OnRefreshUserInfoEvent());
                            EventBus.getDefault().post(new OnGetSubscriptionInfoEvent());
                            Bundle bundle = new Bundle();
                            bundle.putLong("user_time", startTime - System.currentTimeMillis());
                            bundle.putString("user_uid", currentSettings.getUid());

                            AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(),"sub_user_success",bundle);

                            // The new-user flag is cleared after the first successful
                            // subscription, so later purchases are logged as old-user successes.
                            boolean newUser = SettingsStore.getInstance().getBoolean("login_new_user", false);
                            if (newUser) {
                                AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(),"sub_new_user_success",bundle);
                                SettingsStore.getInstance().putBoolean("login_new_user",false);
                            }else {
                                AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(),"sub_old_user_success",bundle);
                            }
                            switchHome();
                        } else {
                            if(null != loadingDialog && loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }
                            // Message text decides the outcome. These three messages are retried
                            // through retrySubscription. An already purchased number saves the
                            // order and goes home. Any other message ends with the failure result.
                            if (result.message.contains("Subscription error") || result.message.contains("Subscription expired")
                                    || result.message.contains("Bind failed")) {
                                retrySubscription(orderId, time, token);
                            } else if (result.message.trim().contains("num has been purchased")) {
                                // The order data goes to settings instead of into an activity
                                // result, because switchHome finishes the screen without calling
                                // setResult.
                                SettingsStore.getInstance().putBoolean("tipPhoneNumberBindState", true);
                                saveFailedOrder(orderId, time, token, productId);
                                switchHome();
                            } else {
                                finishWithFailure(orderId, time, token);
                            }
                        }
                    } else {
                        finishWithFailure(orderId, time, token);
                    }
                } else {
                    finishWithFailure(orderId, time, token);
                }
            }

            @Override
            public void onFault(String msg, Throwable ex) {
                finishWithFailure(orderId, time, token);
            }
        }));

    }

    private void dismissDialog(CustomDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void initBilling() {
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which replaces the "" default
            // of phoneNumber.
            phoneNumber = intent.getStringExtra("tf_number");
        }
        Billing.INSTANCE.addPurchaseConfirmListener(new Billing.PurchaseConfirmListener() {
            @Override
            public void onSubAcknowledged(Purchase purchase) {
                PurchaseHandlersKt.handlePurchasePending(this,purchase);
                String product = purchase.getProducts().get(0);
                // Only a purchase whose first product equals the currently selected productId is
                // verified. Switching panels after launching a flow therefore stops that purchase
                // from being verified here.
                if(product.equals(productId)) {

                    if(productId.equals("subscription_textfun_300")){
                        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "subs_1999_monthly_succeed");
                    }else if(productId.equals("subscription_textfun_4200")){
                        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "subs_9999_yearly_succeed");
                    }

                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "sub_success_try_all");

                    Bundle bundle = new Bundle();
                    bundle.putString("orderid", purchase.getOrderId());
                    AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "subscription_success", bundle);

                    // The purchase time is in milliseconds. It is kept under sub_stamp and passed
                    // as a string to verification, where it travels in the time field.
                    SettingsStore.getInstance().putLong("sub_stamp", purchase.getPurchaseTime());
                    verifySubscription(purchase.getOrderId(), String.valueOf(purchase.getPurchaseTime()), purchase.getPurchaseToken());
                    // Cleared once verification has started, so billing errors arriving afterwards
                    // are no longer counted as failed purchases.
                    purchasing = false;
                }
            }

            @Override
            public void onOneTimeIapAcknowledged(Purchase purchase) {
                PurchaseHandlersKt.handlePurchaseConsumed(this,purchase);
            }

            @Override
            public void onConsumableIapAcknowledged(Purchase purchase) {
                PurchaseHandlersKt.handlePurchaseAcknowledged(this,purchase);
            }
        }, this);
        // Both error callbacks end in handleBillingError, which shows a toast and logs every code
        // other than OK.
        Billing.INSTANCE.addBillingFlowErrorListener(new Billing.BillingFlowErrorListener() {
            @Override
            public void onPurchaseError(int code) {
                BillingStateKt.onRetryCountChanged(this, code);
                handleBillingError(code);
            }

            @Override
            public void onProductDetailsError(int code) {
                BillingStateKt.onConnectionStateChanged(this, code);
                handleBillingError(code);
            }
        }, this);

        // The view model's offer text for each product is shown as its price. When it is empty,
        // the price view keeps its layout text, and only the tip and description use the default
        // price string.
        String yearPriceToken = viewModel.getOfferToken("subscription_textfun_4200");
        String monthPriceToken = viewModel.getOfferToken("subscription_textfun_300");
        if (!TextUtils.isEmpty(yearPriceToken)) {
            yearPrice = yearPriceToken;
            yearPriceText.setText(yearPrice);
        } else {
            yearPrice = getResources().getString(R.string.default_year_price);
        }
        // The tip starts with the yearly wording because the yearly panel is the preselected
        // choice.
        submitTipText.setText(getResources().getString(R.string.sub_submit_tip_month_little_year,yearPrice));
        if (!TextUtils.isEmpty(monthPriceToken)) {
            monthPrice = monthPriceToken;
            monthPriceText.setText(monthPriceToken);
        } else {
            monthPrice = getResources().getString(R.string.default_month_price);
        }


        contentText.setText(getResources().getString(R.string.billing_context,monthPrice,yearPrice));
    }


    private void initViews() {
        FrameLayout subBtnLayout = findViewById(R.id.fl_btn_panel);
        monthPriceText = findViewById(R.id.tv_month);
        yearPriceText = findViewById(R.id.tv_year);
        contentText = findViewById(R.id.tv_content);
        lightningImage = findViewById(R.id.iv_lightning);
        subButtonLayout = findViewById(R.id.ll_sub_btn);
        restoreButton = findViewById(R.id.btn_restore_subscribe);
        // This must run after lightningImage and subButtonLayout are found, because the animators
        // bind to those views when they are built.
        animatorSet = startLightningAnimation();

        submitTipText = findViewById(R.id.tv_submit_tip);
        monthlyLitePanel = findViewById(R.id.fl_monthly_lite_panel);
        monthlyPanel = findViewById(R.id.fl_monthly_panel);
        RelativeLayout subPanel = findViewById(R.id.rl_sub_panel);
        monthlyLitePanel.setSelected(true);
    }

    private void retrySubscription(final String orderId, final String time, final String token) {
        // Trace: failures seen at counts 0, 1, 2 and 3 each retry, raising the count to 1 through
        // 4. The next failure sees 4, resets the count and finishes. One order therefore gets at
        // most four extra verifications.
        if (retryCount > 3) {
            retryCount = 0;
            finishWithFailure(orderId, time, token);
        } else {
            ++retryCount;
            // Verification runs asynchronously. The count is raised before the call so the
            // response handler sees the new value.
            verifySubscription(orderId, time, token);
            Bundle bundle = new Bundle();
            bundle.putString("orderid", orderId);
            AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "sub_buy_num_retry", bundle);
        }
    }

    private void showNumberDialog() {
        // The dialog appears only when the launching intent carries a number, which the dialog
        // shows formatted.
        String number = getIntent().getStringExtra("tf_number");
        if (null == number) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setLayout(R.layout.dialog_congratulations);
        builder.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onNegative(CustomDialog dialog) {
                congratulationsDialog.dismiss();
            }

            @Override
            public void onPositive(CustomDialog dialog) {
                if (congratulationsDialog != null) {
                    if (congratulationsDialog.isShowing()) {
                        congratulationsDialog.dismiss();
                    }
                }
            }
        });
        congratulationsDialog = builder.create();
        View dialogView = congratulationsDialog.getContentView();

        TextView textView = dialogView.findViewById(R.id.tv_enjoy_tip);
        Button mSelectNumberButton = dialogView.findViewById(R.id.select_number_enjoy);
        ImageView dialogImageView = dialogView.findViewById(R.id.iv_enjoy_svg);

        ImageView friendlyFoxView = dialogView.findViewById(R.id.iv_enjoy_close);
        String text = PhoneNumberUtils2.formatNumber(number);

        mSelectNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(congratulationsDialog);
            }
        });

        friendlyFoxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(congratulationsDialog);
            }
        });
        textView.setText(text);
        Window window = congratulationsDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Not cancelable, so only the button or the close image, both routed through
        // dismissDialog, can close it.
        congratulationsDialog.setCancelable(false);
        congratulationsDialog.show();
    }

    public void onClickClose(View v) {
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "subscription_exit");
        Intent jumpMain = new Intent(SubscribeActivity.this, MainActivity.class);
        startActivity(jumpMain);
        finish();
    }

    public void onClickConfirm(View v) {
        // The flow params are prepared for the current productId. The launch code then goes to
        // handleBillingError, which does nothing on OK, so a successful launch waits for the
        // acknowledgement listener.
        viewModel.startBillingFlow(productId, new BillingViewModel.BillingFlowDraftCallback() {
            @Override
            public void onBillingFlowParamsReady(com.android.billingclient.api.BillingFlowParams billingFlowParams) {
                int code = Billing.INSTANCE.launchBillingFlow(SubscribeActivity.this, billingFlowParams);
                handleBillingError(code);
            }

            @Override
            public void onProductUnavailable(String offerToken) {
                OfferCallbacksKt.onOfferTokenUnavailable(this, offerToken);
            }
        });
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_sub_btn");

        boolean newUser = SettingsStore.getInstance().getBoolean("login_new_user", false);
        if (newUser) {
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_new_sub_btn");
        }else {
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_old_sub_btn");
        }

        // Marks a purchase as started so handleBillingError can attribute a later failure code to
        // it.
        purchasing = true;
    }

    private void handleBillingError(int code) {
        Bundle bundle = new Bundle();
        // Only non-OK codes are reported. Known codes map to their constant names, and any other
        // code is recorded as its number; code 12, for example, becomes "12".
        if (code != BillingClient.BillingResponseCode.OK) {
            String result = "";
            switch (code) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    result = "SERVICE_TIMEOUT";
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    result = "FEATURE_NOT_SUPPORTED";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    result = "SERVICE_DISCONNECTED";
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    result = "USER_CANCELED";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    result = "SERVICE_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    result = "BILLING_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    result = "ITEM_UNAVAILABLE";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    result = "DEVELOPER_ERROR";
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    result = "ERROR";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    result = "ITEM_ALREADY_OWNED";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    result = "ITEM_NOT_OWNED";
                    break;
                default:
                    result += code;
                    break;
            }
            bundle.putString("result", result);
            // subscription_failed needs a pending purchase. The toast and sub_google_failed happen
            // for every non-OK code, including a cancel by the user.
            if (purchasing) {
                AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "subscription_failed", bundle);
            }
            purchasing = false;
            ToastHelper.makeText(SubscribeActivity.this, getResources().getString(R.string.sub_not_available), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "sub_google_failed", bundle);
        }
    }

    public void onClickMonthly(View v) {
        monthlyPanel.setSelected(true);
        monthlyLitePanel.setSelected(false);
        productId = "subscription_textfun_300";
        // The tip text follows the selected product, here the monthly price.
        submitTipText.setText(getResources().getString(R.string.sub_submit_tip_month,monthPrice));
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_sub_1999");
    }


    public void onClickWeekly(View v) {
        // This selects the yearly product and the lite panel, matching the initial state set in
        // initViews and initBilling.
        productId = "subscription_textfun_4200";
        monthlyPanel.setSelected(false);
        monthlyLitePanel.setSelected(true);
        submitTipText.setText(getResources().getString(R.string.sub_submit_tip_month_little_year,yearPrice));
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_sub_9999");
    }

    public void onUserAnnualTip(View v) {
        showDescription();
    }

    private AnimatorSet startLightningAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator lightningAnim = ObjectAnimator.ofFloat(lightningImage, "translationX",
                -getResources().getDimensionPixelSize(R.dimen.dp_54),
                getResources().getDimensionPixelSize(R.dimen.dp_340));
        lightningAnim.setInterpolator(new AccelerateInterpolator());
        // These keyframes alternate sides with shrinking amplitude and end at 0, so the button
        // shakes and settles back in place.
        ObjectAnimator buttonAnim = ObjectAnimator.ofFloat(subButtonLayout, "translationX",
                0, 54.20766f, -42.56612f, 33.2529f, -25.80232f, 19.84185f, -15.07348f, 11.25878f, -8.20703f, 5.76762f,
                -3.8125f, 2.25f, -1F, 0);
        buttonAnim.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(buttonAnim, lightningAnim);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // Restarting from onAnimationEnd makes the set loop. A cancel calls onAnimationCancel
        // before onAnimationEnd, so the flag stops the restart once onDestroy cancels the set.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // loop the animation until it is cancelled
                if (!canceled) {
                    animatorSet.start();
                }
            }
        });
        // Each cycle runs 1800 ms after a 500 ms delay, and the delay repeats on every restart.
        animatorSet.setDuration(1800);
        animatorSet.setStartDelay(500);
        animatorSet.start();
        return animatorSet;
    }

    private void finishWithFailure(String orderId, String time, String token) {
        if(null != loadingDialog && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        Bundle bundle = new Bundle();
        bundle.putString("orderid", orderId);
        AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "sub_buy_num_failed", bundle);
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("time", time);
        intent.putExtra("token", token);
        intent.putExtra("sku", productId);
        // Result code 8003 with the order id, time, token and sku gives the caller what it needs
        // to try verification again.
        setResult(8003, intent);
        ToastUtils.show(getResources().getString(R.string.retry_sub_fail));
        finish();
    }

    private void switchHome() {
        Intent jumpMain = new Intent(this, MainActivity.class);
        startActivity(jumpMain);
        finish();
    }

    public void saveFailedOrder(String orderId, String time, String token, String sku) {
        SettingsStore.getInstance().putString(failedOrderIdKey, orderId);
        SettingsStore.getInstance().putString(failedPurchaseTimeKey, time);
        SettingsStore.getInstance().putString(failedPurchaseTokenKey, token);
        SettingsStore.getInstance().putString(failedSkuKey, sku);
    }

    private void showDescription() {
        // The stub is inflated only on the first request; later calls just show the same descView
        // again. Tapping its panel hides it.
        if (null == descView) {
            if (descStub == null) {
                descStub = findViewById(R.id.vs_desc);
            }
            descView = (ViewGroup) descStub.inflate();
            descPanel = descView.findViewById(R.id.fl_panel);
            descPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            });
        }
        // The restore button stays invisible after the panel is closed, because the panel's click
        // handler only hides descView.
        restoreButton.setVisibility(View.INVISIBLE);
        descView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes this screen; switchHome then opens the main screen
        // and calls finish again.
        switchHome();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        //新订阅界面初始化。
        initViews();
        // connect runs before the view model is created and before initBilling registers its
        // listeners and reads offer prices.
        Billing.INSTANCE.connect();
        viewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(BillingViewModel.class);
        //监听上方购买项
        initBilling();
        showNumberDialog();
        startTime = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putLong("user_time", startTime);
        AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "subscription_show", bundle);

        //新老用户 打点
        boolean newUser = SettingsStore.getInstance().getBoolean("login_new_user", false);
        if (newUser) {
            AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(),"subscription_new_show",bundle);
        }else {
            AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(),"subscription_old_show",bundle);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        // Stops any property animations still running on the two panels so they do not outlive the
        // activity.
        monthlyPanel.animate().cancel();
        monthlyLitePanel.animate().cancel();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so the panels are found before the measurement is
        // posted.
        computeTapPosition();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
