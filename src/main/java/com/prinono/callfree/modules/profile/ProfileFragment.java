/*
 * Builds the profile screen: a header that switches between logged-in and logged-out layouts,
 * three fixed menu lists, and a list of recommended apps that may be empty. onCreate reads the
 * title arrays and pref keys from resources, sets the pref flags for a first launch and registers
 * with EventBus. onCreateView then fills every item list through loadAllGroups before it builds
 * the adapters and click listeners. Each click listener reads the tapped row's id and, by that id,
 * opens an activity, a dialog or a store page. User-data events and onResume refresh the credit
 * text and redraw the adapters, and onDestroy unregisters from the bus.
 */
package com.prinono.callfree.modules.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.common.firebase.database.CommonUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.EventFragment;
import com.prinono.callfree.modules.billing.BillingManager;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.modules.entity.NavDrawerItem;
import com.prinono.callfree.modules.entity.PushAppInfo;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.event.SubscribeUserTipEvent;
import com.prinono.callfree.modules.event.UpdateCallNumUIEvent;
import com.prinono.callfree.modules.common.CallSettings;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.msg.settings.emoji.EmojiManagerActivity;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.modules.number.RechargeRecordActivity;
import com.prinono.callfree.modules.record.RecordVoiceListActivity;
import com.prinono.callfree.modules.ringtone.RingtoneActivity;
import com.prinono.callfree.modules.settings.AboutActivity;
import com.prinono.callfree.modules.settings.FaqActivity;
import com.prinono.callfree.modules.settings.SMSRatesActivity;
import com.prinono.callfree.modules.settings.wallpaper.WallpaperActivity;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.prinono.callfree.push.RecommendAppHelper;
import com.textfun.text.free.call.R;
import app.config.RemoteConfigManager;
import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Overrides EventFragment's onUserDataChanged and onCallNumUpdated hooks. The bus registration
 * lasts from onCreate to onDestroy.
 */
public class ProfileFragment extends EventFragment {

    private ListView firstGroupList;
    private ListView secondGroupList;
    private ListView thirdGroupList;
    private View rootView;


    private String[] firstGroupTitles;
    private String[] secondGroupTitles;
    private String[] thirdGroupTitles;
    /**
     * The click listeners index this array with item ids. An id clears its pref flag only when it
     * is smaller than the array's length.
     */
    private String[] prefKeys;



    /**
     * Recommended items get ids of recommendIdBase plus their index, for example 10, 11 and 12 for
     * three apps. RecommendItemClickListener opens only rows whose id is at least this base.
     */
    private int recommendIdBase;
    private NoLoginClickListener noLoginClickListener = new NoLoginClickListener();
    Button restoreButton;
    private TextView pickNumberView;

    /**
     * On a first launch, markFirstLaunchPrefs sets each of these keys to true. UPDATE_VERSION_KEYS
     * does the same after an app update, and because it is empty that branch only commits.
     */
    private static final String[] FIRST_LAUNCH_KEYS = {"pref_left_profile_get_second_num"};
    private static final String[] UPDATE_VERSION_KEYS = {};
    /**
     * Parallel by index to the first-group titles and icons: position 0 is id 21 with the first
     * icon, and so on. loadFirstGroup reads FIRST_GROUP_IDS[i] for every title, so the title array
     * must not be longer than this array.
     */
    private static final int[] FIRST_GROUP_IDS = {21, 2, 13};
    private static final int[] SECOND_GROUP_IDS = {6, 7, 8, 9};
    /**
     * With three titles, the last entry, id 12, is the row that loadThirdGroup drops when the
     * remote flag turns the rating item off.
     */
    private static final int[] THIRD_GROUP_IDS = {10, 11, 12};
    NavDrawerCallAdapter firstGroupAdapter;
    ToolsAdapter secondGroupAdapter;
    NavDrawerAdapter2 thirdGroupAdapter;
    RecommendAdapter recommendAdapter;
    RequestSigner adManager;
    private List<NavDrawerItem> firstGroupItems = new ArrayList<>();
    private List<NavDrawerItem> secondGroupItems = new ArrayList<>();
    private List<NavDrawerItem> thirdGroupItems = new ArrayList<>();
    private List<NavDrawerItem> recommendItems = new ArrayList<>();
    private FirstGroupClickListener firstGroupClickListener = new FirstGroupClickListener();
    private SecondGroupClickListener secondGroupClickListener = new SecondGroupClickListener();
    private ThirdGroupClickListener thirdGroupClickListener = new ThirdGroupClickListener();
    private RecommendItemClickListener recommendClickListener = new RecommendItemClickListener();
    private ArrayList<Drawable> firstGroupIcons = new ArrayList<>();
    private ArrayList<Drawable> secondGroupIcons = new ArrayList<>();
    private ArrayList<Drawable> thirdGroupIcons = new ArrayList<>();
    private CardView recommendPanel;
    private ListView recommendList;
    private TextView usernameView;
    private View loginLayout;
    private TextView stampView;
    private TextView creditView;
    /**
     * Set by bindLoginState. onProfileClick uses it to choose between opening NumberActivity and
     * posting a SubscribeUserTipEvent.
     */
    private boolean hasPhoneNumber = false;

