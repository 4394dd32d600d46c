/*
 * Sells two consumable packs, one of minutes and one of texts, and reports each completed buy to
 * the app's server. A click handler sets purchasePending and pendingProduct and asks
 * BillingViewModel for flow parameters, then launches the flow through the Billing singleton.
 * Launch results and billing error callbacks both pass through handleBillingResult, which clears
 * the pending flag on any nonzero code and picks a toast. When a consumable acknowledgment arrives
 * while a buy is pending, submitPurchase posts a signed request. On success it updates the
 * CommonUser counters and stores the order id in SettingsStore so that order is not submitted
 * again.
 */
package com.prinono.callfree.modules.billing;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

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
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.network.api.ApiService;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.ToastUtils;
import com.prinono.callfree.util.toast.ToastHelper;
import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import com.textfun.text.free.call.R;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.net.retrofit.http.RetrofitFactory;

import java.util.HashMap;
import java.util.Map;

public class IapActivity extends AppCompatActivity {
    private TextView knowButton;
    private TextView remainingTipView;
    private BillingViewModel billingViewModel;
    private Dialog waitingDialog;
    /**
     * Product id of the most recent buy click; it is read only to choose which failure event
     * handleBillingResult logs.
     */
    private String pendingProduct = "";
    /**
     * Set by the click handlers. Cleared by a nonzero billing result and after every consumable
     * acknowledgment, so a server submission happens only for a buy started from this screen.
     */
    private boolean purchasePending = false;
    /**
     * Stays null until the first showDescription call, which makes it the marker that the stub has
     * already been inflated.
     */
    private ViewStub descStub;
    private ViewGroup descView;

    /**
     * Shows a loading dialog, builds the purchase parameters plus an md5 over selected values, and
     * sends them with retry. Every path that parses a response or fails dismisses the dialog
     * through the field, not a local variable.
     */
    private void submitPurchase(String pid, String iapOrderId, String purchaseTime, String purchaseToken) {
        waitingDialog = DialogUtils.createLoadingDialog(this, this.getString(R.string.Waiting));
        waitingDialog.show();

        String dev = CommonUser.getCurrentUser().getQuickToken();
        CommonUser.getCurrentUser().getTFPhoneNum();
        String uid = CommonUser.getCurrentUser().getUid();
        String pkg = this.getPackageName();
        String product = pid;
        String time = purchaseTime;
        String signature = purchaseToken;
        String order = iapOrderId;
        // The hash input is uid, device, order, package, product and token, concatenated in that
        // order and followed by the JNI key. The time value is sent but is not part of the hash,
        // so changing this order or set changes the digest.
        String md5str = uid + dev + order + pkg + product + signature + CipherUtils.getCipherKeyFromJNI();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("device", dev);
        params.put("order", order);
        params.put("token", signature);
        params.put("package", pkg);
        params.put("product", product);
        params.put("time", time);
        params.put("md5", RequestSigner.md5(md5str.getBytes()));
        // Auth parameters built from the uid go to the call as a separate map from the purchase
        // fields.
        final Map<String, String> baseParams = ApiRequests.buildAuthParams(uid);
        RetrofitFactory retrofitFactory = RetrofitFactory.getInstance();
        retrofitFactory.createService(ApiService.class);
        // createService must run first, because getService returns the service that createService
        // built on the shared factory.
        Observable<ResponseBody> apiCall = ((ApiService) retrofitFactory.getService()).iapPurchase(baseParams, (Map) params);
        RetrofitFactory.getInstance().subscribeWithRetry(apiCall, new ApiCallback(new ResultCallback() {
            @Override
            public void onFault(String errorMessage, Throwable t) {
                Log.e("->IapActivity", "onFault@135 --> " + t.toString());
                // The dismissal is posted to the main looper because dialogs must be touched on
                // the UI thread and the callback thread is not fixed here.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String responseBody) {
                // A null body skips everything below, including the dialog dismissal at the end. A
                // non-null empty body skips parsing but still dismisses the dialog.
                if (responseBody != null) {
                    String jsonStr = new String(responseBody);
                    if (!TextUtils.isEmpty(jsonStr)) {
                        SubResult result = null;
                        try {
                            result = new Gson().fromJson(jsonStr, SubResult.class);
                        } catch (Exception e) {
                            // If parsing throws, the method dismisses the dialog and returns
                            // early, so none of the count updates or dialogs run.
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (waitingDialog != null && waitingDialog.isShowing()) {
                                        waitingDialog.dismiss();
                                    }
                                }
                            });
                            return;
                        }

                        // The server reports success as the string "true". The new call and text
                        // totals replace the stored counts rather than adding to them, and are
                        // stored as strings.
                        if (result.result.equals("true")) {
                            CommonUser user = CommonUser.getCurrentUser();
                            user.setCallCount(String.valueOf(result.call_remaining));
                            user.setTextCount(String.valueOf(result.sms_remaining));
                            user.saveUserInfo();
                            refreshRemainingTip();
                            // Storing the order id as a key is what the acknowledgment listener's
                            // contains check reads. It is written only on success, so a failed
                            // submission can be retried on a later acknowledgment of the same
                            // order.
                            SettingsStore.getInstance().putBoolean(iapOrderId, true);
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToastMessage(IapActivity.this.getResources().getString(R.string.purchase_successful));
                                }
                            });
                        } else if ("subscription expired".equalsIgnoreCase(result.message)) {
                            // An expired-subscription reply offers to open NumberActivity and
                            // closes this screen. Any other non-true reply shows nothing beyond
                            // the dialog dismissal below.
                            DialogUtils.showSubExpiresDialog(IapActivity.this, new CustomDialog.ButtonListener() {
                                @Override
                                public void onPositive(CustomDialog dialog) {
                                    startActivity(new Intent(IapActivity.this, NumberActivity.class));
                                    finish();
                                }

                                @Override
                                public void onNegative(CustomDialog dialog) {

                                }
                            },
                                    null).show();
                        }
                    }

