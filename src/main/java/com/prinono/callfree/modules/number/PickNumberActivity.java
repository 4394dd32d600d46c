/*
 * Lets a signed-in user either buy a chosen phone number or renew the number they already hold,
 * after picking a plan from a list. onCreate sets the mode from the user's current number, the
 * "tf_number" extra and the expiry extra, then fills the plan list. The mode flag, the selected
 * row and its price are shared fields read by the adapter, the click handlers and the two request
 * methods. The action button compares the user's balance with the selected price, then either
 * shows a low-credit dialog or calls buyNumber or renew. Those methods post a signed request and,
 * on success, store the returned credit, post EventBus events and show a success dialog; the
 * onStart and onStop flag decides whether a response still reaches the screen.
 */
package com.prinono.callfree.modules.number;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.ToastUtils;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.event.RefreshUserInfoEvent;
import com.prinono.callfree.modules.event.UpdateCallNumUIEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.network.bean.BuyNumberResponse;
import com.prinono.callfree.network.bean.RenewResponse;
import com.textfun.text.free.call.R;

import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import app.util.LinkLogger;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.http.core.json.JsonUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickNumberActivity extends BaseActivity {
    private static final String TAG = "PickNumberActivity";
    private static final boolean DBG = false;
    /**
     * Request-map keys and an intent-extra key; PARAMS_EXPIRED holds the expiry time that onCreate
     * compares with the current clock.
     */
    public static final String PARAMS_PHONENUMBER = "PhoneNumber";
    public static final String PARAMS_PRODUCT = "product";
    public static final String PARAMS_EXPIRED = "expiredTime";
    public static final String PARAMS_EXPIRED_NOTI = "actionTime";
    private Toolbar mToolbar;
    private String mSelectNumber;
    /**
     * Row labels, loaded from the buy_number_type or renew_type array depending on the mode.
     */
    List<String> sListType;
    /**
     * Prices from renew_price, matched to sListType by index; the button parses the selected entry
     * with Double.parseDouble, so each entry must be a numeric string.
     */
    List<String> sListPrice;
    /**
     * Zero-based index of the selected row; the product sent to the server is this plus one, so
     * the default 1 sends product 2.
     */
    int mSelectedPosition = 1;
    /**
     * Replaced by a new loading dialog on each buy or renew request; hidden by the callbacks and
     * dismissed in onDestroy.
     */
    private Dialog mAuthProgressDialog;
    private String[] mTypeArray;
    private String mCurrentPrice;
    private CustomDialog mBuyNumDialog;
    private CustomDialog mLowCreditDialog;
    /**
     * True for buying a number, false for renewing mTextFunNumber; fixed once onCreate has run.
     */
    private boolean mIsBuyNumber;
    /**
     * The user's current number; stays null when the user is not logged in, which onCreate treats
     * as having no number.
     */
    private String mTextFunNumber;
    /**
     * Starts true and becomes false only between onStart and onStop; a response that arrives while
     * it is true only hides the loading dialog and is otherwise dropped.
     */
    private boolean mStopping = true;

    /**
     * Reads mIsBuyNumber for the title, so it must run after onCreate has set the mode, as it
     * does.
     */
    private void setupToolBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mIsBuyNumber) {
            mToolbar.setTitle(R.string.pick_your_number);
        } else {
            mToolbar.setTitle(R.string.tf_renewal_title);
        }
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_nav_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Cached child views of a plan row, kept on the row through setTag so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        TextView chargeType;
        TextView chargePrice;
        ImageView choiceIndicator;
    }

    /**
     * Shared by the buy and renew success paths; mIsBuyNumber picks the message, and the dialog is
     * kept in mBuyNumDialog so the button listeners can dismiss it.
     */
    private void showBuySuccessDialog() {
        View messageView = getLayoutInflater().inflate(R.layout.buy_number_success_dialog, null);
        TextView tv = (TextView) messageView.findViewById(R.id.buy_number_benifits);
        if (mIsBuyNumber) {
            tv.setText(getString(R.string.buy_number_benifits));
        } else {
            tv.setText(getString(R.string.renew_success));
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.congratulations));
        builder.setView(messageView);
        builder.setPositiveButtonText(R.string.btn_i_know);
        builder.setPositiveButtonColor(R.color.text_fun_buy_number_tips_positive_color);
        builder.setTitleColor(R.color.text_fun_buy_number_tips_title_color);
        builder.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onNegative(CustomDialog dialog) {
                mBuyNumDialog.dismiss();
            }

            @Override
            public void onPositive(CustomDialog dialog) {
                Intent intent = new Intent(PickNumberActivity.this, MainActivity.class);
                // SINGLE_TOP reuses MainActivity when it is already on top of the task instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                mBuyNumDialog.dismiss();
            }
        });
        mBuyNumDialog = builder.create();
        mBuyNumDialog.show();
    }

    /**
     * hadDollars is the current balance, shown in the message; a placeholder TextView is set as
     * the view and its text, size and colour are filled in after create().
     */
    private void showLowCreditBuyDialog(double hadDollars) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setView(new TextView(this));
        builder.setPositiveButtonText(R.string.sign_in_credits_title);
        builder.setPositiveButtonColor(R.color.text_fun_buy_number_tips_positive_color);
        builder.setButtonListener(new CustomDialog.ButtonListener() {

            @Override
            public void onNegative(CustomDialog dialog) {
                mLowCreditDialog.dismiss();
            }

            @Override
            public void onPositive(CustomDialog dialog) {
                Intent intent = new Intent(PickNumberActivity.this, MainActivity.class);
                intent.setAction("com.prinono.callfree.ACTION_SHOW_CREDIT");
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of starting a
                // new one, with the custom action attached.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                mLowCreditDialog.dismiss();
            }
        });
        mLowCreditDialog = builder.create();
        // The message view is only reachable after create(), which is why the text is set here and
        // not on the builder.
        TextView lcTv = (TextView) mLowCreditDialog.getMessageView();
        lcTv.setText(getString(R.string.low_credit_tips, CallUtils.formatCentsPrecise(PickNumberActivity.this, Double.valueOf(hadDollars), true)));
        Resources resources = getResources();
        lcTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_fun_text_fun_buy_number_tips_message_size));
        lcTv.setTextColor(resources.getColor(R.color.text_fun_buy_number_tips_title_color));
        mLowCreditDialog.show();
    }

    /**
     * Does nothing, with no feedback, when the user is logged out or the Twilio credential is
     * empty, so no dialog appears in those cases.
     */
    public void buyNumber() {
        CommonUser currentUser = CommonUser.getCurrentUser();
        if (!currentUser.isLogin()) {
            return;
        }
        String token = TwilioManager.getInstance().getCredential();

        if (TextUtils.isEmpty(token)){
            return;
        }
        mAuthProgressDialog = DialogUtils.createLoadingDialog(PickNumberActivity.this, getString(R.string.purchasing_number));
        if (mAuthProgressDialog != null) {
            mAuthProgressDialog.show();
        }
        currentUser.getUid();
        Map<String, Object> req = new HashMap<String, Object>();
        // Converts the zero-based row to the product number, e.g. row 0 sends 1 and row 2 sends 3.
        int product = mSelectedPosition + 1;
        String loginType = currentUser.getLoginType();
        req.put(PARAMS_PHONENUMBER, mSelectNumber);
        req.put(PARAMS_PRODUCT, product);
        req.put("type", loginType);
        // The digest covers number, product, login type, token, app signature hash and key
        // concatenated in this order; the token goes only into the digest, not into the map, and
        // any change to the order or the fields changes the signature.
        String md5 = RequestSigner.md5((mSelectNumber + product
                + loginType + token + CallUtils.getAppSignatureHashFor(this) + CipherUtils.getCipherKeyFromJNI()).getBytes());
        req.put("md5", md5);
        ApiRequests.postTokenized(req, new ApiCallback(new ResultCallback() {

            @Override
            public void onSuccess(String body) {
                // The spinner is hidden before the mStopping check so it does not stay up when the
                // response is dropped.
                if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing())
                    mAuthProgressDialog.hide();
                if (mStopping) {
                    return;
                }
                try {
                    if (body != null) {
                        // A body that cannot be parsed throws and lands in the catch below, which
                        // logs, shows the failure toast and writes a warning.
                        BuyNumberResponse resp = JsonUtils.fromJson(body, BuyNumberResponse.class);

                        boolean buyResult = resp.getResult();
                        double currentCredits = resp.getCredit();
                        if (buyResult) {
                            // The server's returned credit replaces the local balance instead of
                            // subtracting the price on the device.
                            currentUser.setDollars(currentCredits);
                            EventBus.getDefault().post(new UpdateCallNumUIEvent());
                            EventBus.getDefault().post(new RefreshUserInfoEvent());
                            Bundle param = new Bundle();
                            param.putString("param", CallFreeApplication.getInstance().getRegion());
                            AnalyticsTracker.logEventWithBundle(PickNumberActivity.this, "tf_buy_number_successs", param);
                            showBuySuccessDialog();

                            // Clears the stored number-timeout reminder flag after a successful
                            // purchase; commit() writes it synchronously.
                            SettingsStore.getInstance().getEditor().putBoolean("showNumberTimeOutReminder", false).commit();
                        } else {
                            AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_buy_number_failed");
                            ToastUtils.showToastMessage(getString(R.string.buy_number_failed));
                        }
                    } else {
                        // A null body is only logged as a failure; unlike the other failure paths
                        // it shows no toast.
                        AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_buy_number_failed");
                    }
                } catch (Exception e) {
                    AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_buy_number_failed");
                    ToastUtils.showToastMessage(getString(R.string.buy_number_failed));
                    LinkLogger.warn("", "Buy the number: " + mSelectNumber + " failed, please try again.");
                }

            }

            @Override
            public void onFault(String errorMessage, Throwable throwable) {
                AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_buy_number_failed");
                if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing())
                    mAuthProgressDialog.hide();
                ApiRequests.showErrorDialog(PickNumberActivity.this, 2);
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_number_layout);
        CommonUser currentUser = CommonUser.getCurrentUser();
        if (currentUser.isLogin()) {
            mTextFunNumber = currentUser.getTFPhoneNum(true);
        }
        Intent it = getIntent();
        // A missing extra gives 0, and the expiredTime > 0 test then never redirects.
        long expiredTime = it.getLongExtra(PARAMS_EXPIRED, 0);
        long currentTime = System.currentTimeMillis();

        mSelectNumber = getIntent().getStringExtra("tf_number");

        if (TextUtils.isEmpty(mTextFunNumber)) {
            // Example: expiredTime 1000 and a current time of 2000 redirect, while expiredTime 0
            // falls through to buying.
            if (expiredTime > 0 && currentTime > expiredTime) {
                Intent intent = new Intent(this, NumberActivity.class);
                startActivity(intent);
                this.finish();
                return;
            }
            mIsBuyNumber = true;
        } else if (!TextUtils.isEmpty(mSelectNumber)) {
            mIsBuyNumber = true;
        } else {
            mIsBuyNumber = false;
        }

        final TextView tvtips = (TextView) findViewById(R.id.pick_number_tv1);
        final TextView tvphone = (TextView) findViewById(R.id.pick_number_tv2);
        final TextView tvwarn = (TextView) findViewById(R.id.pick_number_tv3);
        // Buy mode shows the number from the extra; renew mode shows the user's own number, swaps
        // the tip text and hides the warning line.
        if (mIsBuyNumber) {
            mSelectNumber = getIntent().getStringExtra("tf_number");
            tvphone.setText(PhoneNumberUtils2.formatPhoneNumber("+" + mSelectNumber));
        } else {
            tvtips.setText(getString(R.string.renew_number_text1));
            tvphone.setText(PhoneNumberUtils2.formatPhoneNumber("+" + mTextFunNumber));
            tvwarn.setVisibility(View.INVISIBLE);
        }

        // Restores the last row picked, even across launches; sListPrice.get below throws if the
        // stored index is outside the price array.
        mSelectedPosition = SettingsStore.getInstance().getInt("renew_mothod_select_position", 1);

        if (mIsBuyNumber) {
            mTypeArray = getResources().getStringArray(R.array.buy_number_type);
        } else {
            mTypeArray = getResources().getStringArray(R.array.renew_type);
        }
        sListType = Arrays.asList(mTypeArray);
        // Prices come from renew_price in both modes, so each label array must have the same
        // length and order as this array.
        String[] priceArray = getResources().getStringArray(R.array.renew_price);

        sListPrice = Arrays.asList(priceArray);

        mCurrentPrice = sListPrice.get(mSelectedPosition);

        final ListView listView = (ListView) findViewById(R.id.number_type_listview);
        final ShowRenewTypeAdapter showRenewTypeAdapter = new ShowRenewTypeAdapter();
        listView.setAdapter(showRenewTypeAdapter);
        // Saves the tapped row, updates the price and redraws the list so the selected indicator
        // moves to the new row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                mSelectedPosition = position;
                SettingsStore.getInstance().putInt("renew_mothod_select_position", mSelectedPosition);
                mCurrentPrice = sListPrice.get(mSelectedPosition);
                showRenewTypeAdapter.notifyDataSetChanged();
            }
        });

        setupToolBar();

        Button button = (Button) findViewById(R.id.get_number);
        if (mIsBuyNumber) {
            button.setText(getString(R.string.get_number));
        } else {
            button.setText(getString(R.string.renew));
        }

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the user object read when onCreate ran, so a logged-out user gets no
                // response from the button.
                if(currentUser.isLogin()) {
                    double hadDollars = currentUser.getDollars();
                    double price = Double.parseDouble(mCurrentPrice);
                    // Example: a balance of 1.5 against a price of "2" opens the low-credit
                    // dialog; a balance of 2 against the same price goes ahead.
                    if (hadDollars < price) {
                        showLowCreditBuyDialog(hadDollars);
                        return;
                    }

                    if (mIsBuyNumber) {
                        buyNumber();
                    } else {
                        renew();
                    }
                }


            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing()) {
            mAuthProgressDialog.dismiss();
        }
    }

    /**
     * Draws one row per sListType entry, with the price taken from sListPrice at the same index.
     */
    private class ShowRenewTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sListType.size();
        }

        @Override
        public Object getItem(int position) {
            return sListType.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the label's hash, so two rows with the same label share an id.
            return sListType.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.renew_method_item, parent, false);
                holder = new ViewHolder();
                holder.chargeType = (TextView) convertView.findViewById(R.id.sms_charge_type);
                holder.chargePrice = (TextView) convertView.findViewById(R.id.sms_charge_price);
                holder.choiceIndicator = (ImageView) convertView.findViewById(R.id.choice_which_type_indicator);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.chargeType.setText(sListType.get(position));
            // Formats the raw price string through CallUtils for display; the unformatted string
            // is kept for the balance comparison.
            holder.chargePrice.setText(CallUtils.formatCentsFromString(PickNumberActivity.this, sListPrice.get(position), true));
            holder.choiceIndicator.setVisibility(View.VISIBLE);
            // The indicator is always made visible and only its image changes, so recycled rows
            // keep the right state.
            if (mSelectedPosition == position) {
                holder.choiceIndicator.setImageResource(R.drawable.ic_selected_circle_pry_clr);
            } else {
                holder.choiceIndicator.setImageResource(R.drawable.ic_con_unselected);
            }


            return convertView;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the window in which request callbacks may update the screen.
        mStopping = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopping = true;
    }

    /**
     * Same guards, loading dialog and response handling as buyNumber, but for the user's current
     * number; it also sends the registered area and "num" and posts through postReport.
     */
    public void renew() {
        CommonUser currentUser = CommonUser.getCurrentUser();
        if (!currentUser.isLogin()) {
            return;
        }
        String token = TwilioManager.getInstance().getCredential();

        if (TextUtils.isEmpty(token)){
            return;
        }
        mAuthProgressDialog = DialogUtils.createLoadingDialog(PickNumberActivity.this, getString(R.string.renewing));
        if (mAuthProgressDialog != null) {
            mAuthProgressDialog.show();
        }
        Map<String, Object> req = new HashMap<String, Object>();
        String area = currentUser.getRegArea();
        String num = currentUser.getNumParam();
        int product = mSelectedPosition + 1;
        String loginType = currentUser.getLoginType();

        // For the "device" login type the area is blanked before it reaches both the map and the
        // digest, so the two still match.
        if("device".equals(loginType)){
            area = "";
        }

        req.put("area", area);
        req.put("num", num);
        req.put(PARAMS_PHONENUMBER, mTextFunNumber);
        req.put(PARAMS_PRODUCT, product);
        req.put("type", loginType);
        // Digest order here is area, num, current number, product, login type, token, app
        // signature hash and key; the token again goes only into the digest.
        String md5 = RequestSigner.md5((area + num + mTextFunNumber +
                product + loginType + token + CallUtils.getAppSignatureHashFor(this) + CipherUtils.getCipherKeyFromJNI()).getBytes());
        req.put("md5", md5);
        ApiRequests.postReport(req, new ApiCallback(new ResultCallback() {

            @Override
            public void onSuccess(String body) {
                if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing())
                    mAuthProgressDialog.hide();
                if (mStopping) {
                    return;
                }
                try {
                    if (body != null) {
                        RenewResponse resp = JsonUtils.fromJson(body, RenewResponse.class);

                        boolean result = resp.getResult();
                        double currentCredits = resp.getCredit();
                        if (result) {
                            // Unlike a purchase, a successful renewal posts only
                            // RefreshUserInfoEvent and leaves the timeout reminder flag unchanged.
                            currentUser.setDollars(currentCredits);
                            EventBus.getDefault().post(new RefreshUserInfoEvent());
                            AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_renew_number_successs");
                            showBuySuccessDialog();
                        } else {
                            AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_renew_number_failed");
                            ToastUtils.showToastMessage(getString(R.string.renew_number_failed));
                        }
                    } else {
                        AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_renew_number_failed");
                    }
                } catch (Exception e) {
                    AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_renew_number_failed");
                    ToastUtils.showToastMessage(getString(R.string.renew_number_failed));
                    LinkLogger.warn("", "Renew the number: " + mTextFunNumber + " failed, please try again.");
                }

            }

            @Override
            public void onFault(String errorMessage, Throwable throwable) {
                AnalyticsTracker.logEvent(PickNumberActivity.this, "tf_renew_number_failed");
                if (mAuthProgressDialog != null && mAuthProgressDialog.isShowing())
                    mAuthProgressDialog.hide();
                // Same failure path as buyNumber: log the event, hide the spinner, then show the
                // shared error dialog with code 2.
                ApiRequests.showErrorDialog(PickNumberActivity.this, 2);
            }
        }));
    }

}