    /**
     * Inflate first group list items.
     */
    private void loadFirstGroup() {
        firstGroupIcons.clear();
        // add icons
        firstGroupIcons.add(getResources().getDrawable(R.drawable.ic_buy_yellow));
        firstGroupIcons.add(getResources().getDrawable(R.drawable.ic_mine_get_second_number_pry_clr));
        firstGroupIcons.add(getResources().getDrawable(R.drawable.ic_recorded_mine));
        firstGroupItems.clear();
        NavDrawerItem item;
        boolean hasTextFunInfo = !TextUtils.isEmpty(CommonUser.getCurrentUser().getTFPhoneNum());
        boolean hasRealNumber = !TextUtils.isEmpty(CommonUser.getCurrentUser().getFreeNumber());
        boolean balanceEnable = CommonUser.getCurrentUser().isEnable();
        // Ids 1 and 5 are the only filtered cases: 1 is always left out, and 5 appears only while
        // promotions are enabled. With the current ids {21, 2, 13}, all three items are kept.
        for (int i = 0; i < firstGroupTitles.length; i++) {
            boolean include = true;
            if (FIRST_GROUP_IDS[i] == 1) {
                include = false;
            } else if (FIRST_GROUP_IDS[i] == 5) {
                include = !CallSettings.isPromotionDisabled(getContext());
            }

            if (include) {
                item = new NavDrawerItem();
                item.setId(FIRST_GROUP_IDS[i]);
                // The icon is picked by the title index i, so icons must be added in the same
                // order as the titles and ids.
                item.setImgDrawable(firstGroupIcons.get(i));
                item.setTitle(firstGroupTitles[i]);
                firstGroupItems.add(item);
            }
        }
    }

