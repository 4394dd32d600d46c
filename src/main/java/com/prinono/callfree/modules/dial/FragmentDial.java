/*
 * Runs a dialpad screen: the user builds a number from a selected country code plus typed digits,
 * hears DTMF key tones, sees matching call log entries, and starts a call through a chain of
 * checks. Key presses go from onPressed through sendKeyPress, which plays a tone and feeds a
 * synthetic key event into digitsEditText; the resulting text changes drive a debounced search and
 * the delete button state. The call button goes through tryStartCall, dialFromCallLogOrInput,
 * checkLoginAndDial, checkCallPermission and checkCallCountAndDial to placeCall, with the
 * permission result re-entering that chain. The tone generator lives from onStart to onStop and is
 * shared under toneLock, and event bus subscriptions from onCreateView to onDestroyView keep the
 * signal indicator, remote broadcast banner and user-dependent views current.
 */
package com.prinono.callfree.modules.dial;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.android.phone.common.dialpad.AreaEditText;
import com.android.phone.common.dialpad.DialpadKeyButton;
import com.android.phone.common.dialpad.DialpadView;
import com.android.phone.common.dialpad.DigitsEditText;
import com.common.firebase.database.CommonUser;
import com.common.twilio.RegisterStateEvent;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.calllog.ContactsDbHelper;
import com.prinono.callfree.dao.data.CallRateItem;
import com.prinono.callfree.dao.data.RateDataManager;
import com.prinono.callfree.external.widget.pinnedlistview.ContactsListActivity;
import com.prinono.callfree.modules.EventFragment;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.modules.entity.DigitEntry;
import com.prinono.callfree.modules.entity.PushAppInfo;
import com.prinono.callfree.modules.entity.RemoteBCData;
import com.prinono.callfree.modules.event.ClickCalllogEmptyViewEvent;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.event.DeliverNumberEvent;
import com.prinono.callfree.modules.event.OnGetSubscriptionInfoEvent;
import com.prinono.callfree.modules.event.OnPreferencesChangedEvent;
import com.prinono.callfree.modules.event.RefreshRemoteBCUIEvent;
import com.prinono.callfree.modules.event.UpdateTabTitleEvent;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.modules.receiver.AlarmReceiver;
import com.prinono.callfree.modules.settings.SelectCountryActivity;
import com.prinono.callfree.modules.common.CallSettings;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.CallIntents;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.EmojiUtils;
import com.prinono.callfree.util.ImageLoader;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.PhoneNumbers;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.prinono.callfree.util.ToastUtils;
import com.prinono.callfree.push.PushAppHelper;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import lib.base.calls.setup.CallsSetup;
import app.util.AnalyticsTracker;
import app.util.DecimalUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own listener for clicks, long clicks, keys, digit text changes and dialpad
 * presses, so each handler branches on the view id; ids it does not expect are logged with Log.wtf
 * or ignored.
 */
public class FragmentDial extends EventFragment implements OnClickListener, OnLongClickListener, OnKeyListener, TextWatcher, DialpadKeyButton.OnPressedListener {

    /**
     * Guards toneGenerator, which onStart creates, onStop releases and sets to null, and playTone
     * and stopTone use; each of them takes this lock and checks for null inside it, so a tone
     * request after onStop only logs a warning.
     */
    private final Object toneLock = new Object();

    /**
     * Holds the animation most recently started by startRotateAnimation; the recommend icon's
     * click handler cancels it and records the click in preferences only when this field is
     * non-null.
     */
    private AnimatorSet rotateAnimator;

    private static final String TAG = "FragmentDial";

    /**
     * Set by onRegisterStateChangedEvent from the registration state; the subscription-info
     * handler reads it to decide whether to refresh tokens, and onPreferencesChangedEvent watches
     * for its key to redraw the signal indicator.
     */
    private static final String PREF_CALL_REG_READY = "pref_call_reg_ready";
    /**
     * Country name last chosen or derived; when present, initCountryPicker restores that country
     * instead of deriving one from the user's registration area. fillNumber, selectCountryByCode
     * and onUserDataChanged write it.
     */
    private static final String PREF_SELECT_COUNTRY_NAME = "pref_select_country_name";
    /**
     * Defaults to true when unset, so the number hint shows until the user closes it once; the
     * close handler stores false.
     */
    private static final String PREF_LOG_NUMBER_HINT_SHOW = "pref_log_number_hint_show";
    /**
     * True until the recommend icon is clicked; while true, loadPushAppIcon animates the icon
     * whatever app is being promoted.
     */
    private static final String PREF_IS_ANIMATION_PUSH_ICON = "is_animation_push_icon";
    /**
     * Package of the promoted app the user last clicked; once the animation flag is false, only a
     * different promoted package brings the swing animation back.
     */
    private static final String PREF_CLICKED_ICON_PUSH_APP_PACKAGE_NAME = "the_clicked_icon_push_app_package_name";

    /**
     * Request codes let onActivityResult tell the country picker result from the contacts pick
     * result.
     */
    private static final int REQUEST_CODE_SELECT_COUNTRY = 1000;
    private static final int REQUEST_CODE_PICK_FROM_CONTACTS = 1001;
    /**
     * Used as the request code for both cancelAlarm and setAlarm, so cancelling and scheduling act
     * on the same pending broadcast alarm.
     */
    private static final int REQUEST_CODE_REMOTE_BC = 103;

    /**
     * ToneGenerator plays a tone with a negative duration until stopTone is called, so a key's
     * tone lasts while it is held and onPressed stops it on release.
     */
    private static final int TONE_LENGTH_INFINITE = -1;
    /**
     * Volume on ToneGenerator's 0 to 100 scale, applied to the DTMF stream.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;

    /**
     * Result of lookupRate: both fields stay 0 when no rate row matches the number, so placeCall
     * then puts a rate of 0 on the call intent.
     */
    private static class CallResult {
        int minutes = 0;
        double rate = 0;

        @Override
        public String toString() {
            return "CallResult{" +
                    "mins=" + minutes +
                    ", rate=" + rate +
                    '}';
        }
    }

    /**
     * Dialpad keys currently held down; the initial capacity matches the twelve keys. The tone
     * stops only when this set becomes empty, so releasing one of two held keys keeps the other's
     * tone playing.
     */
    private final HashSet<View> pressedViews = new HashSet<>(12);
    /**
     * Shows matches for the typed digits; onTextChanged swaps its frame in place of the call log
     * frame while digits are present.
     */
    private CallLogFragment2 searchFragment;
    /**
     * Recent call log list; dialFromCallLogOrInput redials its first row when the digits field is
     * empty.
     */
    private CallLogFragment callLogFragment;
    /**
     * Whether the digits field is cleared when the fragment stops.
     */
    private boolean clearOnStop;
    /**
     * Read from the system DTMF setting on every onResume; when false, playTone and stopTone
     * return at once.
     */
    private boolean dtmfToneEnabled;
    /**
     * True only when onCreate ran without saved state, so the number passed in the extra bundle is
     * filled on the first onResume and not after recreation.
     */
    private boolean isFirstResume = false;


    /**
     * Dialpad digits display.
     */
    private DigitsEditText digitsEditText;
    private View dialpadFab;
    private View dialFab;
    private View deleteButton;
    private AreaEditText areaEditText;
    private FrameLayout deleteLayout;
    private TextView signalText;
    // The unicode flag for country
    private ArrayList<String> flagUnicodes = new ArrayList<>();
    // The name for country
    private ArrayList<String> countryNames = new ArrayList<>();
    // Area code for country
    private ArrayList<String> areaCodes = new ArrayList<>();

