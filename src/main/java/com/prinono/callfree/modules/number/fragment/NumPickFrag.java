/*
 * Lets the user type a three-digit area code on an on-screen keypad, fetches candidate phone
 * numbers for it, and then obtains the chosen number through a purchase flow. Each keypad digit
 * fills the next of three slots, and the third digit triggers getNumbers, which fills mNumberList
 * and pages it into mShowList for NumberAdapter. Tapping the pick button routes to
 * selectedEnterSubscirbe, which chooses one of three paths: opening SubscribeActivity,
 * supplementNumber with a stored purchase, or retrySubscribe with a purchase that was recorded as
 * failed. A failed purchase is shared through the mFailed* fields, the hasFailedOrder flag and
 * SettingsStore keys, so it survives across fragment instances. mStopping, set by onStart and
 * onStop, keeps number-list callbacks from touching views while the fragment is stopped.
 */
package com.prinono.callfree.modules.number.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Observable;
import okhttp3.ResponseBody;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.external.views.PasswordTextView;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.billing.BillingManager;
import com.prinono.callfree.modules.billing.SubResult;
import com.prinono.callfree.modules.billing.SubscribeActivity;
import com.prinono.callfree.modules.entity.NumberData;
import com.prinono.callfree.modules.entity.NumberGroupData;
import com.prinono.callfree.modules.entity.NumberParameter;
import com.prinono.callfree.modules.event.OnGetSubscriptionInfoEvent;
import com.prinono.callfree.modules.event.OnRefreshUserInfoEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.number.FreeNumber;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.modules.number.NumberFragment;
import com.prinono.callfree.modules.number.NumberParamManager;
import com.prinono.callfree.network.api.ApiService;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.prinono.callfree.util.ToastUtils;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;
import app.net.sign.RequestSigner;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.net.retrofit.http.RetrofitFactory;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择号码界面
 */
public class NumPickFrag extends NumberFragment implements View.OnClickListener {

  /**
   * Upper bound used by retryIfNecessary: it checks mHasRetry with a strict greater-than before
   * resetting, so up to four automatic retries follow the first request.
   */
  private static final int MAX_RETRY_COUNT = 3;
  private static final boolean DBG = false;