    /**
     * Inflate recommend group list items.
     */
    private void loadRecommendItems() {
        recommendItems.clear();
        NavDrawerItem item;
        // When promotions are disabled the list stays empty, and onCreateView then hides the
        // recommend panel.
        if (!CallSettings.isPromotionDisabled(getContext())) {
            List<PushAppInfo> items = RecommendAppHelper.getUninstalledRecommendApps(getContext());
            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    item = new NavDrawerItem();
                    // Ids start at recommendIdBase so that these rows pass
                    // RecommendItemClickListener's id check.
                    item.setId(recommendIdBase + i);
                    item.setImgDrawable(null);
                    item.setTitle(items.get(i).mApptitle);
                    item.setDetail(items.get(i).mAppDetail);
                    item.setMarketUri(items.get(i).mMarketUri);
                    item.setIconUri(items.get(i).mAppIcon);
                    // Only the final row is flagged as last. RecommendAdapter reads this flag when
                    // it sets the divider.
                    if (i == items.size() - 1) {
                        item.setLast(true);
                    }
                    recommendItems.add(item);
                }
            }
        }
    }

    /**
     * Inflate second group list items.
     */
    private void loadSecondGroup() {
        secondGroupIcons.clear();
        // add icons
        secondGroupIcons.add(getResources().getDrawable(R.drawable.ic_mine_ringtone_color));
        secondGroupIcons.add(getResources().getDrawable(R.drawable.ic_mine_wallpaper_color));
        secondGroupIcons.add(getResources().getDrawable(R.drawable.ic_mine_emoji_color));
        secondGroupIcons.add(getResources().getDrawable(R.drawable.ic_mine_setting_color));
        secondGroupItems.clear();
        NavDrawerItem item;
        // Each title index maps to the id and icon at the same index. Position 0 becomes id 6 with
        // the ringtone icon, up to position 3, which becomes id 9.
        for (int i = 0; i < secondGroupTitles.length; i++) {
            item = new NavDrawerItem();
            item.setId(SECOND_GROUP_IDS[i]);
            item.setImgDrawable(secondGroupIcons.get(i));
            item.setTitle(secondGroupTitles[i]);
            secondGroupItems.add(item);
        }
    }

    /**
     * Inflate third group list items.
     */
    private void loadThirdGroup() {
        thirdGroupIcons.clear();
        // add icons
        thirdGroupIcons.add(getResources().getDrawable(R.drawable.ic_mine_about_color));
        thirdGroupIcons.add(getResources().getDrawable(R.drawable.ic_mine_faq_color));
        thirdGroupIcons.add(getResources().getDrawable(R.drawable.ic_mine_like_color));
        thirdGroupItems.clear();
        NavDrawerItem item;

        // The number of third-group rows to build. It stays at the full title count when remote
        // config is unavailable.
        int isShowStarMenu = thirdGroupTitles.length;

        FirebaseRemoteConfig config = RemoteConfigManager.getInstance().getRemoteConfig();

        if (config != null) {
            // With the flag false and three titles, the count becomes 2, which drops the last row
            // (id 12, the store-page item).
            isShowStarMenu = config.getBoolean("boolean_star_dialog_enable") ? thirdGroupTitles.length : thirdGroupTitles.length - 1;
        }


        for (int i = 0; i < isShowStarMenu; i++) {
            item = new NavDrawerItem();
            item.setId(THIRD_GROUP_IDS[i]);
            item.setImgDrawable(thirdGroupIcons.get(i));
            item.setTitle(thirdGroupTitles[i]);
            thirdGroupItems.add(item);
        }
    }

    /**
     * Mark first launch or update app version.
     */
    private void markFirstLaunchPrefs() {
        SharedPreferences.Editor editor = SettingsStore.getInstance().getEditor();

        // The first-launch check is tested first, so when both flags are set only
        // FIRST_LAUNCH_KEYS are written. commit() writes synchronously.
        if (SettingsStore.getInstance().getBoolean("pref_first_launch", false)) {
            for (String key : FIRST_LAUNCH_KEYS) {
                editor.putBoolean(key, true);
            }
            editor.commit();
        } else if (SettingsStore.getInstance().getBoolean("pref_update_version", false)) {
            for (String key : UPDATE_VERSION_KEYS) {
                editor.putBoolean(key, true);
            }
            editor.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adManager = RequestSigner.getInstance();
        adManager.setTimeout(7000);
        firstGroupTitles = getResources().getStringArray(R.array.first_group_item_title);
        secondGroupTitles = getResources().getStringArray(R.array.second_group_item_title);
        thirdGroupTitles = getResources().getStringArray(R.array.third_group_item_title);
        prefKeys = getResources().getStringArray(R.array.nav_drawer_pref_key);
        markFirstLaunchPrefs();
        // With the current arrays this is 3 + 4 + 3 = 10.
        recommendIdBase = FIRST_GROUP_IDS.length + SECOND_GROUP_IDS.length + THIRD_GROUP_IDS.length;

        // Register this object with bus
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.profile_fragment, container, false);
        rootView = root;
        // Runs first so that the header views, the credit text and hasPhoneNumber are set before
        // the lists are built.
        bindLoginState(root);
        pickNumberView = root.findViewById(R.id.tv_pick_number);
        restoreButton = root.findViewById(R.id.btn_restore_profile);
        restoreButton.setOnClickListener(noLoginClickListener);
        // Uses pickNumberView, so it must come after the findViewById call above.
        setupPickNumber();
        // Fills all four item lists before the adapters below are constructed over them.
        loadAllGroups();
        firstGroupAdapter = new NavDrawerCallAdapter(getContext(), firstGroupItems);
        firstGroupList = root.findViewById(R.id.profile_first_group);
        firstGroupList.setAdapter(firstGroupAdapter);
        firstGroupList.setOnItemClickListener(firstGroupClickListener);
        secondGroupAdapter = new ToolsAdapter(getContext(), secondGroupItems);
        secondGroupList = root.findViewById(R.id.profile_second_group);
        secondGroupList.setAdapter(secondGroupAdapter);
        secondGroupList.setOnItemClickListener(secondGroupClickListener);
        thirdGroupAdapter = new NavDrawerAdapter2(getContext(), thirdGroupItems);
        thirdGroupList = root.findViewById(R.id.profile_third_group);
        thirdGroupList.setAdapter(thirdGroupAdapter);
        thirdGroupList.setOnItemClickListener(thirdGroupClickListener);
        recommendPanel = root.findViewById(R.id.cv_recommend_panel);
        recommendAdapter = new RecommendAdapter(getContext(), recommendItems);
        recommendList = root.findViewById(R.id.profile_recommend_group);
        recommendList.setAdapter(recommendAdapter);
        recommendList.setOnItemClickListener(recommendClickListener);
        // The panel's visibility is decided once per view creation, from the list as loaded above.
        if (recommendItems.size() == 0) {
            recommendPanel.setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * Shows the logged-in layout when TextFunUtils returns info, and otherwise the logged-out
     * layout with the shared no-login listener. Called from onCreateView and again for a
     * change-type-0 user event.
     */
    private void bindLoginState(View root) {
        View noLoginLayout = root.findViewById(R.id.no_login_layout);
        loginLayout = root.findViewById(R.id.login_layout);
        if (TextFunUtils.getTextFunInfo() != null) {
            noLoginLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);

            View profileView = root.findViewById(R.id.profile_avatar);
            profileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the avatar click logs click_getnumber. The username click below goes
                    // straight to onProfileClick.
                    AnalyticsTracker.logEvent(getContext(), "click_getnumber");
                    onProfileClick(root);
                }
            });

            CommonUser user = CommonUser.getCurrentUser();
            creditView = root.findViewById(R.id.credit_value);
            usernameView = root.findViewById(R.id.profile_username);
            stampView = root.findViewById(R.id.profile_stamp);
            updateCredit();
            String phoneNumber = user.getTFPhoneNum(),
                    freeNumber = user.isEnable() ? user.getFreeNumber() : "",
                    validity = TextFunUtils.getExpireDateString();

            usernameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProfileClick(root);
                }
            });

            // With no number, the label becomes the "get real number" prompt and the validity
            // stamp is hidden.
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = getResources().getString(R.string.get_real_number);
                hasPhoneNumber = false;
                stampView.setVisibility(View.GONE);
            } else {
                hasPhoneNumber = true;
                // Formats the digits as +C(AAA)rest: for example, 12345678901 gives area code 234
                // and displays +1(234)5678901. The string needs at least four characters for these
                // substring calls.
                String areaCode = phoneNumber.substring(1, 1 + 3);
                phoneNumber = "+" + phoneNumber.charAt(0) + "(" + areaCode + ")" + phoneNumber.substring(4);
                stampView.setVisibility(View.VISIBLE);
                stampView.setText(BillingManager.getInstance().getValidityText());
            }
            usernameView.setText(phoneNumber);

        } else {
            noLoginLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            noLoginLayout.setOnClickListener(noLoginClickListener);
        }
    }

    private void updateCredit() {
        // Returns early until bindLoginState has found the credit view, which happens only in the
        // logged-in layout.
        if (creditView == null) {
            return;
        }
        CommonUser user = CommonUser.getCurrentUser();
        // The text shown when there is no current user.
        String credit = "0.0\u00A2";
        if (user != null) {
            final double startBalance = user.getDollars();
            // Negative balances are clamped to 0 before formatting.
            credit = CallUtils.formatCentsPrecise(getContext(), Math.max(0, startBalance), true);
        }
        creditView.setText(credit);
    }



    private void setupPickNumber() {
        // Attaches a handler only while the user has no number. Otherwise any listener attached
        // earlier is left in place.
        if (TextUtils.isEmpty(CommonUser.getCurrentUser().getTFPhoneNum())) {
            pickNumberView.setOnClickListener(null);
            pickNumberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only unlimited users go further. For them, a false CallUtils.isAlwaysEnabled
                    // logs tf_else_login and stops; otherwise the region is set to "pick" before
                    // NumberActivity opens.
                    if (CommonUser.getCurrentUser().isUnlimitedUser()) {
                        if (!CallUtils.isAlwaysEnabled(getContext())) {
                            AnalyticsTracker.logEvent(getContext(), "tf_else_login");
                            return;
                        }
                        CallFreeApplication.getInstance().setRegion("pick");
                        AnalyticsTracker.logEvent(getContext(), "click_fn_profile_pick");
                        startActivity(new Intent(getContext(), NumberActivity.class));
                    }

                }
            });
        }
    }

    private void onProfileClick(View v) {
        // Without a number this opens NumberActivity. With one, it posts SubscribeUserTipEvent on
        // the default bus for another subscriber to handle.
        if (!hasPhoneNumber) {
            startActivity(new Intent(getContext(), NumberActivity.class));
        } else {
            EventBus.getDefault().post(new SubscribeUserTipEvent());
        }
    }



    /**
     * Each loader clears and refills its own list, so calling it again replaces the items instead
     * of appending to them.
     */
    private void loadAllGroups() {
        loadFirstGroup();
        loadSecondGroup();
        loadThirdGroup();
        loadRecommendItems();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Refresh UI when user information has been changed.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshUiWhenUserInfoChanged(CommonUserDataChangedEvent event) {
        // ThreadMode.MAIN delivers the event on the main thread, which the view updates in
        // onUserDataChanged need.
        onUserDataChanged(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the current item lists without reloading them. The adapters exist here
        // because onCreateView runs before onResume.
        updateCredit();
        firstGroupAdapter.notifyDataSetChanged();
        secondGroupAdapter.notifyDataSetChanged();
        thirdGroupAdapter.notifyDataSetChanged();
        recommendAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUserDataChanged(final CommonUserDataChangedEvent event) {
        // Skips events that arrive while the fragment is detached, when getContext() would be
        // null.
        if (!isAdded()) {
            return;
        }
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null) {
            return;
        }
        updateCredit();
        // Change type 1 only redraws the first group. Type 0 rebuilds the header, the pick-number
        // handler and the first-group items, then gives the new list to the adapter. Other types
        // only refresh the credit.
        if (event.getChangeType() == 1) {
            firstGroupAdapter.notifyDataSetChanged();
        } else if (event.getChangeType() == 0) {
            bindLoginState(rootView);
            setupPickNumber();
            loadFirstGroup();
            firstGroupAdapter.updateItems(firstGroupItems);
            firstGroupAdapter.notifyDataSetChanged();
        }
    }



    @Override
    public void onCallNumUpdated(UpdateCallNumUIEvent event) {
        // Only redraws the first group; the item list itself is not rebuilt.
        if (!isAdded()) {
            return;
        }
        firstGroupAdapter.notifyDataSetChanged();
    }

    @Override
    public String getPageName() {
        return "FragmentProfile";
    }


    /**
     * Shared by the restore button and the logged-out layout, and ignores clicks from any other
     * view id. For those two views, when CallUtils.isAlwaysEnabled is false, it logs
     * tf_else_login.
     */
    class NoLoginClickListener implements View.OnClickListener {
        public NoLoginClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (v.getId() != R.id.no_login_layout && v.getId() != R.id.btn_restore_profile) {
                return;
            }
            if (!CallUtils.isAlwaysEnabled(getContext())) {
                AnalyticsTracker.logEvent(getContext(), "tf_else_login");
                return;
            }
        }
    }

    /**
     * Item click listener class of first group.
     *
     */
    private class FirstGroupClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The switch below compares this value against the item ids from FIRST_GROUP_IDS.
            int groupId = (int) firstGroupAdapter.getItemId(position);
            // Clears the item's "pref_left_profile_" flag only when its id indexes into prefKeys.
            // For example, id 2 clears the flag named by prefKeys[2], while id 21 is skipped
            // unless the array has more than 21 entries.
            if (groupId < prefKeys.length) {
                SettingsStore.getInstance().putBoolean("pref_left_profile_" + prefKeys[groupId], false);
            }
            Intent intent = null;
            switch (groupId) {
                case 1:
                    if (!CallUtils.isAlwaysEnabled(getContext())) {
                        AnalyticsTracker.logEvent(getContext(), "tf_else_login");
                        return;
                    }
                    intent = new Intent(getContext(), NumberActivity.class);
                    break;
                case 0:
                    if (!CallUtils.isAlwaysEnabled(getContext())) {
                        AnalyticsTracker.logEvent(getContext(), "tf_else_login");
                        return;
                    }
                    intent = new Intent(getContext(), RechargeRecordActivity.class);
                    break;
                case 3:
                    intent = new Intent(getContext(), SMSRatesActivity.class);
                    break;
                case 4:
                    if (!CallUtils.isAlwaysEnabled(getContext())) {
                        AnalyticsTracker.logEvent(getContext(), "tf_else_login");
                        return;
                    }

                    intent = new Intent(getContext(), RechargeRecordActivity.class);
                    break;
                // Starts the recordings screen here and leaves intent null, so the shared start
                // below does not launch it a second time.
                case 13:
                    AnalyticsTracker.logEvent(getContext(), "click_mine_recorder_calls");
                    Intent intentRecord = new Intent(getContext(), RecordVoiceListActivity.class);
                    getActivity().startActivity(intentRecord);
                    break;
                case 5:
                    intent = null;
                    break;
                // Logs the click and hands off to startNumberFlow, then returns so the shared
                // start is skipped.
                case 2:
                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_mine_display");
                    startNumberFlow();
                    return;
                // Users with a number go to IapActivity, and others go to NumberActivity to get
                // one first.
                case 21:
                    if (CallUtils.hasTfPhoneNum()) {
                        intent = new Intent(getContext(), IapActivity.class);
                    } else {
                        intent = new Intent(getContext(), NumberActivity.class);
                    }
                    break;
                default:


                    intent = null;
                    break;
            }
            if (intent != null) {
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * With a quick token, users who have a number see the caller-ID dialog and users without one
     * go to NumberActivity. Without a token, the dialog is shown only when
     * CallUtils.isAlwaysEnabled passes; otherwise tf_else_login is logged.
     */
    private void startNumberFlow() {
        if (!TextUtils.isEmpty(CommonUser.getCurrentUser().getQuickToken())) {
            if (!TextUtils.isEmpty(CommonUser.getCurrentUser().getTFPhoneNum())) {
                DialogUtils.showCallerIdDialog(getActivity());
            } else {
                startActivity(new Intent(getActivity(), NumberActivity.class));
            }
        } else {
            if (!CallUtils.isAlwaysEnabled(getContext())) {
                AnalyticsTracker.logEvent(getContext(), "tf_else_login");
                return;
            }
            DialogUtils.showCallerIdDialog(getActivity());
        }
    }

    /**
     * Item click listener class of second group.
     *
     */
    private class SecondGroupClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ids 6 to 9 open the ringtone, wallpaper, emoji and messaging-settings screens. Each
            // id's pref flag is cleared when prefKeys has that index.
            int groupId = (int) secondGroupAdapter.getItemId(position);
            if (groupId < prefKeys.length) {
                SettingsStore.getInstance().putBoolean("pref_left_profile_" + prefKeys[groupId], false);
            }
            Intent intent = null;
            switch (groupId) {
                case 6:
                    intent = new Intent(getContext(), RingtoneActivity.class);
                    break;
                case 7:
                    intent = new Intent(getContext(), WallpaperActivity.class);
                    break;
                case 8:
                    intent = new Intent(getContext(), EmojiManagerActivity.class);
                    break;
                case 9:
                    intent = new Intent(getContext(), MessagingPreferenceActivity.class);
                    break;
                default:
                    intent = null;
                    break;
            }
            if (intent != null) {
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Item click listener class of third group.
     *
     */
    private class ThirdGroupClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int groupId = (int) thirdGroupAdapter.getItemId(position);
            if (groupId < prefKeys.length) {
                SettingsStore.getInstance().putBoolean("pref_left_profile_" + prefKeys[groupId], false);
            }
            Intent intent = null;
            switch (groupId) {
                case 10:
                    intent = new Intent(getContext(), AboutActivity.class);
                    break;
                case 11:
                    intent = new Intent(getContext(), FaqActivity.class);
                    break;
                // Opens the app's own store listing and returns, bypassing the intent start below.
                case 12:
                    StoreLauncher.openAppInMarket(getActivity(), "com.textfun.text.free.call");
                    return;
                default:
                    intent = null;
                    break;
            }
            if (intent != null) {
                getActivity().startActivity(intent);
            }
        }
    }

    private class RecommendItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int groupId = (int) recommendAdapter.getItemId(position);
            NavDrawerItem item = (NavDrawerItem) recommendAdapter.getItem(position);
            // Needs both an id at or above recommendIdBase and a non-empty market URI; otherwise
            // the tap does nothing.
            if (groupId >= recommendIdBase && !TextUtils.isEmpty(item.getMarketUri())) {
                StoreLauncher.openMarketUri(getContext(), item.getMarketUri());
            }
        }
    }
}