    /**
     * Snapshot taken once in onCreate and read by onResume; most other methods call
     * CommonUser.getCurrentUser again for current data.
     */
    private CommonUser currentUser;
    private ImageView signalIcon;
    private ImageView contactImg;

    private View spacer;
    private ToneGenerator toneGenerator;
    private PopupWindow hintPopup;
    private FrameLayout dialpadSearchFrame;
    private FrameLayout callLogFrame;
    private RelativeLayout dialpadBottomLayout;
    private RelativeLayout signalLayout;
    private View numberHintLayout;
    private RateDataManager dataStore;
    /**
     * Raw country entries from CallUtils.getCountryCodes; onCreate splits each into the three
     * parallel lists above, which share indices.
     */
    private String[] countryData;
    private TextView countryCodeText;
    private ImageView flagIcon;
    private ImageView recommendIcon;
    /**
     * Only cleared in onDestroy; the shown code posts nothing to it.
     */
    private Handler mainHandler;
    /**
     * Debounces the call log search; onTextChanged replaces its pending task on each change and
     * onStop drops any pending task.
     */
    private Handler searchHandler;

    /**
     * One shared instance serves both the hint layout and its close button, branching on the
     * clicked view id.
     */
    private HintClickListener hintListener = new HintClickListener();
    private View remoteBroadcastLayout;
    private View remoteBroadcastClose;
    private TextView remoteBroadcastContent;
    private RelativeLayout dialpadContainer;
    private DialpadView dialpadView;

    /**
     * Stays false until an OnGetSubscriptionInfoEvent arrives; until then registration state
     * events are ignored and updateSignalStatus does not start the call manager service.
     */
    private boolean isRegistered = false;

