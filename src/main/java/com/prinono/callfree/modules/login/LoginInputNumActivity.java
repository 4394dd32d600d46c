/*
 * Phone-number entry screen for login. onCreate loads country codes, focuses the field and
 * installs a TextWatcher that reformats digits as XXX-XXX-XXXX while placing the cursor, and that
 * toggles hasPhoneInput to enable the continue button. On continue, the number goes through
 * network, validity and verification-limit checks, optionally behind a user-info dialog. Then
 * LoginVerifyCodeActivity is started with request 1000; a RESULT_OK from it is passed back to this
 * screen's caller, and this screen closes.
 */
package com.prinono.callfree.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.config.RemoteConfigManager;
import app.util.AnalyticsTracker;
import app.util.SystemUtil;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.misc.KeyboardLayoutHelper;
import com.prinono.callfree.util.CallIntents;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.KeyboardHeightAdjuster;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.ToastUtils;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

public class LoginInputNumActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEditText;
    private TextView areaTextView;
    private TextView continueButton;
    private List<String> areaCodes = new ArrayList<>();
    private List<String> areaNames = new ArrayList<>();
    private int cursorPosition = 0;
    private boolean hasPhoneInput;
    private boolean informationEnable;

    /**
     * Read once in onCreate into informationEnable, so a new config value reaches only a new
     * instance of this screen.
     */
    private boolean isInformationDialogEnabled() {
        return RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("bool_information_dialog_enable");
    }

    /**
     * Only registers a keyboard-visibility listener whose callback ignores both arguments.
     */
    private void fetchCountryData() {
        KeyboardLayoutHelper.addKeyboardListener(this, new KeyboardLayoutHelper.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean visible, int keyboardHeight) {}
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_input_num_activity);
        KeyboardHeightAdjuster.attach(findViewById(android.R.id.content));

            phoneEditText = (EditText) findViewById(R.id.num_et);
            areaTextView = (TextView) findViewById(R.id.area_tv);
            continueButton = (TextView) findViewById(R.id.tv_continue);
            continueButton.setOnClickListener(this);
            informationEnable = isInformationDialogEnabled();
            fetchCountryData();
            // Each entry is split on '#' and must have at least four fields; entries whose second
            // field is "Common" are skipped, and fields 2 and 3 go to the parallel areaCodes and
            // areaNames lists.
            String[] arrays = getResources().getStringArray(R.array.country_codes_array);
            for (int i = 0; i < arrays.length; i++) {
                String[] codeName = arrays[i].split("#");
                if (!TextUtils.equals("Common", codeName[1])) {
                    areaCodes.add(codeName[2]);
                    areaNames.add(codeName[3]);
                }
            }

            phoneEditText.requestFocus();
            SystemUtil.showKeyboard(LoginInputNumActivity.this, phoneEditText);
            // set small hint
            SpannableString ss = new SpannableString(getString(R.string.input_your_phone));  // set hint for the edittext
            // Passing true makes 13 a size in dp; the span covers the whole hint, so only the hint
            // is drawn at that size.
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);  // set text size
            ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            phoneEditText.setHint(ss);
            AnalyticsTracker.logEvent(this, "action_display_enter_num");
            phoneEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    //输入数字后，判断是否已经包含'-'，如果包含则直接显示，不包含则添加'-'显示。
                    String str = charSequence.toString();
                    // The text counts as well formed only if indices 3 and 7 hold '-', no other
                    // index does, and it does not end in '-'. For example, "123-456-7" passes,
                    // "1234" fails at index 3, and "123-" fails on its trailing dash.
                    boolean isVerify = true;
                    for (int i = 0; i < str.length(); i++) {
                        String substring = str.substring(i, i + 1);
                        boolean equals = "-".equals(substring);
                        if ((i == 3 || i == 7) && !equals) {
                            isVerify = false;
                            break;
                        } else if (equals && (i != 3 && i != 7)) { //当并不是第三个减号和第俩个减号
                            isVerify = false;
                            break;
                        } else if ((i == str.length() - 1) && equals) {
                            isVerify = false;
                            break;
                        }
                    }

                    if (!isVerify) {
                        //获取到数字格式的字符串
                        StringBuffer phoneContent = new StringBuffer(str.replaceAll("-", ""));
                        // One char typed: typing at 3 or 7 lands where a dash will be inserted, so
                        // the cursor skips past it; e.g. typing "4" at start 3 of "123" yields
                        // "123-4" with the cursor at 5.
                        if (count == 1) { //增加
                            if (start == 3 || start == 7) {
                                cursorPosition = start + 2;
                            } else {
                                cursorPosition = start + 1;
                            }
                        } else if (before == 1) {   //删除
                            cursorPosition = start;
                            if (start == 3) {
                                phoneContent.delete(start - 1, start);
                                cursorPosition = start - 1;
                            } else if (start == 7) {
                                phoneContent.delete(start - 2, start - 1);
                                cursorPosition = start - 1;
                            }

                            // If the deletion left a trailing dash, as when "123-4" loses its 4,
                            // the cursor moves before that dash, which the rebuild drops.
                            if ("-".equals(str.substring(str.length() - 1))) {
                                cursorPosition = start - 1;
                            }
                        }
                        // Dashes are rebuilt from the bare digits; the second insert at index 7
                        // already counts the first dash.
                        if (phoneContent.length() > 3) {
                            phoneContent.insert(3, "-");
                        }
                        if (phoneContent.length() > 7) {
                            phoneContent.insert(7, "-");
                        }
                        // setText runs this watcher again with the now well-formed text, so that
                        // pass skips reformatting; because the whole text is replaced, before and
                        // count usually exceed 1 there, and the branch below places the cursor.
                        phoneEditText.setText(phoneContent.toString());
                    }
                    // Also reached on a paste; the stored cursorPosition is applied only if it
                    // fits the current text, then it is reset to 0.
                    if (before > 1 || count > 1) { //如果是复制粘贴
                        if (phoneEditText.getText().toString().length() >= cursorPosition) {
                            phoneEditText.setSelection(cursorPosition);
                            cursorPosition = 0;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any character, dashes included, counts as input; hasPhoneInput gates the
                    // continue click.
                    String trim = editable.toString();
                    if (trim.length() > 0) {
                        continueButton.setBackgroundResource(R.drawable.btn_green_small_circle_selector);
                        hasPhoneInput = true;
                    } else {
                        continueButton.setBackgroundResource(R.drawable.btn_gray_clr_normal);
                        hasPhoneInput = false;
                    }
                }
            });

        }

         @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is the verify-code screen; its RESULT_OK data goes unchanged to this
        // screen's caller before closing, and any other result leaves this screen open.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        final String area;
        final String number;
        switch (v.getId()) {
            case R.id.tv_continue:
                // Nothing happens until the field holds text; hasPhoneInput is kept by
                // afterTextChanged.
                if (!hasPhoneInput) {
                    return;
                }
                area = areaTextView.getText().toString();
                // Dashes are stripped from the number and a leading '+' from the area; e.g. "+1"
                // and "123-456-7890" become "1" and "1234567890", logged together as
                // "11234567890".
                number = phoneEditText.getText().toString().replaceAll("-", "");
                String wantedArea = area;
                if (wantedArea.startsWith("+")) {
                    wantedArea = wantedArea.substring(1, wantedArea.length());
                }
                Bundle bundle = new Bundle();
                bundle.putString("user_phone_num", wantedArea + number);
                AnalyticsTracker.logEventWithBundle(this, "action_continue_num", bundle);

                if (CallIntents.isNetworkAvailable(this)) {

                        // Validity is judged on the raw area and field text, '+' and dashes
                        // included, after formatPhoneNumber.
                        if (PhoneNumberUtils2.isValidPhoneNumber(PhoneNumberUtils2.formatPhoneNumber(areaTextView.getText().toString() + phoneEditText.getText().toString()))) {
                            // checkVerifyLimit may be called twice; results 1 and 2 each show
                            // their own limit toast and stop, and any other value proceeds.
                            if (CallFreeApplication.getInstance().checkVerifyLimit(wantedArea, number) == 1) {
                                ToastUtils.showToastMessage(getResources().getString(R.string.reached_limit_hint));
                                return;
                            } else if (CallFreeApplication.getInstance().checkVerifyLimit(wantedArea, number) == 2) {
                                ToastUtils.showToastMessage(getResources().getString(R.string.reached_limit_hint_one_hour));
                                return;
                            }
                            // With the information dialog on, the verify screen opens only from
                            // onClear, which is logged as agreement; onEdit just logs
                            // disagreement, and the user stays here.
                            if (informationEnable) {
                                final String verifyArea = wantedArea;
                                DialogUtils.showUserInfoDialog(LoginInputNumActivity.this, new DialogUtils.UserInfoCallback() {
                                    @Override
                                    public void onEdit() {
                                        AnalyticsTracker.logEvent(LoginInputNumActivity.this, "data_disclosure_disagree");
                                    }

                                    @Override
                                    public void onClear() {
                                        AnalyticsTracker.logEvent(LoginInputNumActivity.this, "data_disclosure_agree");
                                        Intent intent = new Intent(LoginInputNumActivity.this, LoginVerifyCodeActivity.class);
                                        intent.putExtra("area", verifyArea);
                                        intent.putExtra("num", number);
                                        intent.putExtra("information_enable", informationEnable);
                                        startActivityForResult(intent, 1000);
                                    }
                                });
                            } else {
                                // Without the dialog, agreement is logged at once, and the same
                                // extras and request code are used as in onClear.
                                AnalyticsTracker.logEvent(this, "data_disclosure_agree");
                                Intent intent = new Intent(this, LoginVerifyCodeActivity.class);
                                intent.putExtra("area", wantedArea);
                                intent.putExtra("num", number);
                                intent.putExtra("information_enable", informationEnable);
                                startActivityForResult(intent, 1000);
                            }
                        } else {
                            // error number
                            AnalyticsTracker.logEvent(this, "LOGIN_FAILED_NUMBER");
                            ToastUtils.showToastMessage(getResources().getString(R.string.enter_correct_num));
                        }
                } else {
                    ToastUtils.showToastMessage(getResources().getString(R.string.network_is_unavailable));
                }
        }

    }
}