  /**
   * Full server result for the last area code. It is replaced on every successful parse, including
   * when the server answers with result "false".
   */
  private List<NumberData> mNumberList = new ArrayList<>();
  private List<String> mShowList = new ArrayList<>();
  /**
   * Number of pages of COUNT entries. For example, 23 numbers give 23 / 10 = 2 full pages plus a
   * remainder of 3, so mMaxIndex is 3.
   */
  private int mMaxIndex = 0;
  private int mCurrentIndex = 0;
  private NumberAdapter mAdapter;
  private TextView mPickNumTV;
  /**
   * Page size used both for paging in getNumbers and for slicing in buildCurrentArray.
   */
  private int COUNT = 10;
  private View mViewContainer;
  /**
   * Starts true so that callbacks arriving before onStart are ignored. onStart clears it and
   * onStop sets it again.
   */
  private boolean mStopping = true;
  /**
   * Handles the pick button and the clear-area-code button. The keypad and country row go through
   * the fragment's own onClick instead.
   */
  private View.OnClickListener mViewListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.num_pick: {
          // Picking requires at least one loaded number in either list. Otherwise the tap does
          // nothing.
          if (mNumberList.size() > 0 || mFreeNumberList.size() > 0) {
            if (view.getId() == R.id.num_pick) {
              // Returns null when the adapter's focus index is beyond the current page, and the
              // empty check then drops the tap.
              String number = mAdapter.getFocusNumber();
              if (!TextUtils.isEmpty(number)) {
                // The listener must have been set through setListener before a pick proceeds. The
                // chosen number is stored in mNumber, which the purchase requests later send as
                // "num".
                if (mFragmentListener != null) {
                  mNumber = number;
                  isNeedSubscribe();
                  AnalyticsTracker.logEvent(getActivity(), "tf_get_number_now");
                }
              }
            }
          }
          break;
        }
        // Returns from the result list to the keypad state and always empties all three digit
        // slots, even when the keypad is already showing.
        case R.id.num_area_remove: {
          if (mInputResultLayout.getVisibility() == View.VISIBLE) {
            mInputResultLayout.setVisibility(View.INVISIBLE);
            mDigitalKBLayout.setVisibility(View.VISIBLE);
            mInputHintLayout.setVisibility(View.VISIBLE);
            mInputErrorLayout.setVisibility(View.INVISIBLE);
          }
          clearText();
          break;

        }
      }
    }
  };
  private View mUnderLine1;
  private View mUnderLine2;
  private View mUnderLine3;

  private Dialog mGetNumberProgressDialog;
  private View mInputResultLayout;
  private CustomDialog mBuyNumDialog;
  private NumberParameter mParameter;
  private String mAreaCode;
  private PasswordTextView mETAreaCode1;
  private PasswordTextView mETAreaCode2;
  private PasswordTextView mETAreaCode3;
  private LinearLayout mDigitalKBLayout;
  private String mNumber;
  private NumberFragment.FragmentListener mFragmentListener;
  private String mParamsIso;
  private List<FreeNumber> mFreeNumberList = new ArrayList<>();
  private boolean mResultPanelIsShowing = false;
  private CustomDialog mChooseCountryDialog;
  private ImageView mCountryImg;
  private View mInputHintLayout;
  private View mInputErrorLayout;
  private TextView mInputErrorTv;

  /**
   * SettingsStore keys under which a failed purchase is persisted by saveFailedOrderIfNecessary,
   * read back by checkFailedOrder and deleted by removeFailedOrder.
   */
  private static String FAILED_ORDER_ID = "failed_order_id";
  private static String FAILED_PURCHASE_TIME = "failed_purchase_time";
  private static String FAILED_PURCHASE_TOKEN = "failed_purchase_token";
  private static String FAILED_SKU = "failed_sku";

  /**
   * Details of a purchase whose number assignment failed. They are filled from SettingsStore or
   * from SubscribeActivity's result extras, and retrySubscribe sends them.
   */
  private String mFailedOrderId;
  private String mFailedPurchaseTime;
  private String mFailedPurchaseToken;
  private String mFailedSku;
  /**
   * Request code for SubscribeActivity. onActivityResult only reacts to results carrying this
   * code.
   */
  private static final int SUB_REQUEST_CODE = 8002;
  /**
   * Result code meaning the purchase went through but no number was assigned. onActivityResult
   * then records the order as failed.
   */
  public static final int SUB_SUCCESS_GIVE_NUMBER_FAILED = 8003;
  /**
   * When true, a pick goes to retrySubscribe with the stored failed order instead of starting a
   * new purchase.
   */
  private boolean hasFailedOrder = false;
  private CustomDialog mReminderDialog = null;
  private Dialog waiting = null;
  /**
   * Counts automatic retries in retryIfNecessary. It is reset to 0 once the limit is passed and
   * the reminder is shown.
   */
  private int mHasRetry = 0;
  public static final String TAG = "NumPickFrag";
  /**
   * Loading dialog for supplementNumber, kept apart from waiting, which belongs to retrySubscribe.
   */
  private Dialog waiting1 = null;

  /**
   * 构建当前页显示的数据列表
   */
  private void buildCurrentArray() {
    // With an empty result the previous page in mShowList is left untouched.
    if (mNumberList.size() <= 0) {
      return;
    }
    int start_index;
    mShowList.clear();
    // Takes the slice [mCurrentIndex * COUNT, mCurrentIndex * COUNT + COUNT) and skips indices
    // past the end of the list. For example, page 0 of 23 numbers yields entries 0 to 9, and page
    // 2 yields only entries 20 to 22.
    start_index = mCurrentIndex * COUNT;
    for (int i = start_index; i < mCurrentIndex * COUNT + COUNT; i++) {
      if (i < mNumberList.size()) {
        mShowList.add(mNumberList.get(i).getPhone_number());
      }
    }//end of for
  }

  /**
   * Restores a failed purchase saved by an earlier instance. Called from onCreateView so the flag
   * is set before the user can pick a number.
   */
  private void checkFailedOrder() {
    mFailedOrderId = SettingsStore.getInstance().getString(FAILED_ORDER_ID);
    mFailedPurchaseTime = SettingsStore.getInstance().getString(FAILED_PURCHASE_TIME);
    mFailedPurchaseToken = SettingsStore.getInstance().getString(FAILED_PURCHASE_TOKEN);
    mFailedSku = SettingsStore.getInstance().getString(FAILED_SKU);
    // The order id, purchase time and token must all be non-empty to count as a failed order. The
    // sku may be missing.
    if (!TextUtils.isEmpty(mFailedOrderId)
        && !TextUtils.isEmpty(mFailedPurchaseTime)
        && !TextUtils.isEmpty(mFailedPurchaseToken)) {
      hasFailedOrder = true;
    } else {
      hasFailedOrder = false;
    }
  }

  /**
   * 清除号码区的文本
   */
  private void clearText() {
    // Clears the red error underline before emptying the slots, so a fresh attempt starts with the
    // normal look.
    showNormalUnderLine();
    mETAreaCode1.setTextContent("");
    mETAreaCode2.setTextContent("");
    mETAreaCode3.setTextContent("");
  }

  /**
   * Uses the button's label as the digit, so the keypad buttons must show exactly one digit each.
   */
  private void clickNumber(Button button) {
    String number = button.getText().toString();
    setText("" + number);
  }

  @Override
  public void onBackPressed() {
    AnalyticsTracker.logEvent(getActivity(), "tf_area_code_back");
  }

  /**
   * 删除一位号码
   */
  private void deleteNumber() {
    deleteText();
  }

  /**
   * 删除文本
   */
  private void deleteText() {
    // Clears the last filled slot first (3, then 2, then 1), acting as a backspace. With all slots
    // empty it does nothing.
    if (!TextUtils.isEmpty(mETAreaCode3.getTextContent())) {
      mETAreaCode3.setTextContent("");
    } else if (!TextUtils.isEmpty(mETAreaCode2.getTextContent())) {
      mETAreaCode2.setTextContent("");
    } else if (!TextUtils.isEmpty(mETAreaCode1.getTextContent())) {
      mETAreaCode1.setTextContent("");
      // The underline only returns to normal once every slot is empty.
      showNormalUnderLine();
    }
  }

  /**
   * 从服务器获取号码列表
   */
  private void getNumbers() {
    // mParameter must already hold the area code, country and login type. setText and the country
    // dialog set them just before calling here.
    Map params = NumberParamManager.buildParam(getContext(), mParameter);
    // Both callbacks update views, so they check mStopping and skip all UI work once the fragment
    // has stopped.
    ApiRequests.postUserInfo(params, new ApiCallback(new ResultCallback() {
      @Override
      public void onFault(String message, Throwable fault) {
        if (!mStopping) {
          showRedUnderLine();
          showErrorHint(getString(R.string.number_pick_get_error_hint));
        }
      }

      @Override
      public void onSuccess(String response) {
        // A response that arrives after onStop is dropped without parsing. The previous list and
        // views stay as they were.
        if (mStopping) {
          return;
        }
        StringBuilder ret = new StringBuilder().append(response);
        try {
          // A missing result field or numbers list throws a NullPointerException inside this try.
          // It is then handled like a parse error by the catch below.
          NumberGroupData numberGroupData = new Gson().fromJson(ret.toString(), NumberGroupData.class);
          String success = numberGroupData.getResult();
          mNumberList = numberGroupData.getNumbers();
          int total_size = mNumberList.size();
          // Integer division gives the number of full pages. The remainder computed below adds one
          // more page for a partial last page.
          int page_count = total_size / COUNT;
          // A result of "false" is shown as an invalid area code, with the digits echoed in the
          // hint and a red underline.
          if (success.equals("false")) {
            AnalyticsTracker.logEvent(getActivity(), "tf_area_code_error");
            showRedUnderLine();
            showErrorHint(getString(R.string.number_pick_input_error_hint, mAreaCode));
          } else {
            // Resets to the first page, so a new area code always opens on page 0.
            mShowList.clear();
            showNormalUnderLine();
            int a = mNumberList.size() % COUNT;
            mCurrentIndex = 0;
            mMaxIndex = a > 0 ? page_count + 1 : page_count;
            buildCurrentArray();
            mAdapter.notifyDataSetChanged();
            mInputResultLayout.setVisibility(View.VISIBLE);
            mResultPanelIsShowing = true;
            // With numbers to show, the keypad, hint and error areas are hidden so the list takes
            // the screen. An empty list instead shows a "no numbers" message and keeps the keypad
            // visible.
            if (mShowList.size() > 0) {
              if (mGetNumberProgressDialog != null && mGetNumberProgressDialog.isShowing()) {
                mGetNumberProgressDialog.hide();
              }
              mDigitalKBLayout.setVisibility(View.INVISIBLE);
              mInputErrorLayout.setVisibility(View.INVISIBLE);
              mInputHintLayout.setVisibility(View.INVISIBLE);
            } else {
              String message = getString(R.string.number_pick_no_provide, mAreaCode);
              showErrorHint(message);
              mDigitalKBLayout.setVisibility(View.VISIBLE);
            }
          }
        } catch (Exception e) {
          // Reached when the response is not valid JSON for NumberGroupData or lacks expected
          // fields. The user sees the generic fetch error.
          e.printStackTrace();
          //两种情况，请求不到号码，或者解析出错
          AnalyticsTracker.logEvent(getActivity(), "tf_random_number_error");
          showRedUnderLine();
          showErrorHint(getString(R.string.number_pick_get_error_hint));
        }
      }
    }));
    // Runs right after the request is issued. It hides any previous results and shows the loading
    // dialog, which showErrorHint or a non-empty result later hides.
    mInputResultLayout.setVisibility(View.INVISIBLE);
    // Any exception from showing the dialog is swallowed, so the request still goes ahead without
    // a visible spinner.
    try {
      if (mGetNumberProgressDialog != null) {
        mGetNumberProgressDialog.show();
      }
    } catch (Exception e) {
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // RESULT_OK means the subscription and number assignment both completed, so the hosting page
    // is closed. NumberActivity is closed through its own finishThisPage.
    if (requestCode == SUB_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        if (getActivity() instanceof NumberActivity) {
          ((NumberActivity) getActivity()).finishThisPage();
        } else {
          getActivity().finish();
        }
      } else if (resultCode == SUB_SUCCESS_GIVE_NUMBER_FAILED) {
        // The extras "orderId", "time", "token" and "sku" supply the failed purchase. If data is
        // null, the flag is still set but the fields keep their earlier values.
        hasFailedOrder = true;
        if (data != null) {
          mFailedOrderId = data.getStringExtra("orderId");
          mFailedPurchaseTime = data.getStringExtra("time");
          mFailedPurchaseToken = data.getStringExtra("token");
          mFailedSku = data.getStringExtra("sku");
        }
        showReminderDialog();
      }
    }
  }

  @Override
  public void onClick(View view) {
    // Keypad digits, backspace and the country row share this handler. The pick and clear buttons
    // use mViewListener.
    switch (view.getId()) {
      case R.id.number_0:
      case R.id.number_1:
      case R.id.number_2:
      case R.id.number_3:
      case R.id.number_4:
      case R.id.number_5:
      case R.id.number_6:
      case R.id.number_7:
      case R.id.number_8:
      case R.id.number_9:
        clickNumber((Button) view);
        break;
      case R.id.number_del:
        deleteNumber();
        break;
      case R.id.country_layout:
        showChooseCountryDialog();
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fresh parameter object per fragment instance. setText later fills in the area code,
    // country and login type.
    mParameter = new NumberParameter();
    NumberParamManager.resetParameter(mParameter);
    // The last chosen country is restored from preferences, with "US" when nothing has been saved.
    mParamsIso = SettingsStore.getInstance().getString("pref_pick_num_country_iso", "US");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mViewContainer = inflater.inflate(R.layout.num_pick_layout, container, false);
    // Must run after inflation because it looks up views inside mViewContainer. It also creates
    // mAdapter, which the click handlers rely on.
    initialRes();
    mGetNumberProgressDialog = DialogUtils.createLoadingDialog(getContext(), getString(R.string.Waiting));
    mETAreaCode1 = (PasswordTextView) mViewContainer.findViewById(R.id.et_areacode1);
    mETAreaCode2 = (PasswordTextView) mViewContainer.findViewById(R.id.et_areacode2);
    mETAreaCode3 = (PasswordTextView) mViewContainer.findViewById(R.id.et_areacode3);
    mDigitalKBLayout = (LinearLayout) mViewContainer.findViewById(R.id.digital_kb);
    mUnderLine1 = mViewContainer.findViewById(R.id.underline1);
    mUnderLine2 = mViewContainer.findViewById(R.id.underline2);
    mUnderLine3 = mViewContainer.findViewById(R.id.underline3);
    mCountryImg = mViewContainer.findViewById(R.id.country_img);
    // Needs mCountryImg, so it comes after the lookup above. It only changes the image when the
    // ISO code is "US".
    refreshCountryImg();

    mViewContainer.findViewById(R.id.number_0).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_1).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_2).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_3).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_4).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_5).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_6).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_7).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_8).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_9).setOnClickListener(this);
    mViewContainer.findViewById(R.id.number_del).setOnClickListener(this);
    mViewContainer.findViewById(R.id.country_layout).setOnClickListener(this);
    // The back key only hides the loading dialog. Returning false lets the dialog's default back
    // handling run as well.
    mGetNumberProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
          if (mGetNumberProgressDialog != null && mGetNumberProgressDialog.isShowing()) {
            mGetNumberProgressDialog.hide();
          }
        }
        return false;
      }
    });
    // Run before the view is returned, so hasFailedOrder reflects any persisted failed purchase
    // before the first pick.
    checkFailedOrder();
    return mViewContainer;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Each dialog reference is dropped after dismissal so later calls create a new one. waiting
    // and waiting1 are dismissed whether or not they are showing.
    if (mGetNumberProgressDialog != null && mGetNumberProgressDialog.isShowing()) {
      mGetNumberProgressDialog.dismiss();
      mGetNumberProgressDialog = null;
    }
    if (mChooseCountryDialog != null && mChooseCountryDialog.isShowing()) {
      mChooseCountryDialog.dismiss();
      mChooseCountryDialog = null;
    }

    if (waiting != null) {
      waiting.dismiss();
      waiting = null;
    }
    if (waiting1 != null) {
      waiting1.dismiss();
      waiting1 = null;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // From here on, getNumbers callbacks are allowed to update the views.
    mStopping = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    mStopping = true;
  }

  /**
   * 初始化数据
   */
  private void initialRes() {
    ListView list = (ListView) mViewContainer.findViewById(R.id.num_pick_list);
    // Tapping a row only moves the adapter's focus and redraws. The number is taken when the pick
    // button is pressed.
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        mAdapter.setTargetIndex(i);
        mAdapter.notifyDataSetChanged();
      }
    });
    mAdapter = new NumberAdapter();
    list.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
    // The pick text view and the clear button share mViewListener, which tells them apart by view
    // id.
    mPickNumTV = (TextView) mViewContainer.findViewById(R.id.num_pick);
    mPickNumTV.setOnClickListener(mViewListener);
    mViewContainer.findViewById(R.id.num_area_remove).setOnClickListener(mViewListener);
    mInputResultLayout = mViewContainer.findViewById(R.id.number_layout);
    mInputHintLayout = mViewContainer.findViewById(R.id.pick_input_hint_layout);
    mInputErrorLayout = mViewContainer.findViewById(R.id.pick_input_error_layout);
    mInputErrorTv = mViewContainer.findViewById(R.id.pick_input_error_text);
  }

  /**
   * 是否需要订阅
   */
  private void isNeedSubscribe() {
    // Every pick currently goes straight to the purchase routing, with no extra check here.
    selectedEnterSubscirbe();
  }

  public void getNumberList() {
    getNumbers();
  }

  private void refreshCountryImg() {
    // Only the "US" code has an image here. For any other code the image stays as it was.
    if (TextUtils.equals(mParamsIso, "US")) {
      mCountryImg.setImageResource(R.drawable.ic_country_us);
    }
  }

  public void removeFailedOrder() {
    // Does nothing unless a failed order is flagged. When flagged, it deletes the persisted keys
    // and clears the flag.
    if (!hasFailedOrder)
      return;
    SettingsStore.getInstance().remove(FAILED_ORDER_ID);
    SettingsStore.getInstance().remove(FAILED_PURCHASE_TIME);
    SettingsStore.getInstance().remove(FAILED_PURCHASE_TOKEN);
    SettingsStore.getInstance().remove(FAILED_SKU);
    hasFailedOrder = false;
  }

  private void retryIfNecessary() {
    // Strict greater-than: with MAX_RETRY_COUNT 3, mHasRetry goes 1, 2, 3, 4 across four retries.
    // The fifth qualifying failure sees 4 > 3, resets the counter and shows the reminder.
    if (mHasRetry > MAX_RETRY_COUNT) {
      mHasRetry = 0;
      showReminderDialog();
    } else {
      // The counter is increased before the request is sent, and analytics records the order id of
      // each retry.
      mHasRetry++;
      retrySubscribe();
      Bundle bundle = new Bundle();
      bundle.putString("orderid", mFailedOrderId);
      AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(),
          "sub_buy_num_retry", bundle);
    }
  }

  private void retrySubscribe() {
    // The loading dialog is created once and reused. It is shown only if it is not already
    // visible, so repeated retries do not stack dialogs.
    if (waiting == null) {
      waiting = DialogUtils.createLoadingDialog(getContext(), getString(R.string.Waiting));
    }
    if (!waiting.isShowing()) {
      waiting.show();
    }
    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "sub_buy_num_failed_remaing");
    // getAccountKitInfo is dereferenced here without the null check that supplementNumber does
    // first.
    String quickToken = TextFunUtils.getAccountKitInfo().getQuickToken();
    String uid = CommonUser.getCurrentUser().getUid();
    Map<String, String> paramForUrl = new HashMap<>();
    paramForUrl.put("uid", uid);
    paramForUrl.put("num", mNumber);
    paramForUrl.put("device", quickToken);
    paramForUrl.put("order", mFailedOrderId);
    paramForUrl.put("token", mFailedPurchaseToken);
    paramForUrl.put("package", getContext().getPackageName());
    paramForUrl.put("product", mFailedSku);
    paramForUrl.put("time", mFailedPurchaseTime);
    // The md5 is taken over this exact concatenation: uid, device token, order, package, number,
    // sku, token, then the key from CipherUtils. Changing the order or the fields changes the md5
    // value sent with the request.
    String beforeEncode =
        uid + quickToken + mFailedOrderId + getContext().getPackageName() + mNumber + mFailedSku
            + mFailedPurchaseToken + CipherUtils.getCipherKeyFromJNI();
    // The digest goes into the "md5" parameter alongside the other fields. The auth headers come
    // separately from ApiRequests.
    String md5 = RequestSigner.md5(beforeEncode.getBytes());
    paramForUrl.put("md5", md5);

    // createService must run before getService so that getService returns an ApiService instance
    // for the cast below.
    Map<String, String> headerParams = ApiRequests.buildAuthParams(uid);
    RetrofitFactory retrofitFactory = RetrofitFactory.getInstance();
    retrofitFactory.createService(ApiService.class);
    Observable<ResponseBody> call =
        ((ApiService) retrofitFactory.getService()).subscription(headerParams, (Map) paramForUrl);
    // subscribeWithRetry carries the request. onFault only hides the spinner and shows a toast,
    // leaving the failed order flagged for the next pick.
    RetrofitFactory.getInstance().subscribeWithRetry(call, new ApiCallback(new ResultCallback() {
      @Override
      public void onFault(String message, Throwable fault) {
        if (waiting != null && waiting.isShowing()) {
          waiting.dismiss();
        }
        ToastUtils.showToastMessage(CallFreeApplication.getInstance().getResources().getString(R.string.retry_sub_fail));
      }

      @Override
      public void onSuccess(String response) {
        SubResult subResult;
        // A null response leads to no action at all. An empty body is treated as a failure and
        // shows the reminder.
        if (response != null) {
          String startString = new String(response);
          if (TextUtils.isEmpty(startString)) {
            showReminderDialog();
            return;
          }
          subResult = new Gson().fromJson(startString, SubResult.class);
          // On a "true" result, the assigned number, remaining call and text counts, and expiry
          // date are written to CommonUser and saved before the failed-order data is cleared.
          if (subResult.result.equals("true")) {
            CommonUser commonUser = CommonUser.getCurrentUser();
            commonUser.setTFPhoneNum(mNumber);
            commonUser.setCallCount(subResult.call_remaining + "");
            commonUser.setTextCount(subResult.sms_remaining + "");
            commonUser.setDateExpired(subResult.date_expired);
            commonUser.saveUserInfo();
            // Clears the persisted failed order because the number has now been assigned. The flag
            // is cleared again below as well.
            removeFailedOrder();
            if (waiting != null && waiting.isShowing()) {
              waiting.dismiss();
            }
            hasFailedOrder = false;
            // The order is recorded as current in BillingManager, then user-info and subscription
            // events are posted before the app returns home.
            BillingManager.getInstance().saveCurrentOrder(mFailedOrderId);
            EventBus.getDefault().post(new OnRefreshUserInfoEvent());
            EventBus.getDefault().post(new OnGetSubscriptionInfoEvent());
            switchHome();
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "sub_buy_num_success");
          } else {
            // Only these three server messages lead to an automatic retry. Any other message goes
            // straight to the reminder dialog.
            if (subResult.message.contains("Subscription error") || subResult.message
                .contains("Subscription expired") || subResult.message.contains("Bind failed")) {
              retryIfNecessary();
            } else {
              showReminderDialog();
            }
          }
        }
      }
    }));
  }

  private void selectedEnterSubscirbe() {
    if (!hasFailedOrder) {
      // Without a failed order there are two paths: a stored subscription purchase token leads to
      // supplementNumber, which binds the number to that purchase, and otherwise SubscribeActivity
      // is opened to buy one.
      if (CallUtils.hasGoogleSubPurchaseToken()) {
        supplementNumber();
      } else {
        AnalyticsTracker.logEvent(getContext(), "tf_buy_number_when_pick_number");
        // The chosen number is passed as "tf_number". The outcome comes back in onActivityResult
        // under SUB_REQUEST_CODE.
        Intent intent = new Intent(getActivity(), SubscribeActivity.class);
        intent.putExtra("tf_number", mNumber);
        startActivityForResult(intent, SUB_REQUEST_CODE);
        AnalyticsTracker.logEvent(getActivity(), "tf_pick_number_ok");
        if (SettingsStore.getInstance().getBoolean("login_new_user", false)) {
          AnalyticsTracker.logEvent(getActivity(), "tf_new_pick_number_ok");
        } else {
          AnalyticsTracker.logEvent(getActivity(), "tf_old_pick_number_ok");
        }
      }
    } else {
      // A flagged failed order takes priority over both paths above, so its purchase is retried
      // with the currently picked number.
      retrySubscribe();
    }
  }

  /**
   * 按顺序设置区号数字
   */
  private void setText(String number) {
    // Fills the first empty slot. When all three are already full, the digit is ignored.
    if (TextUtils.isEmpty(mETAreaCode1.getTextContent())) {
      mETAreaCode1.setTextContent(number);
    } else if (TextUtils.isEmpty(mETAreaCode2.getTextContent())) {
      mETAreaCode2.setTextContent(number);
    } else if (TextUtils.isEmpty(mETAreaCode3.getTextContent())) {
      // The third digit completes the code, for example 2, 1, 2 gives "212". The code, current
      // country and login type are written into mParameter, and the number list is fetched at
      // once.
      mETAreaCode3.setTextContent(number);
      mAreaCode = mETAreaCode1.getTextContent() + mETAreaCode2.getTextContent() + mETAreaCode3
          .getTextContent();
      mParameter.setAreaCode(mAreaCode);
      mParameter.setCountry(mParamsIso);
      mParameter.setType(CommonUser.getCurrentUser().getLoginType());
      getNumberList();
    }
  }

  private void showChooseCountryDialog() {
    // Does not open a second dialog while one is already showing.
    if (mChooseCountryDialog != null && mChooseCountryDialog.isShowing()) {
      return;
    }
    CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
    builder.setTitle(R.string.choose_country_title);
    builder.setContentLayout(R.layout.choose_country_layout);
    builder.setPositiveText(R.string.confirm);
    builder.setPositiveColor(R.color.primary_color);
    builder.setNegativeColor(R.color.black_87_alpha);
    builder.setButtonListener(new CustomDialog.ButtonListener() {
      @Override
      public void onNegative(CustomDialog dialog) {
        dialog.dismiss();
      }

      @Override
      public void onPositive(CustomDialog dialog) {
        View contentView = dialog.getContentView();
        RadioGroup areaGroup = contentView.findViewById(R.id.choose_num_area_group);
        boolean reSet = false;
        // Only the US option is handled. Switching from "CA" to "US" marks the list as stale, and
        // any other checked id leaves mParamsIso unchanged.
        switch (areaGroup.getCheckedRadioButtonId()) {
          case R.id.us_button:
            if (TextUtils.equals(mParamsIso, "CA")) {
              reSet = true;
            }
            mParamsIso = "US";
            break;
        }
        // The list is fetched again only if a full three-digit code is already entered. Otherwise
        // the new country applies at the third digit.
        if (reSet) {
          if (!TextUtils.isEmpty(mETAreaCode3.getTextContent())) {
            mAreaCode = mETAreaCode1.getTextContent() + mETAreaCode2.getTextContent() + mETAreaCode3
                .getTextContent();
            mParameter.setAreaCode(mAreaCode);
            mParameter.setCountry(mParamsIso);
            mParameter.setType(CommonUser.getCurrentUser().getLoginType());
            getNumberList();
          }
        }
        // The choice is saved even without a change, so onCreate restores it next time.
        SettingsStore.getInstance().putString("pref_pick_num_country_iso", mParamsIso);
        dialog.dismiss();
      }
    });
    mChooseCountryDialog = builder.create();
    // Gravity is set before show so the dialog opens centred.
    mChooseCountryDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
    mChooseCountryDialog.show();
    View view = mChooseCountryDialog.getContentView();
    RadioButton usOption = view.findViewById(R.id.us_button);
    RadioButton caOption = view.findViewById(R.id.ca_button);
    // The radio buttons are looked up after show because the content view comes from the created
    // dialog.
    if (TextUtils.equals(mParamsIso, "US")) {
      usOption.setChecked(true);
    } else if (TextUtils.equals(mParamsIso, "CA")) {
      caOption.setChecked(true);
    }
    // The flag image is refreshed on any dismissal, whether the user confirmed or cancelled.
    mChooseCountryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        refreshCountryImg();
      }
    });
  }

  public boolean isResultPanelShowing() {
    return mResultPanelIsShowing;
  }

  public void hideResultPanel() {
    mDigitalKBLayout.setVisibility(View.VISIBLE);
    // Only shows the keypad and clears the flag. The list and hint views keep their current
    // visibility.
    mResultPanelIsShowing = false;
  }

  @Override
  public void setListener(FragmentListener listener) {
    mFragmentListener = listener;
  }

  private void showErrorHint(String text) {
    // Hides the loading dialog first so the error is not covered by it. The result list is hidden
    // and the hint is swapped for the error text.
    if (mGetNumberProgressDialog != null && mGetNumberProgressDialog.isShowing()) {
      mGetNumberProgressDialog.hide();
    }
    mInputErrorLayout.setVisibility(View.VISIBLE);
    mInputResultLayout.setVisibility(View.INVISIBLE);
    mInputHintLayout.setVisibility(View.INVISIBLE);
    mInputErrorTv.setText(text);
  }

  private void showReminderDialog() {
    // Hides only the retry spinner. waiting1 is dismissed by supplementNumber's own callback
    // before it calls this.
    if (waiting != null && waiting.isShowing()) {
      waiting.dismiss();
    }
    CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
    builder.setTitle(R.string.reminder);
    // A plain TextView is the content. It is read back from the created dialog below to set the
    // message.
    builder.setContentView(new TextView(getActivity()));
    builder.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    builder.setPositiveText(R.string.btn_i_know);
    builder.setPositiveColor(R.color.primary_color);
    builder.setNegativeColor(R.color.black_87_alpha);
    builder.setButtonListener(new CustomDialog.ButtonListener() {
      @Override
      public void onNegative(CustomDialog dialog) {
        dialog.dismiss();
      }

      @Override
      public void onPositive(CustomDialog dialog) {
        dialog.dismiss();
      }
    });
    // Each call builds a new dialog and replaces the old reference. Every showing is logged
    // together with the current failed order id.
    mReminderDialog = builder.create();
    TextView messageTv = (TextView) mReminderDialog.getContentView();
    messageTv.setText(R.string.pick_num_errror_message);
    mReminderDialog.show();
    Bundle bundle = new Bundle();
    bundle.putString("orderid", mFailedOrderId);
    AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(),
        "sub_buy_num_failed", bundle);
  }

  private void supplementNumber() {
    // Without account info, no device token can be sent, so the user is told at once and no
    // request is made.
    if (TextFunUtils.getAccountKitInfo() == null) {
      showReminderDialog();
      return;
    }

    // Uses the purchase stored by the billing flow in SettingsStore, not the mFailed* fields used
    // by retrySubscribe.
    String purchase_token = SettingsStore.getInstance()
        .getString("pref_google_sub_purchase_token");
    String order_id = SettingsStore.getInstance()
        .getString("pref_google_sub_orderid");
    String purchase_time = SettingsStore.getInstance()
        .getString("pref_google_sub_time");
    String sku = SettingsStore.getInstance()
        .getString("pref_google_sub_sku");
    // Created once and reused. Kept separate from waiting so the two flows do not dismiss each
    // other's spinner.
    if (waiting1 == null) {
      waiting1 = DialogUtils.createLoadingDialog(getContext(), getString(R.string.Waiting));
    }
    if (!waiting1.isShowing()) {
      waiting1.show();
    }
    String quickToken = TextFunUtils.getAccountKitInfo().getQuickToken();
    String uid = CommonUser.getCurrentUser().getUid();
    Map<String, String> paramForUrl = new HashMap<>();
    paramForUrl.put("uid", uid);
    paramForUrl.put("num", mNumber);
    paramForUrl.put("device", quickToken);
    paramForUrl.put("order", order_id);
    paramForUrl.put("token", purchase_token);
    paramForUrl.put("package", getContext().getPackageName());
    paramForUrl.put("product", sku);
    paramForUrl.put("time", purchase_time);
    // Same md5 layout as retrySubscribe (uid, device, order, package, number, sku, token, key),
    // but built from the stored purchase values.
    String beforeEncode =
        uid + quickToken + order_id + getContext().getPackageName() + mNumber + sku
            + purchase_token + CipherUtils.getCipherKeyFromJNI();
    String md5 = RequestSigner.md5(beforeEncode.getBytes());
    paramForUrl.put("md5", md5);

    Map<String, String> headerParams = ApiRequests.buildAuthParams(uid);
    RetrofitFactory retrofitFactory = RetrofitFactory.getInstance();
    retrofitFactory.createService(ApiService.class);
    Observable<ResponseBody> call =
        ((ApiService) retrofitFactory.getService()).supplementNumber(headerParams, (Map) paramForUrl);
    // Sent to the supplementNumber endpoint. On fault, only the spinner is hidden and a toast is
    // shown.
    RetrofitFactory.getInstance().subscribeWithRetry(call, new ApiCallback(new ResultCallback() {
      @Override
      public void onFault(String message, Throwable fault) {
        if (waiting1 != null && waiting1.isShowing()) {
          waiting1.dismiss();
        }
        ToastUtils.showToastMessage(getResources().getString(R.string.retry_sub_fail));
      }

      @Override
      public void onSuccess(String response) {
        SubResult subResult;
        if (response != null) {
          String startString = new String(response);
          Log.e("logevent", "onSuccess: " + startString);
          // An empty body counts as failure. Any result other than "true" dismisses the spinner
          // and shows the reminder, with no automatic retry.
          if (TextUtils.isEmpty(startString)) {
            showReminderDialog();
            return;
          }
          subResult = new Gson().fromJson(startString, SubResult.class);
          // On success, the user record is updated the same way as in retrySubscribe, refresh
          // events are posted, and the app returns home.
          if (subResult.result.equals("true")) {
            CommonUser commonUser = CommonUser.getCurrentUser();
            commonUser.setTFPhoneNum(mNumber);
            commonUser.setCallCount(subResult.call_remaining + "");
            commonUser.setTextCount(subResult.sms_remaining + "");
            commonUser.setDateExpired(subResult.date_expired);
            commonUser.saveUserInfo();
            removeFailedOrder();
            if (waiting1 != null && waiting1.isShowing()) {
              waiting1.dismiss();
            }
            hasFailedOrder = false;
            EventBus.getDefault().post(new OnRefreshUserInfoEvent());
            EventBus.getDefault().post(new OnGetSubscriptionInfoEvent());
            switchHome();
          } else {
            if (waiting1 != null && waiting1.isShowing()) {
              waiting1.dismiss();
            }
            showReminderDialog();
          }
        }
      }
    }));
  }

  private void switchHome() {
    // Opens MainActivity and finishes the host activity, so back does not return to the picker.
    Intent intent = new Intent(getActivity(), MainActivity.class);
    startActivity(intent);
    getActivity().finish();
  }

  public void saveFailedOrderIfNecessary() {
    if (!hasFailedOrder)
      return;
    // Persists the in-memory failed order under the FAILED_* keys and then clears the in-memory
    // flag. Until checkFailedOrder runs again, this instance no longer treats the order as failed.
    SettingsStore.getInstance().putString(FAILED_ORDER_ID, mFailedOrderId);
    SettingsStore.getInstance().putString(FAILED_PURCHASE_TIME, mFailedPurchaseTime);
    SettingsStore.getInstance().putString(FAILED_PURCHASE_TOKEN, mFailedPurchaseToken);
    SettingsStore.getInstance().putString(FAILED_SKU, mFailedSku);
    hasFailedOrder = false;
  }

  public void showNormalUnderLine() {
    // The three underlines always share one colour. showRedUnderLine marks an error and this
    // resets them.
    mUnderLine1.setBackgroundColor(getResources().getColor(R.color.normal_underline));
    mUnderLine2.setBackgroundColor(getResources().getColor(R.color.normal_underline));
    mUnderLine3.setBackgroundColor(getResources().getColor(R.color.normal_underline));
  }

  public void showRedUnderLine() {
    mUnderLine1.setBackgroundColor(getResources().getColor(R.color.red_underline));
    mUnderLine2.setBackgroundColor(getResources().getColor(R.color.red_underline));
    mUnderLine3.setBackgroundColor(getResources().getColor(R.color.red_underline));
  }

  @Override
  public void updateTitle() {
    // Assumes the host is an AppCompatActivity. The title is only set when that activity has an
    // action bar.
    ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setTitle(getString(R.string.profile_item_get_second_number));
    }
  }

  /**
   * 号码列表适配器
   */
  private class NumberAdapter extends BaseAdapter {

    /**
     * Index into mShowList of the highlighted row. It is not reset when a new list loads, so
     * getFocusNumber guards it against the list size.
     */
    int sFocusInd = 0;

    @Override
    public int getCount() {
      return mShowList.size();
    }

    /**
     * Returns the highlighted number, or null when the index is past the end, for example on an
     * empty page.
     */
    protected String getFocusNumber() {
      if (sFocusInd < mShowList.size()) {
        return mShowList.get(sFocusInd);
      }
      return null;
    }

    @Override
    public Object getItem(int i) {
      return mShowList.get(i);
    }

    @Override
    public long getItemId(int i) {
      // Uses the number string's hash, so two identical numbers on a page get the same id.
      return mShowList.get(i).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
      ViewHolder viewHolder;
      // Rows are inflated once and then reused through the ViewHolder stored in the tag, which
      // saves repeated view lookups.
      if (convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.num_pick_list_item, viewGroup, false);
        viewHolder = new ViewHolder();
        viewHolder.name = (TextView) convertView.findViewById(R.id.number_text);
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.num_select);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      // Only the focused row is coloured and shows the check icon. Every other row is set back
      // explicitly because recycled rows can carry the old state.
      if (position == sFocusInd) {
        viewHolder.name.setTextColor(getResources().getColor(R.color.primary_color));
        viewHolder.icon.setVisibility(View.VISIBLE);
      } else {
        viewHolder.name.setTextColor(getResources().getColor(R.color.unselect_number_color));
        viewHolder.icon.setVisibility(View.INVISIBLE);
      }
      String number = mShowList.get(position);
      String tfNumber;
      // Numbers without a leading "+" get one before formatting, for example "15551234567" becomes
      // "+15551234567". The stored value is left unchanged.
      if (number.startsWith("+")) {
        tfNumber = number;
      } else {
        tfNumber = "+" + number;
      }
      String formattedPhoneNumber = PhoneNumberUtils2.formatPhoneNumber(tfNumber);
      viewHolder.name.setText(formattedPhoneNumber);
      return convertView;
    }

    /**
     * Only moves the focus. The caller must call notifyDataSetChanged for the highlight to change.
     */
    protected void setTargetIndex(int i) {
      sFocusInd = i;
    }

  }

  /**
   * Caches the number label and check icon of a recycled row.
   */
  private static class ViewHolder {

    ImageView icon;
    TextView name;
  }

}