    /**
     * Handles taps on the user's own number hint: tapping the banner copies the number, tapping
     * close hides it for good.
     */
    private class HintClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.number_hint_layout:
                    AnalyticsTracker.logEvent(getContext(), "click_dial_num_copy");
                    CommonUser user = CommonUser.getCurrentUser();
                    Context context = getContext().getApplicationContext();
                    // Copies only when the user has a number; otherwise a toast says there is no
                    // number to copy.
                    if (!TextUtils.isEmpty(user.getTFPhoneNum())) {
                        CallUtils.copyToClipboard(user.getTFPhoneNum(), context);
                        ToastHelper.makeText(context, getActivity().getResources().
                                getString(R.string.prompt_copy_success), Toast.LENGTH_SHORT).show();
                    } else {
                        ToastHelper.makeText(context, getActivity().getResources().
                                getString(R.string.prompt_no_number), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.number_hint_close:
                    AnalyticsTracker.logEvent(getContext(), "click_dial_num_cancel");
                    numberHintLayout.setVisibility(View.GONE);
                    // Stored false so later calls to updateNumberHint keep the banner hidden
                    // across restarts.
                    SettingsStore.getInstance().putBoolean(PREF_LOG_NUMBER_HINT_SHOW, false);
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Registers this fragment as the press listener for all twelve keys, so onPressed receives
     * both press and release for each.
     */
    private void setupDialpadKeys(View view) {
        DialpadKeyButton dialpadKeyButton;
        int[] btnID = new int[]{R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound};
        for (int id : btnID) {
            dialpadKeyButton = view.findViewById(id);
            dialpadKeyButton.setOnPressedListener(this);
        }
        // Only the zero key also gets a long click, which onLongClick turns into a plus sign.
        dialpadKeyButton = view.findViewById(R.id.zero);
        dialpadKeyButton.setOnLongClickListener(this);
    }

    /**
     * Consumes enter in the digits field so it inserts nothing; all other keys and views return
     * false and keep their default handling.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (view.getId()) {
            case R.id.digits: {
                // Swallow the enter key in the digits field
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Long click on the digits field shows the cursor and returns false so the default long-press
     * handling still runs; delete clears everything; zero becomes plus.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.digits: {
                digitsEditText.setCursorVisible(true);
                break;
            }
            case R.id.delete_layout:
                clearDigits();
                return true;
            case R.id.zero: {
                // The press that started this long click already typed a 0, so the helper removes
                // it before typing the plus.
                cancelZeroLongClick(view);
                return true;
            }
            default: {
                return false;
            }
        }
        return false;
    }

    /**
     * Example: holding zero after 123 first gives 1230 from the press, then deleting the character
     * before the cursor gives 123 and sending KEYCODE_PLUS gives 123+. Plus has no tone case, so
     * the zero tone is stopped explicitly and the view is dropped from pressedViews.
     */
    private void cancelZeroLongClick(View view) {
        deleteLastDigit();
        sendKeyPress(KeyEvent.KEYCODE_PLUS);
        stopTone();
        pressedViews.remove(view);
    }

    public void clearDigits() {
        if (digitsEditText != null) {
            digitsEditText.getText().clear();
        }
    }

    /**
     * Deletes the one character before the cursor; at position 0 nothing changes. Example: text
     * 1230 with the cursor at 4 becomes 123.
     */
    private void deleteLastDigit() {
        int cursorPosition = digitsEditText.getSelectionStart();
        if (cursorPosition > 0) {
            digitsEditText.setSelection(cursorPosition);
            digitsEditText.getText().delete(cursorPosition - 1, cursorPosition);
        }
    }

    /**
     * Preparation to handle the action down event of touch mode.
     *
     */
    @Override
    public void onPressed(View view, boolean pressed) {
        // A press sends the key and records the view; a release removes it and stops the tone once
        // no key is held, which pairs with the infinite tone length used by sendKeyPress.
        if (pressed) {
            // Map the pressed dialpad button to its key code; unknown views
            // are only logged and play no tone.
            int viewId = view.getId();
            if (viewId == R.id.one) {
                sendKeyPress(KeyEvent.KEYCODE_1);
            } else if (viewId == R.id.two) {
                sendKeyPress(KeyEvent.KEYCODE_2);
            } else if (viewId == R.id.three) {
                sendKeyPress(KeyEvent.KEYCODE_3);
            } else if (viewId == R.id.four) {
                sendKeyPress(KeyEvent.KEYCODE_4);
            } else if (viewId == R.id.five) {
                sendKeyPress(KeyEvent.KEYCODE_5);
            } else if (viewId == R.id.six) {
                sendKeyPress(KeyEvent.KEYCODE_6);
            } else if (viewId == R.id.seven) {
                sendKeyPress(KeyEvent.KEYCODE_7);
            } else if (viewId == R.id.eight) {
                sendKeyPress(KeyEvent.KEYCODE_8);
            } else if (viewId == R.id.nine) {
                sendKeyPress(KeyEvent.KEYCODE_9);
            } else if (viewId == R.id.zero) {
                sendKeyPress(KeyEvent.KEYCODE_0);
            } else if (viewId == R.id.pound) {
                sendKeyPress(KeyEvent.KEYCODE_POUND);
            } else if (viewId == R.id.star) {
                sendKeyPress(KeyEvent.KEYCODE_STAR);
            } else {
                Log.wtf(TAG, "Unexpected onTouch(ACTION_DOWN) event from: " + view);
            }

            // Added even when sendKeyPress returned early, so the release still finds and removes
            // the view.
            pressedViews.add(view);
        } else {
            pressedViews.remove(view);
            if (pressedViews.isEmpty()) {
                stopTone();
            }
        }

    }

    /**
     * Country picker results update the display only with an OK result and all three extras
     * present; any empty extra leaves the current country unchanged. Contact pick results are
     * accepted with any result code as long as data carries a non-empty number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELECT_COUNTRY) {
            if (data == null) {
                return;
            }
            String areaCode = data.getStringExtra("area_code");
            if (TextUtils.isEmpty(areaCode)) {
                return;
            }

            String countryName = data.getStringExtra("country_name");
            if (TextUtils.isEmpty(countryName)) {
                return;
            }

            String flagUnicode = data.getStringExtra("flag_unicode");
            if (TextUtils.isEmpty(flagUnicode)) {
                return;
            }
            // The three views are set together so the name, area code and flag always describe the
            // same selection; the area text change also refreshes the search text through
            // initCountryPicker's watcher.
            countryCodeText.setText(countryName);
            areaEditText.setText(areaCode);
            EmojiUtils.setEmojiImage(getContext(), flagUnicode, flagIcon);
        } else if (requestCode == REQUEST_CODE_PICK_FROM_CONTACTS && data != null) {
            String number = data.getStringExtra("number");
            if (!TextUtils.isEmpty(number)) {
                showDialpad();
                fillNumber(number);
            }
        }
    }

    /**
     * Dispatches every click registered with this fragment; the contact image path returns before
     * the permission request when no TextFun info is available.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.digits: {
                showDialpad();
                if (!isDigitsEmpty()) {
                    digitsEditText.setCursorVisible(true);
                }
                break;
            }
            case R.id.dialpad_floating_action_button:
                tryStartCall();
                break;
            case R.id.delete_layout:
                sendKeyPress(KeyEvent.KEYCODE_DEL);
                break;
            case R.id.remote_broadcast_close:
                remoteBroadcastLayout.setVisibility(View.GONE);
                // Records the dismissed content so showRemoteBroadcast and
                // onRefreshRemoteBCUIEvent skip that same text later.
                if (!TextUtils.isEmpty(remoteBroadcastContent.getText())) {
                    CallUtils.setClickBroadcastContent(remoteBroadcastContent.getText().toString());
                }
                // Cancels the pending broadcast alarm so the dismissed content is not shown again
                // when the alarm fires.
                try {
                    CallUtils.cancelAlarm(getContext(), REQUEST_CODE_REMOTE_BC, AlarmReceiver.remoteBcIntent(getContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (SecurityException se) {
                    // Ignored: alarm changes may be refused on some devices
                }
                break;
            case R.id.floating_action_dial_button:
                AnalyticsTracker.logEvent(getContext(), "click_keypad");
                showDialpad();
                break;
            case R.id.tv_country_code_title:
                AnalyticsTracker.logEvent(getContext(), "click_change_num_country");
                openCountryPicker();
                break;
            case R.id.contact_img:
                if (TextFunUtils.getTextFunInfo() == null) {
                    CallUtils.isAlwaysEnabled(getContext());
                    return;
                }
                requestContactPermission();
                break;
            default: {
                Log.wtf(TAG, "Unexpected onClick() event from: " + v);
                return;
            }
        }
    }

    /**
     * Loads everything that does not need views: the rate data, call setup, the current user, the
     * parsed country lists and the two handlers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataStore = RateDataManager.getInstance();
        // The local rate tables take the server's newer rates.
        dataStore.fetchRates();

        // No saved state means a fresh creation, so the passed-in number may be filled on the
        // first resume.
        isFirstResume = savedInstanceState == null;

        CallsSetup.init(getContext().getApplicationContext());

        getResources().getInteger(R.integer.dialpad_slide_in_duration);

        currentUser = CommonUser.getCurrentUser();
        // Each entry is split on #; index 0 is taken as the flag, index 2 as the country name and
        // index 3 as the area code, while index 1 is not read. Area codes carry a leading plus,
        // since selectCountryByCode compares them with "+" plus the area.
        countryData = CallUtils.getCountryCodes(getContext());
        for (int i = 0; i < countryData.length; i++) {
            String[] elements = countryData[i].split("#");
            flagUnicodes.add(elements[0]);
            countryNames.add(elements[2]);
            areaCodes.add(elements[3]);
        }

        mainHandler = new Handler();
        searchHandler = new Handler();
    }

    /**
     * Wires every view and listener, installs the search and call log fragments, then sets up the
     * country picker, which assigns areaEditText; code that reads areaEditText relies on that call
     * having run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.dialpad_fragment, container, false);
        fragmentView.buildLayer();

        numberHintLayout = fragmentView.findViewById(R.id.number_hint_layout);
        dialpadView = fragmentView.findViewById(R.id.dialpad_view);
        dialpadContainer = fragmentView.findViewById(R.id.dialpad_container);
        dialpadBottomLayout = fragmentView.findViewById(R.id.dialpad_bottom_layout);
        signalLayout = fragmentView.findViewById(R.id.signal_layout);
        dialpadSearchFrame = fragmentView.findViewById(R.id.dialpad_search_frame_layout);
        callLogFrame = fragmentView.findViewById(R.id.calllog_frame_layout);

        deleteButton = fragmentView.findViewById(R.id.deleteButton);
        deleteLayout = fragmentView.findViewById(R.id.delete_layout);
        contactImg = fragmentView.findViewById(R.id.contact_img);
        contactImg.setOnClickListener(this);

        digitsEditText = fragmentView.findViewById(R.id.digits);
        // Starts with the cursor hidden; onClick on the field shows it only when digits exist.
        setDigitsEnabled(true);
        digitsEditText.setOnClickListener(this);
        digitsEditText.setOnKeyListener(this);
        digitsEditText.setOnLongClickListener(this);
        digitsEditText.addTextChangedListener(this);
        // The key listeners are only wired when the layout contains the dialpad keys.
        if (fragmentView.findViewById(R.id.one) != null) {
            setupDialpadKeys(fragmentView);
        }

        if (deleteLayout != null) {
            deleteLayout.setOnClickListener(this);
            deleteLayout.setOnLongClickListener(this);
        }

        spacer = fragmentView.findViewById(R.id.spacer);
        // Any touch on the spacer above the dialpad hides it; returning false lets the touch
        // continue to other handlers.
        spacer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideDialpad();
                return false;
            }
        });
        dialpadFab = fragmentView.findViewById(R.id.dialpad_floating_action_button);
        dialFab = fragmentView.findViewById(R.id.floating_action_dial_button);
        dialpadFab.setOnClickListener(this);
        dialFab.setOnClickListener(this);
        signalIcon = fragmentView.findViewById(R.id.dia_signal);
        signalText = fragmentView.findViewById(R.id.dia_signal_text);
        countryCodeText = fragmentView.findViewById(R.id.tv_country_code_title);
        flagIcon = fragmentView.findViewById(R.id.flag_icon);
        recommendIcon = fragmentView.findViewById(R.id.dial_recommend_icon);

        remoteBroadcastLayout = fragmentView.findViewById(R.id.remote_broadcast_layout);

        remoteBroadcastContent = fragmentView.findViewById(R.id.remote_broadcast_content);
        remoteBroadcastClose = fragmentView.findViewById(R.id.remote_broadcast_close);
        remoteBroadcastClose.setOnClickListener(this);
        // Shows any due remote broadcast or schedules an alarm for a future one as soon as the
        // views exist.
        showRemoteBroadcast();

        updateNumberHint();
        // The promoted app icon is loaded only when the settings allow push icons.
        if (!CallSettings.isPushIconHidden(getContext())) {
            loadPushAppIcon();
        }

        ImageView deleteIcon = fragmentView.findViewById(R.id.deleteButton);
        deleteIcon.setImageResource(R.drawable.ic_dialpad_delete);
        deleteIcon.setColorFilter(getResources().getColor(R.color.dialpad_icon_tint));

        countryCodeText.setOnClickListener(this);
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled()) {
            // The text view must be selected to send accessibility events.
            digitsEditText.setSelected(true);
        }

        // Both child fragments are placed with one transaction on the activity's fragment manager,
        // replacing whatever those frames held before.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        searchFragment = new CallLogFragment2();
        ft.replace(R.id.dialpad_search_frame_layout, searchFragment);
        // Shows up to 20 entries from the last 14 days; 14 * 24 * 3600 * 1000 is 1,209,600,000 ms,
        // within the int range, before it is subtracted from the long current time.
        callLogFragment = new CallLogFragment(-1, 20, System.currentTimeMillis() - 14 * 24 * 3600 * 1000);
        ft.replace(R.id.calllog_frame_layout, callLogFragment);
        ft.commit();

        initCountryPicker(fragmentView);

        EventBus.getDefault().post(new UpdateTabTitleEvent(false));

        // Paired with unregisterEventBus in onDestroyView, so subscriptions exist exactly while
        // the view does.
        registerEventBus();

        return fragmentView;
    }

    /**
     * Disabling also hides the delete button; the cursor is hidden in both cases and shown later
     * by clicks on the field.
     */
    public void setDigitsEnabled(boolean enabled) {
        deleteButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        digitsEditText.setClickable(enabled);
        digitsEditText.setLongClickable(enabled);
        digitsEditText.setFocusableInTouchMode(enabled);
        digitsEditText.setCursorVisible(false);
    }

    /**
     * Drops anything pending on mainHandler; searchHandler is already cleared in onStop.
     */
    @Override
    public void onDestroy() {
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    /**
     * Unregisters the bus and detaches the text watcher before the view goes, so no event or text
     * change reaches views that are about to be released.
     */
    @Override
    public void onDestroyView() {
        unregisterEventBus();
        if (digitsEditText != null) {
            digitsEditText.removeTextChangedListener(this);
        }

        super.onDestroyView();
    }

    /**
     * Showing the fragment opens the dialpad and consumes a fill_number argument once; hiding it
     * closes the dialpad. Nothing runs when the fragment is detached or has no view.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (getContext() == null || getView() == null || getActivity() == null) {
            return;
        }
        if (!hidden) {
            showDialpad();
            Bundle bundle = getExtraBundle();
            String number = bundle.getString("fill_number");
            if (!TextUtils.isEmpty(number)) {
                fillNumber(number);
                // Clearing the arguments keeps the same number from being filled again the next
                // time the fragment is shown.
                clearArguments();
            }
        } else {
            hideDialpad();
        }
    }

    /**
     * Only the delete button depends on the digits: it is enabled while any digit is present.
     */
    private void updateDialButtonState() {
        if (getActivity() == null) {
            return;
        }
        final boolean notEmpty = !isDigitsEmpty();
        deleteButton.setEnabled(notEmpty);
    }

    /**
     * Both checks are true for an empty field; isDigitTextEmpty also treats a null text as empty.
     */
    private boolean isDigitsEmpty() {
        return digitsEditText.length() == 0;
    }

    private boolean isDigitTextEmpty() {
        return TextUtils.isEmpty(digitsEditText.getText());
    }

    /**
     * Stops any held tone and forgets pressed keys, since the release events of keys held while
     * pausing may never arrive.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTone();
        pressedViews.clear();
    }

    /**
     * Hides the cursor once the field is emptied and refreshes the delete button after every edit.
     */
    @Override
    public void afterTextChanged(Editable input) {
        if (isDigitsEmpty()) {
            digitsEditText.setCursorVisible(false);
        }
        updateDialButtonState();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        TextUtils.isEmpty(s);
    }

    /**
     * Non-empty input schedules a search 500 ms later; an empty field switches back to the call
     * log at once. Exceptions are caught and printed so a failure here cannot break typing.
     */
    @Override
    public void onTextChanged(CharSequence input, int start, int before, int changeCount) {
        try {
            if (!TextUtils.isEmpty(input)) {
                String number = areaEditText.getText().toString() + input;
                CallRateItem item = dataStore.findCallRateByNumber(number);
                double rate = item != null ? item.outVoicePerMin : 0;
                DecimalUtil.multiply2(rate, 100.0).doubleValue();

                // Each change cancels the previous pending search, so typing 4, 1, 5 quickly runs
                // a single search for 415 about 500 ms after the last key.
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the task runs, since the fragment may have been
                        // detached or the field cleared during the delay.
                        if (getActivity() == null || TextUtils.isEmpty(digitsEditText.getText())) {
                            return;
                        }
                        callLogFrame.setVisibility(View.GONE);
                        dialpadSearchFrame.setVisibility(View.VISIBLE);
                        String number = digitsEditText.getText().toString();
                        searchFragment.searchNumber(number, false);
                        if (searchFragment != null && getActivity() != null) {
                            // The search text includes the area code, e.g. area +1 and digits 415
                            // give +1415, while searchNumber receives the digits alone.
                            searchFragment.setSearchText(areaEditText.getText().toString() + number);
                        }
                    }
                }, 500);
            } else {
                callLogFrame.setVisibility(View.VISIBLE);
                dialpadSearchFrame.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the DTMF setting, resets key state, fills a passed-in number on the first resume
     * only, and refreshes the signal indicator.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The system setting defaults to 1 when absent, so tones are on unless the user turned
        // them off.
        final int dtmfVolumeSetting = Settings.System.getInt(
                getContext().getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        dtmfToneEnabled = (dtmfVolumeSetting == 1);

        pressedViews.clear();

        updateDialButtonState();

        if (isFirstResume) { // on first resume, fill in the number that is passed in
            Bundle bundle = getExtraBundle();
            if (bundle != null) {
                String number = bundle.getString("fill_number", "");
                if (!TextUtils.isEmpty(number)) {
                    // The passed number is URI-decoded first, e.g. %2B123 becomes +123, before
                    // fillNumber splits it into country and digits.
                    fillNumber(decodeNumber(number));
                }
            }
        }

        // Cleared after the first resume so later resumes do not refill the number over the user's
        // edits.
        isFirstResume = false;

        CommonUser user = currentUser;
        if (user != null) {
            Double cents = user.getDollars();
            // Math.max returns NaN when given NaN, so the NaN check after it still catches an
            // invalid balance; negative balances are clamped to 0.
            cents = Math.max(0.0, cents);
            if (!cents.isNaN()) {
                CallUtils.formatCentsPrecise(getContext(), cents, true);
            }
        }
        SharedPreferences preferences = SettingsStore.getInstance().getSettingPrefs();
        updateSignalStatus(preferences);
    }

    /**
     * Creates the tone generator once per start; a creation failure is logged and leaves it null,
     * which playTone and stopTone tolerate.
     */
    @Override
    public void onStart() {
        super.onStart();

        long start = System.currentTimeMillis();
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
        // Creation time is measured only to log when it takes more than 50 ms.
        long diff = System.currentTimeMillis() - start;
        if (diff > 50) {
            // Log slow tone generator creation
            Log.i(TAG, "Time for ToneGenerator creation: " + diff);
        }
    }

    /**
     * Dismisses the hint popup, drops any pending search, releases the tone generator under
     * toneLock, and clears the digits if clearOnStop was set.
     */
    @Override
    public void onStop() {
        super.onStop();

        dismissHintPopup();

        searchHandler.removeCallbacksAndMessages(null);

        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }

        // The flag is reset before clearing so the clear happens only for this stop.
        if (clearOnStop) {
            clearOnStop = false;
            clearDigits();
        }
    }

    /**
     * Splits a full number into a country code and local digits: a found code updates the area
     * field, country name, flag and saved country, and the digits field gets at most the last 10
     * digits with the cursor at the end.
     */
    private void fillNumber(String number) {
        if (getContext() == null) {
            return;
        }

        DigitEntry info = PhoneNumbers.buildDigitEntry(getContext(), number);
        String phone = info.getCode();
        String num = info.getNumber();
        String flagUnicode = info.getFlagUnicode();
        String countryName = info.getCountryName();
        // When no code is found, the current country stays as it was and only the digits are
        // replaced.
        if (!TextUtils.isEmpty(phone)) {
            areaEditText.setText(phone);
            countryCodeText.setText(countryName);
            EmojiUtils.setEmojiImage(getContext(), flagUnicode, flagIcon);
            SettingsStore.getInstance().putString(PREF_SELECT_COUNTRY_NAME, countryName);
        }

        // Keep at most the last 10 digits
        String oNumber = CallUtils.digitsOnly(number);
        // Example: if digitsOnly yields 12345678901, 11 characters, cNumber becomes its last 10
        // characters, 2345678901; numbers of 10 or fewer digits are kept whole.
        String cNumber = oNumber;
        if (!TextUtils.isEmpty(oNumber)) {
            int length = oNumber.length();
            if (length > 10) {
                cNumber = cNumber.substring(length - 10);
            }
        }

        digitsEditText.setText(cNumber);
        if (!TextUtils.isEmpty(digitsEditText.getText())) {
            digitsEditText.setSelection(digitsEditText.getText().length());
        }
    }

    /**
     * Fills the delivered number, opens the dialpad and starts the same call chain as the call
     * button; an empty number does nothing.
     */
    public void onDeliverNumber(DeliverNumberEvent event) {
        String number = event.getNumber();
        if (!TextUtils.isEmpty(number)) {
            fillNumber(number);
            showDialpad();
            tryStartCall();
        }
    }

    private final static int REQUEST_CODE_CALL_PERMISSIONS = 88;
    private final static int REQUEST_CODE_CONTACTS_PERMISSION = 89;


    /**
     * Runs after the contacts permission dialog: with the permission the list opens, without it
     * the app settings screen opens after a short delay.
     */
    private void checkContactPermission() {
        if (PermissionUtils.hasPermissions(getActivity(), ContactPermissions.CONTACT_PERMISSIONS)) {
            openContactsList();
        } else {
            openAppSettingsDelayed();
        }
    }

    /**
     * With call permissions the call count check follows; otherwise they are requested and
     * onRequestPermissionsResult resumes the chain through onCallPermissionResult.
     */
    private void checkCallPermission() {
        if (PermissionUtils.hasPermissions(getActivity(), ContactPermissions.CALL_PERMISSIONS)) {
            checkCallCountAndDial();
        } else {
            AnalyticsTracker.logEvent(getContext(), "dial_call_no_authority");
            requestPermissions(ContactPermissions.CALL_PERMISSIONS, REQUEST_CODE_CALL_PERMISSIONS);
        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_CODE_PICK_FROM_CONTACTS with the
     * picked number in the number extra.
     */
    private void openContactsList() {
        AnalyticsTracker.logEvent(getContext(), "dial_contact_allow");
        AnalyticsTracker.logEvent(getContext(), "tf_dialpad_enter_contact_list");
        Intent intent = new Intent(getContext(), ContactsListActivity.class);
        intent.putExtra("from_dialpad_to_contacts_list", true);
        CallIntents.startActivitySafely(getActivity(), intent, REQUEST_CODE_PICK_FROM_CONTACTS, null);
    }

    private void dismissHintPopup() {
        if (hintPopup != null && hintPopup.isShowing()) {
            hintPopup.dismiss();
        }
    }

    /**
     * First step of the contacts path; a missing permission is requested and handled by
     * checkContactPermission when the result arrives.
     */
    private void requestContactPermission() {
        if (PermissionUtils.hasPermissions(getActivity(), ContactPermissions.CONTACT_PERMISSIONS)) {
            openContactsList();
        } else {
            AnalyticsTracker.logEvent(getContext(), "dial_contact_no");
            requestPermissions(ContactPermissions.CONTACT_PERMISSIONS, REQUEST_CODE_CONTACTS_PERMISSION);
        }
    }

    /**
     * Plays the key's tone, then feeds a key down event into the digits field so it handles
     * insertion and deletion at the cursor. Digits 0 to 9 pass the same value as the tone id, star
     * passes 10 and pound 11; other keys such as plus play no tone.
     */
    private void sendKeyPress(int keyEvent) {
        // Ignore key presses while the view is missing or translated.
        if (getView() == null || getView().getTranslationY() != 0) {
            return;
        }

        switch (keyEvent) {
            case KeyEvent.KEYCODE_0:
                playTone(0, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_1:
                playTone(1, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(2, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(3, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(4, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(5, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(6, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(7, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(8, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(9, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_DEL:
                playTone(89, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_STAR:
                playTone(10, TONE_LENGTH_INFINITE);
                break;
            case KeyEvent.KEYCODE_POUND:
                playTone(11, TONE_LENGTH_INFINITE);
                break;
            default:
                break;
        }

        // Going through onKeyDown lets the field handle deletion and insertion itself rather than
        // this code editing the text.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent);
        digitsEditText.onKeyDown(keyEvent, event);
        final int length = digitsEditText.length();
        // When the caret sits at the end of the text, the cursor is hidden again after the key.
        if (length == digitsEditText.getSelectionStart() && length == digitsEditText.getSelectionEnd()) {
            digitsEditText.setCursorVisible(false);
        }
    }

    /**
     * Starting a call requires the user to own a number; without one the number screen opens
     * instead.
     */
    private void tryStartCall() {
        AnalyticsTracker.logEvent(getContext(), "call_want_start");
        if (CallUtils.hasTfPhoneNum()) {
            dialFromCallLogOrInput();
        } else {
            showNoSubscriptionPrompt();
        }
    }

    /**
     * With an empty digits field, the first call log row is filled in and then dialed; with no
     * rows the call stops after logging.
     */
    private void dialFromCallLogOrInput() {
        if (TextUtils.isEmpty(digitsEditText.getText())) {
            Cursor cursor = (Cursor) callLogFragment.getAdapter().getItem(0);
            if (cursor == null) { // no call log entry to redial
                AnalyticsTracker.logEvent(getContext(), "call_number_empty_first");
                AnalyticsTracker.logEvent(getContext(), "call_initiate_failed");
                return;
            }
            // The number column is normalized before fillNumber splits it into country code and
            // digits.
            String number = cursor.getString(cursor.getColumnIndex("number"));
            number = PhoneNumberUtils2.normalizeNumber(number);
            fillNumber(number);
        }
        checkLoginAndDial();
    }

    private void showNoSubscriptionPrompt() {
        AnalyticsTracker.logEvent(getContext(), "call_initiate_failed");
        AnalyticsTracker.logEvent(getContext(), "call_no_sub_click");
        startActivity(new Intent(getActivity(), NumberActivity.class));
    }


    /**
     * Builds area code plus digits, e.g. area +1 and digits 2345678901 give +12345678901, formats
     * it and converts it to a callable number. An empty callable number with empty digits refills
     * the last called number and returns without calling, so the user has to press call again.
     */
    private void placeCall() {
        String number = areaEditText.getText().toString();
        if (!TextUtils.isEmpty(digitsEditText.getText())) {
            number += digitsEditText.getText().toString();
        }

        AnalyticsTracker.logEvent(getContext(), "tf_make_call");
        number = PhoneNumberUtils2.formatDialedNumber(number);
        String lastNumber = ContactsDbHelper.getLastCallNumber(getContext());

        String callNumber = PhoneNumberUtils2.toCallableNumber(number);
        if (TextUtils.isEmpty(callNumber)) {
            if (isDigitTextEmpty() && !TextUtils.isEmpty(lastNumber)) {
                AnalyticsTracker.logEvent(getContext(), "tf_make_call_again");
                fillNumber(lastNumber);
                return;
            }

            // Any other number that cannot be called is logged with the invalid value and reported
            // in a dialog.
            Bundle params = new Bundle();
            params.putString("invalid_num", number);
            AnalyticsTracker.logEventWithBundle(getContext(), "tf_make_call_invalid_number", params);
            AnalyticsTracker.logEvent(getContext(), "call_initiate_failed");
            DialogUtils.createDailyCheckInDialog(number + " " + getContext().getString(R.string.invalid_calling_number), getContext()).show();
            return;
        }

        // The rate is looked up by the callable number and passed to the call intent; a missing
        // rate row shows a toast and sends 0.
        CallResult callResult = lookupRate(getActivity(), callNumber);
        AnalyticsTracker.logEvent(getActivity(), "click_dial_check_sufficient");

        Intent callIntent = CallIntents.createCallIntent(callNumber);
        callIntent.putExtra("rate", callResult.rate);

        CallUtils.makeCall(getActivity(), callNumber, callIntent);
    }

    /**
     * Stops when CallUtils.isAlwaysEnabled returns false, before any permission check.
     */
    private void checkLoginAndDial() {
        AnalyticsTracker.logEvent(getContext(), "click_dial_btn");
        if (!CallUtils.isAlwaysEnabled(getContext())) {
            AnalyticsTracker.logEvent(getContext(), "tf_make_call_login");
            return;
        }
        checkCallPermission();
    }

    /**
     * A call count of 0 or less opens the purchase screen instead of calling.
     */
    private void checkCallCountAndDial() {
        AnalyticsTracker.logEvent(getContext(), "dial_call_allow");
        Integer callCount = Integer.valueOf(CommonUser.getCurrentUser().getCallCount());
        if (callCount <= 0) {
            AnalyticsTracker.logEvent(getActivity(), "tf_make_call_time_insufficient");
            AnalyticsTracker.logEvent(getActivity(), "call_initiate_failed");

            startActivity(new Intent(getContext(), IapActivity.class));
        } else {
            placeCall();
        }
    }

    /**
     * Handles the result before passing it to the superclass; grant results are not read, since
     * the handlers check the permissions again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(requestCode, permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void handlePermissionResult(int requestCode, String[] permissions) {
        switch (requestCode) {
            case REQUEST_CODE_CONTACTS_PERMISSION:
                checkContactPermission();
                break;
            case REQUEST_CODE_CALL_PERMISSIONS:
                onCallPermissionResult();
                break;
            default:
                break;
        }
    }

    /**
     * Re-checks the permissions after the dialog: granted continues to the call count check,
     * refused opens the app settings screen after a delay.
     */
    private void onCallPermissionResult() {
        if (PermissionUtils.hasPermissions(getActivity(), ContactPermissions.CALL_PERMISSIONS)) {
            AnalyticsTracker.logEvent(getContext(), "dial_call_authority_success");
            checkCallCountAndDial();
        } else {
            AnalyticsTracker.logEvent(getContext(), "dial_call_authority_fail");
            AnalyticsTracker.logEvent(getContext(), "call_initiate_failed");
            openAppSettingsDelayed();
        }
    }

    /**
     * Opens the app settings screen 500 ms later, and only if the activity is still present at
     * that moment.
     */
    private void openAppSettingsDelayed() {
        AnalyticsTracker.logEvent(getContext(), "dial_call_no");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!AppSettingsHelper.isActivityGone(getActivity())) {
                    AppSettingsHelper.openAppSettings(getActivity());
                }
            }
        }, 500);
    }

    /**
     * Empty or null input is returned as is; anything else is URI-decoded.
     */
    private String decodeNumber(String number) {
        return !TextUtils.isEmpty(number) ? Uri.decode(number) : number;
    }

    /**
     * Plays the specified tone for the given duration.
     *
     * @param tone The tone to play.
     */
    private void playTone(int tone, int durationMs) {
        // if local tone playback is disabled, just return.
        if (!dtmfToneEnabled) {
            return;
        }

        // Also do nothing if the phone is in silent or vibrate mode.
        // The ringer mode is checked again on every call.
        AudioManager audioManager =
                (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is checked on each tone, so switching to silent or vibrate mutes key
        // tones immediately.
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // startTone replaces any tone already playing, so pressing a second key switches the
        // sound.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            // Start the new tone (will stop any playing tone)
            toneGenerator.startTone(tone, durationMs);
        }

    }

    /**
     * Stop the tone if it is played.
     */
    private void stopTone() {
        // if local tone playback is disabled, just return.
        if (!dtmfToneEnabled) {
            return;
        }
        // Stopping is skipped when tones are disabled, matching playTone, which never started one.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                Log.w(TAG, "stopTone: mToneGenerator == null");
                return;
            }
            toneGenerator.stopTone();
        }
    }

    /**
     * Finds the rate for the number and converts it for the available minutes. Example: a rate of
     * 0.0255 per minute becomes 25.5 after multiplying by 1000 and is truncated to 25 by the int
     * cast.
     */
    private CallResult lookupRate(Activity activity, String callNumber) {
        CallResult callResult = new CallResult();

        CallRateItem item = null;
        item = RateDataManager.getInstance().findCallRateByNumber(callNumber);

        if (item != null) {
            callResult.minutes = TextFunUtils.getAvailableMinutes((int) (1000 * item.outVoicePerMin));
            callResult.rate = item.outVoicePerMin;
        } else {
            AnalyticsTracker.logEvent(activity, "tf_make_call_db_error");
            ToastUtils.showToastMessage(activity.getResources().getString(R.string.database_error));
        }
        return callResult;
    }

    /**
     * The picker receives the current code and name and returns the new selection to
     * onActivityResult under REQUEST_CODE_SELECT_COUNTRY.
     */
    private void openCountryPicker() {
        Intent intent = new Intent(getContext(), SelectCountryActivity.class);
        intent.putExtra("code", areaEditText.getText().toString());
        intent.putExtra("name", countryCodeText.getText().toString());
        CallIntents.startFragmentActivitySafely(this, intent, REQUEST_CODE_SELECT_COUNTRY, null);
    }

    /**
     * Assigns areaEditText and chooses the initial country: a saved country name wins, otherwise
     * the user's registration area, or code 1 for a user who is not enabled.
     */
    private void initCountryPicker(View fragmentView) {
        areaEditText = fragmentView.findViewById(R.id.area_et);
        View areaLayout = fragmentView.findViewById(R.id.area_layout);
        areaLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent(getContext(), "click_change_title_country");
                openCountryPicker();
            }
        });
        areaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String number = "";
                // When the area changes while digits exist, the search text is rebuilt as area
                // plus digits so results follow the new country.
                if (digitsEditText != null && !TextUtils.isEmpty(digitsEditText.getText()) && searchFragment != null && getActivity() != null) {
                    number = digitsEditText.getText().toString();
                    searchFragment.setSearchText(areaEditText.getText().toString() + number);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The saved name is matched against countryNames and the entry at the same index supplies
        // the code and flag; an unmatched name leaves the views as they are.
        final String name = SettingsStore.getInstance().getString(PREF_SELECT_COUNTRY_NAME);
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < countryNames.size(); i++) {
                String countryName = countryNames.get(i);
                if (name.equals(countryName)) {
                    String code = areaCodes.get(i);
                    String flagUnicode = flagUnicodes.get(i);
                    EmojiUtils.setEmojiImage(getContext(), flagUnicode, flagIcon);
                    countryCodeText.setText(countryName);
                    areaEditText.setText(code);
                    break;
                }
            }
        } else {
            CommonUser user = CommonUser.getCurrentUser();
            if (!user.isEnable()) {
                selectCountryByCode("1");
            } else {
                selectCountryByCode(user.getRegArea());
            }
        }
    }

    /**
     * Selects the country whose area code matches the given code and shows it.
     */
    private void selectCountryByCode(String regArea) {
        // Example: area 44 gives +44 and selects the entry whose code is +44. An empty area with a
        // quick token falls back to +1. With no matching entry, only the area field is set and no
        // country name is saved.
        String code = "+" + regArea;
        if ("+".equals(code) & !TextUtils.isEmpty(CommonUser.getCurrentUser().getQuickToken())) {
            code = "+1";
        }
        for (int i = 0; i < areaCodes.size(); i++) {
            if (code.equals(areaCodes.get(i))) {
                String countryName = countryNames.get(i);
                SettingsStore.getInstance().putString(PREF_SELECT_COUNTRY_NAME, countryName);
                String flagUnicode = flagUnicodes.get(i);
                EmojiUtils.setEmojiImage(getContext(), flagUnicode, flagIcon);
                countryCodeText.setText(countryName);
                break;
            }
        }
        // The area field is set even when no country matched, so the typed code is still used for
        // dialing.
        areaEditText.setText(code);
    }

    /**
     * Registers this fragment on the event bus.
     */
    public void registerEventBus() {
        // Registered from onCreateView and unregistered from onDestroyView, so both must stay
        // paired to avoid double registration.
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters this fragment from the event bus.
     */
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getPageName() {
        return TAG;
    }

    private boolean shouldShowNumberHint() {
        SettingsStore store = SettingsStore.getInstance();
        return store.getBoolean(PREF_LOG_NUMBER_HINT_SHOW, true);
    }

    /**
     * The banner shows only with the preference still true and a user who has a number; the number
     * is shown with a leading plus, e.g. 12345678901 as +12345678901 before formatting.
     */
    private void updateNumberHint() {
        boolean isShow = shouldShowNumberHint();
        CommonUser userInfo = CommonUser.getCurrentUser();
        if (userInfo == null || numberHintLayout == null || !isShow
                || TextUtils.isEmpty(userInfo.getTFPhoneNum())) {
            numberHintLayout.setVisibility(View.GONE);
            return;
        }

        numberHintLayout.setVisibility(View.VISIBLE);
        TextView numberText = numberHintLayout.findViewById(R.id.number_hint_number);
        String number = PhoneNumberUtils2.formatPhoneNumber("+" + userInfo.getTFPhoneNum());
        numberText.setText(number);
        View closeButton = numberHintLayout.findViewById(R.id.number_hint_close);
        closeButton.setOnClickListener(hintListener);
        numberHintLayout.setOnClickListener(hintListener);
    }

    /**
     * Replaces rotateAnimator with a new set each call.
     */
    private void startRotateAnimation(ImageView imageView) {
        rotateAnimator = new AnimatorSet();

        // The keyframes swing the icon 20 degrees each way and settle back to 0 with shrinking
        // swings; a repeat count of -1 repeats it without end, each swing lasting 1500 ms after a
        // 500 ms start delay.
        ObjectAnimator swingAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0, 20, -20, 12, -12, 6, -6, 0);
        swingAnimator.setRepeatCount(-1);
        rotateAnimator.playTogether(swingAnimator);
        rotateAnimator.setDuration(1500);
        rotateAnimator.setStartDelay(500);
        rotateAnimator.start();
    }

    /**
     * Shows a recommended app icon only when push info exists and the app is not installed;
     * failures while loading are caught and printed.
     */
    private void loadPushAppIcon() {
        final PushAppInfo pushApp = PushAppHelper.getShowPushInfo2(getContext().getApplicationContext());
        if (pushApp == null || recommendIcon == null) {
            return;
        }

        final Context appContext = getContext().getApplicationContext();
        try {
            // Nothing to recommend if the app is already installed
            boolean isInstalled = PushAppHelper.isPackageInstalled(appContext, pushApp.mPackageName);
            if (isInstalled) {
                return;
            }
            String appIcon = pushApp.mAppIcon;
            if (!TextUtils.isEmpty(appIcon)) {
                ImageLoader.loadImage(appContext, appIcon, recommendIcon,
                        R.drawable.ic_nav_app_deault, R.drawable.ic_nav_app_deault);
            }

            //try to start recommend icon animation
            String clickPackage = SettingsStore.getInstance().getString(PREF_CLICKED_ICON_PUSH_APP_PACKAGE_NAME, "");
            boolean isAnimation = SettingsStore.getInstance().getBoolean(PREF_IS_ANIMATION_PUSH_ICON, true);
            // Animation runs while the icon has never been clicked, or when the promoted package
            // differs from the one last clicked.
            if (isAnimation) {
                startRotateAnimation(recommendIcon);
            } else {
                if (!TextUtils.equals(pushApp.mPackageName, clickPackage)) {
                    startRotateAnimation(recommendIcon);
                }
            }

            recommendIcon.setVisibility(View.VISIBLE);
            recommendIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreLauncher.launchStore(getContext(), pushApp.mMarketUri);
                    Bundle bundle = new Bundle();
                    bundle.putString("key_package_name_push", pushApp.mPackageName);
                    AnalyticsTracker.logEventWithBundle(appContext, "caller_id_push_click", bundle);

                    //record user has clicked the recommend icon
                    if (rotateAnimator != null) {
                        rotateAnimator.cancel();

                        // Both values are written together so later loads animate only for a newly
                        // promoted app.
                        SettingsStore.getInstance().putBoolean(PREF_IS_ANIMATION_PUSH_ICON, false);
                        SettingsStore.getInstance().putString(PREF_CLICKED_ICON_PUSH_APP_PACKAGE_NAME, pushApp.mPackageName);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ignored until subscription info has arrived. State 200 stores ready as true and any other
     * state stores false; commit writes synchronously before the change event is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterStateChangedEvent(RegisterStateEvent event) {
        if (!isRegistered) {
            return;
        }
        int state = event.getState();
        Log.d(TAG, "Register state result : " + state);
        if (state == 200) {
            SettingsStore.getInstance().getSettingPrefs().edit().putBoolean(PREF_CALL_REG_READY, true).commit();
        } else {
            SettingsStore.getInstance().getSettingPrefs().edit().putBoolean(PREF_CALL_REG_READY, false).commit();
        }
        // This fragment also receives the event, so onPreferencesChangedEvent redraws the signal
        // indicator.
        EventBus.getDefault().post(new OnPreferencesChangedEvent(PREF_CALL_REG_READY));
    }

    /**
     * Only the registration ready key triggers a redraw; null or empty key lists and empty keys
     * are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreferencesChangedEvent(OnPreferencesChangedEvent event) {
        String[] keys = event.keys;
        if (keys == null || keys.length == 0) {
            return;
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            if (key.equals(PREF_CALL_REG_READY)) {
                updateSignalStatus(SettingsStore.getInstance().getSettingPrefs());
            }
        }
    }

    /**
     * Shows the remote broadcast when it has content that the user has not dismissed; it does
     * nothing before the view exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshRemoteBCUIEvent(RefreshRemoteBCUIEvent event) {
        if (remoteBroadcastLayout == null) {
            return;
        }
        String clickBC = CallUtils.getClickBroadcastContent();
        String remoteBC = CallUtils.getRemoteBroadcastContent().content;
        if (TextUtils.isEmpty(remoteBC)) {
            return;
        }
        if (TextUtils.equals(remoteBC, clickBC)) {
            return;
        }
        remoteBroadcastLayout.setVisibility(View.VISIBLE);
        remoteBroadcastContent.setText(remoteBC);
    }

    /**
     * The indicator follows token validity: an invalid token shows no signal, a valid one shows
     * connected and, once subscription info has arrived, starts the call manager service.
     */
    private void updateSignalStatus(SharedPreferences preferences) {
        boolean ready = preferences.getBoolean(PREF_CALL_REG_READY, false);
        if (!TwilioManager.getInstance().isTokenValid()) {
            signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_signal));
            signalText.setText(getString(R.string.no_signal_text));
        } else {
            signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_signal_connect));
            signalText.setText(getString(R.string.signal_free));
            if (isRegistered) {
                TextFunUtils.startCallManagerService(CallFreeApplication.getInstance());
            }
        }
    }

    /**
     * Marks subscription info as received, which enables the registration handlers, and refreshes
     * tokens when registration is not ready yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void commonUserDataChangedEvent(OnGetSubscriptionInfoEvent event) {
        isRegistered = true;
        SharedPreferences preferences = SettingsStore.getInstance().getSettingPrefs();
        boolean isReg = preferences.getBoolean(PREF_CALL_REG_READY, false);
        if (!isReg) {
            TextFunUtils.refreshTwilioTokens();
        }
    }

    /**
     * Needs both content and a time point and skips content already dismissed. A future time
     * schedules an alarm for that moment; a time now or past shows the banner at once.
     */
    private void showRemoteBroadcast() {
        RemoteBCData bcData = CallUtils.getRemoteBroadcastContent();
        String content = bcData.content;
        String time = bcData.time_point;
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(time)) {
            return;
        }

        String clickBC = CallUtils.getClickBroadcastContent();
        if (TextUtils.equals(content, clickBC)) {
            return;
        }

        // An unparseable time leaves the banner hidden and no alarm set.
        Date timePoint = CallUtils.parseDate(time);
        if (timePoint == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }
        long delta = timePoint.getTime() - System.currentTimeMillis();
        if (delta > 0) {
            // Schedule the broadcast for its time point
            try {
                // Any existing alarm is cancelled first, so repeated calls leave a single alarm at
                // the latest time point.
                CallUtils.cancelAlarm(getContext(), REQUEST_CODE_REMOTE_BC, AlarmReceiver.remoteBcIntent(getContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                CallUtils.setAlarm(getContext(), timePoint.getTime(), REQUEST_CODE_REMOTE_BC, AlarmReceiver.remoteBcIntent(getContext()));
            } catch (SecurityException se) {
                // Ignored: alarm changes may be refused on some devices
            }

        } else {
            remoteBroadcastLayout.setVisibility(View.VISIBLE);
            remoteBroadcastContent.setText(content);
        }
    }

    /**
     * Does nothing before the view exists.
     */
    public void toggleDialpad() {
        if (dialpadView != null) {
            if (dialpadView.getVisibility() == View.VISIBLE) {
                hideDialpad();
            } else {
                showDialpad();
            }
        }
    }


    /**
     * Opens the dialpad only when it is not already visible, restoring its bottom margin and
     * rechecking the remote broadcast; the tab title event is posted on every call.
     */
    private void showDialpad() {
        if (getView() == null) {
            return;
        }

        if (dialpadView.getVisibility() != View.VISIBLE) {
            dialpadView.setVisibility(View.VISIBLE);
            dialpadBottomLayout.setVisibility(View.VISIBLE);
            signalLayout.setVisibility(View.VISIBLE);
            spacer.setVisibility(View.VISIBLE);
            dialFab.setVisibility(View.GONE);
            dialpadView.animateShow();

            digitsEditText.requestFocus();
            // The bottom margin equal to the key height keeps the container above the dialpad's
            // bottom keys; hideDialpad sets it back to 0.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            int margin = getResources().getDimensionPixelOffset(R.dimen.dialpad_bottom_key_height);
            params.setMargins(0, 0, 0, margin);
            dialpadContainer.setLayoutParams(params);
            showRemoteBroadcast();
        }
        EventBus.getDefault().post(new UpdateTabTitleEvent(false));
    }

    /**
     * Reverses showDialpad when the dialpad is visible and posts the tab title event with true on
     * every call.
     */
    private void hideDialpad() {
        if (getView() == null) {
            return;
        }
        if (dialpadView.getVisibility() == View.VISIBLE) {

            dialpadView.setVisibility(View.GONE);
            dialpadBottomLayout.setVisibility(View.GONE);
            signalLayout.setVisibility(View.GONE);
            // The spacer becomes invisible rather than gone, so it keeps its place in the layout.
            spacer.setVisibility(View.INVISIBLE);
            dialFab.setVisibility(View.VISIBLE);
            dismissHintPopup();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            dialpadContainer.setLayoutParams(params);
            remoteBroadcastLayout.setVisibility(View.GONE);
        }
        EventBus.getDefault().post(new UpdateTabTitleEvent(true));
    }

    /**
     * Opens the dialpad when the empty call log view is tapped.
     */
    public void onClickCallLogEmpty(ClickCalllogEmptyViewEvent event) {
        AnalyticsTracker.logEvent(getContext(), "click_make_new_call");
        showDialpad();
    }

    /**
     * Change type 1 refreshes the balance; type 0 refreshes the number hint, derives the country
     * for an enabled user with no saved country, and hides number hints when the user has no
     * number.
     */
    @Override
    public void onUserDataChanged(CommonUserDataChangedEvent event) {
        if (!isAdded()) {
            return;
        }
        CommonUser updateUser = CommonUser.getCurrentUser();
        if (updateUser == null) {
            return;
        }
        if (event.getChangeType() == 1) {
            Double cents = updateUser.getDollars();
            cents = Math.max(0.0, cents);
            if (!cents.isNaN()) {
                CallUtils.formatCentsPrecise(getContext(), cents, true);
            }

        } else if (event.getChangeType() == 0) {
            updateNumberHint();
            CommonUser user = CommonUser.getCurrentUser();
            boolean hasTFNumber = !TextUtils.isEmpty(user.getTFPhoneNum());
            // Uses the same rules as selectCountryByCode: the area code with a plus, or +1 when
            // the area is empty and a quick token exists.
            if (user.isEnable() && TextUtils.isEmpty(SettingsStore.getInstance().getString(PREF_SELECT_COUNTRY_NAME))) {
                String code = "+" + updateUser.getRegArea();
                if ("+".equals(code) & !TextUtils.isEmpty(updateUser.getQuickToken())) {
                    code = "+1";
                }
                for (int i = 0; i < areaCodes.size(); i++) {
                    String areaCode = areaCodes.get(i);
                    if (code.equals(areaCode)) {
                        String countryName = countryNames.get(i);
                        SettingsStore.getInstance().putString(PREF_SELECT_COUNTRY_NAME, countryName);
                        String flagUnicode = flagUnicodes.get(i);
                        EmojiUtils.setEmojiImage(getContext(), flagUnicode, flagIcon);
                        countryCodeText.setText(countryName);
                        break;
                    }
                }
                areaEditText.setText(code);
            }
            // The call log's no-number hint lives in the activity layout, so it is looked up
            // through the activity.
            if (!hasTFNumber) {
                getActivity().findViewById(R.id.calllog_no_number_text_hint).setVisibility(View.GONE);
                numberHintLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Relative layout whose vertical offset can be set as a fraction of its own height.
     */
    public static class DialpadSlidingRelativeLayout extends RelativeLayout {

        public DialpadSlidingRelativeLayout(Context context) {
            super(context);
        }

        /**
         * Example: a fraction of 0.5 on a layout 800 px tall moves it down 400 px; 1 moves it down
         * by its full height.
         */
        public void setYFraction(float yFraction) {
            setTranslationY(yFraction * getHeight());
        }

        public DialpadSlidingRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DialpadSlidingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }

}