                    // Runs for every non-null body, whether it parsed to success, expiry or
                    // another result.
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (waitingDialog != null && waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }));
    }

    /**
     * Registers acknowledgment and error listeners on the Billing singleton, passing the activity
     * as the second argument. Inside the anonymous listeners, this refers to the listener object,
     * which is what the Kt helper calls receive.
     */
    private void initBilling() {
        Billing.INSTANCE.addPurchaseConfirmListener(new Billing.PurchaseConfirmListener() {
            @Override
            public void onSubAcknowledged(Purchase purchase) {
                PurchaseHandlersKt.handlePurchasePending(this, purchase);
            }

            @Override
            public void onOneTimeIapAcknowledged(Purchase purchase) {
                PurchaseHandlersKt.handlePurchaseConsumed(this, purchase);
            }

            @Override
            public void onConsumableIapAcknowledged(Purchase purchase) {
                PurchaseHandlersKt.handlePurchaseAcknowledged(this, purchase);
                // Only the first entry of purchase.getProducts() is compared. A submission needs both a buy
                // started here and an order key not yet in SettingsStore. The success event is
                // logged even when nothing is submitted.
                if (purchase.getProducts().get(0).equals("textfun_400minutes")) {
                    if (IapActivity.this.purchasePending) {
                        if (!SettingsStore.getInstance().contains(purchase.getOrderId())) {
                            submitPurchase(purchase.getProducts().get(0),
                                    purchase.getOrderId(),
                                    String.valueOf(purchase.getPurchaseTime()),
                                    purchase.getPurchaseToken());
                        }
                    }
                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "action_iap_min_success");
                }
                if (purchase.getProducts().get(0).equals("textfun_400text")) {
                    if (IapActivity.this.purchasePending) {
                        if (!SettingsStore.getInstance().contains(purchase.getOrderId())) {
                            submitPurchase(purchase.getProducts().get(0),
                                    purchase.getOrderId(),
                                    String.valueOf(purchase.getPurchaseTime()),
                                    purchase.getPurchaseToken());
                        }
                    }
                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "action_iap_text_success");
                }
                // The flag is cleared after any consumable acknowledgment, matching or not, so a
                // later acknowledgment that this screen did not start will not submit.
                IapActivity.this.purchasePending = false;
            }
        }, this);


        // Both error kinds update billing state first and then go through the same result handling
        // as a launch result.
        Billing.INSTANCE.addBillingFlowErrorListener(new Billing.BillingFlowErrorListener() {
            @Override
            public void onPurchaseError(int responseCode) {
                BillingStateKt.onRetryCountChanged(this, responseCode);
                handleBillingResult(responseCode);
            }

            @Override
            public void onProductDetailsError(int responseCode) {
                BillingStateKt.onConnectionStateChanged(this, responseCode);
                handleBillingResult(responseCode);
            }
        }, this);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.buy_expansion_pack);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        remainingTipView = (TextView) findViewById(R.id.tv_tip);
        refreshRemainingTip();
    }

    /**
     * Integer.valueOf throws NumberFormatException if either stored count is not an integer
     * string. For example, calls 10 and texts 50 get the highlighted style because calls are at
     * most 10, while calls 11 and texts 6 get the plain style.
     */
    private void refreshRemainingTip() {
        int callRemaining = Integer.valueOf(CommonUser.getCurrentUser().getCallCount());
        int smsRemaining = Integer.valueOf(CommonUser.getCurrentUser().getTextCount());
        if (callRemaining <= 10 || smsRemaining <= 5) {
            remainingTipView.setBackgroundResource(R.color.sub_iap_tip_bg);
            // The color value -1 is opaque white as an ARGB int, so the text is white on the tip
            // background and the background is white in the else branch.
            remainingTipView.setTextColor(-1);
        } else {
            remainingTipView.setBackgroundColor(-1);
            remainingTipView.setTextColor(getResources().getColor(R.color.sub_iap_tip));
        }
        // The format arguments pass the text count first and the call count second.
        remainingTipView.setText(getResources().getString(R.string.iap_remaining_tip, CommonUser.getCurrentUser().getTextCount(), CommonUser.getCurrentUser().getCallCount()));
    }

    /**
     * Inflates the description stub only on the first call, because a ViewStub can be inflated
     * once. Later calls just make the kept view visible again.
     */
    private void showDescription() {
        if (descStub == null) {
            descStub = findViewById(R.id.vs_desc);
            descView = (ViewGroup) descStub.inflate();
            knowButton = (TextView) descView.findViewById(R.id.tv_profile_know);
            knowButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                    // Returning true consumes the touch, and the view is hidden on the first event
                    // received, which is normally the press, not the release.
                    return true;
                }
            });
        }
        if (descView != null) {
            descView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Billing connects before the listeners are registered. initViews must run before anything
     * calls refreshRemainingTip, because that method writes to remainingTipView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);

        Billing.INSTANCE.connect();

        billingViewModel = new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(BillingViewModel.class);

        initViews();
        initToolbar();
        initBilling();
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_iap_entry");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.iap_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_desc:
                showDescription();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A code of 0 does nothing and leaves purchasePending set, so a successful launch stays
     * pending until the acknowledgment arrives. Any other code logs a failure event if a buy was
     * pending: texts when pendingProduct is the text pack, minutes for anything else.
     */
    private void handleBillingResult(int resultCode) {
        if (resultCode != 0) {
            if (purchasePending) {
                if (pendingProduct.equals("textfun_400text")) {
                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "action_iap_text_failed");
                } else {
                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "action_iap_min_failed");
                }
            }
            purchasePending = false;
            String toast = getResources().getString(R.string.sub_not_available);
            // Codes 2, 3 and 6 keep the generic not-available message and 7 switches to
            // sub_already. Every other nonzero code sets an empty string, so no toast is shown.
            switch (resultCode) {
                case 2:
                case 3:
                case 6:
                    break;
                case 7:
                    toast = getResources().getString(R.string.sub_already);
                    break;
                default:
                    toast = "";
            }
            if (!TextUtils.isEmpty(toast)) {
                ToastHelper.makeToast(this, toast, 0).show();
            }
        }
    }

    /**
     * Hides the description overlay if it has been inflated; before the first showDescription call
     * it does nothing.
     */
    public void onClickBlank(View view) {
        if (descView != null) {
            descView.setVisibility(View.GONE);
        }
    }

    public void onClickIKnow(View view) {
        onClickBlank(view);
    }

    public void onClickMinute(View view) {
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_iap_min");
        // The pending state must be set before the flow starts, because the launch result and
        // later callbacks read it.
        purchasePending = true;
        pendingProduct = "textfun_400minutes";
        billingViewModel.startBillingFlow("textfun_400minutes", new BillingViewModel.BillingFlowDraftCallback() {
            @Override
            public void onBillingFlowParamsReady(com.android.billingclient.api.BillingFlowParams productDetails) {
                // The launch return code goes straight to handleBillingResult. A zero code leaves
                // the buy pending until an acknowledgment or error callback arrives.
                int launchBillingResult = Billing.INSTANCE.launchBillingFlow(IapActivity.this, productDetails);
                handleBillingResult(launchBillingResult);
            }

            @Override
            public void onProductUnavailable(String productId) {
                OfferCallbacksKt.onOfferTokenUnavailable(this, productId);
            }
        });
    }

    public void onClickText(View view) {
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_iap_text");
        purchasePending = true;
        pendingProduct = "textfun_400text";
        billingViewModel.startBillingFlow("textfun_400text", new BillingViewModel.BillingFlowDraftCallback() {
            @Override
            public void onBillingFlowParamsReady(com.android.billingclient.api.BillingFlowParams productDetails) {
                int launchBillingResult = Billing.INSTANCE.launchBillingFlow(IapActivity.this, productDetails);
                handleBillingResult(launchBillingResult);
            }

            @Override
            public void onProductUnavailable(String productId) {
                OfferCallbacksKt.onOfferTokenUnavailable(this, productId);
            }
        });
    }
}
