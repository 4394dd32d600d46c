/*
 * Hosts four child screens behind a bottom tab bar and switches between them through one delayed
 * handler message. Every switch, whether from a tab tap, a public call, saved state or the
 * fragment arguments, becomes a SHOW_PAGE_MSG whose Bundle carries the tab index. The handler adds
 * the target to the content container on its first use, hides the rest, records the index and
 * repaints the tab bar. The child list, the tab id array and the indices in onClick share one
 * order: dial, message, contact, profile. EventBus events are received here and forwarded to the
 * child that handles them.
 */
package com.prinono.callfree.modules.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.EventFragment;
import com.prinono.callfree.modules.contact.AllContactsFragment;
import com.prinono.callfree.modules.contactpicker.ConversationListFragment;
import com.prinono.callfree.modules.dial.FragmentDial;
import com.prinono.callfree.modules.event.ClickCalllogEmptyViewEvent;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.event.DeliverNumberEvent;
import com.prinono.callfree.modules.event.SubscribeUserTipEvent;
import com.prinono.callfree.modules.event.UpdateCallNumUIEvent;
import com.prinono.callfree.modules.event.UpdateTabTitleEvent;
import com.prinono.callfree.modules.profile.ProfileFragment;
import com.prinono.callfree.modules.views.BottomTabView;
import com.textfun.text.free.call.R;
import app.util.AnalyticsTracker;
import app.util.LinkLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends EventFragment, so the overridden user-data and call-count handlers below belong to that
 * base type, and it listens for clicks on all four tab buttons itself.
 */
public class MainTabsFragment extends EventFragment implements View.OnClickListener {

    /**
     * Stub and views of the description panel; all stay null until showDescPanel first inflates
     * the stub.
     */
    private ViewStub descStub;
    private ViewGroup descContainer;
    private FrameLayout descPanel;
    private TextView profileKnowText;
    /**
     * Dial tab button, kept so onUpdateTabTitle can retitle it without a lookup.
     */
    private BottomTabView dialTabView;

    /**
     * Typed handles to the same instances held in fragments, so events can be forwarded to one
     * child directly.
     */
    private FragmentDial dialFragment;
    private EventFragment messageFragment;
    private EventFragment contactFragment;
    private EventFragment profileFragment;

    /**
     * All the tab ids.
     */
    public static final int[] tabIds = { R.id.btn_tab_dial, R.id.btn_tab_message,
            R.id.btn_tab_contact, R.id.btn_tab_profile };

    /**
     * Set in onCreateView; updateTabStates, showDescPanel and onClick all find views through it.
     */
    private View rootView;
    /**
     * Created in onCreate before initFragments, which posts to it.
     */
    private TabSwitchHandler tabHandler;
    /**
     * Index in this list is the tab index: 0 dial, 1 message, 2 contact, 3 profile.
     */
    private List<EventFragment> fragments = new ArrayList<EventFragment>();
    /**
     * Tab indices showPage has already handled, so a tab is added to the container once and later
     * only shown.
     */
    private volatile Set<Integer> loadedTabs = new HashSet<Integer>();

    /**
     * Stays -1 until the first switch is handled, which also keeps showPage from skipping a first
     * request for tab 0.
     */
    private int currentTab = -1;
    private static final int SHOW_PAGE_MSG = 100;
    /**
     * Milliseconds a tap-driven switch waits; a newer request within that time replaces the
     * pending one.
     */
    private static final int PAGE_SWITCH_DELAY = 100;


    /**
     * Key for the tab index in both the saved state and the switch message Bundle.
     */
    private static final String TAB_ON_SAVE_KEY = "shown_fragment";

    /**
     * Key for the formatted number that a switch to the dial tab hands to that fragment through
     * addArguments.
     */
    private static final String FILL_NUMBER_KEY = "fill_number";

    /**
     * Builds the four children and posts the first switch. With no saved state the initial tab
     * comes from the arguments under TAB_ON_SAVE_KEY, falling back to 0 in showPage, and the whole
     * Bundle is passed on to the shown child.
     */
    private void initFragments(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Drops arguments from children of an earlier call; on the first call the list is empty.
        for (BaseFragment fragment : fragments) {
            fragment.clearArguments();
        }
        fragments.clear();

        // After recreation the fragments are looked up by tag and no switch is posted. A lookup
        // can give null, and that tab then gets a new instance.
        if (savedInstanceState != null) /* We have received back the previously saved fragments */
        {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // These tags must equal the ones showPage adds the fragments under, which come from
            // each fragment's getPageName().
            dialFragment = (FragmentDial) activity.getSupportFragmentManager().findFragmentByTag("FragmentDial");
            if (dialFragment == null) {
                dialFragment = new FragmentDial();
            }
            fragments.add(dialFragment);

            messageFragment = (ConversationListFragment) activity.getSupportFragmentManager().
                    findFragmentByTag("FragmentMsg");
            if (messageFragment == null) {
                messageFragment = new ConversationListFragment();
            }
            fragments.add(messageFragment);

            contactFragment = (AllContactsFragment) activity.getSupportFragmentManager().
                    findFragmentByTag("FragmentContact");
            if (contactFragment == null) {
                contactFragment = new AllContactsFragment();
            }
            fragments.add(contactFragment);

            profileFragment = (ProfileFragment) activity.getSupportFragmentManager().
                    findFragmentByTag("FragmentProfile");
            if (profileFragment == null) {
                profileFragment = new ProfileFragment();
            }
            fragments.add(profileFragment);

            // Re-shows the saved tab, so its state and the tab bar match again.
            tabHandler.removeMessages(SHOW_PAGE_MSG);
            Message message = new Message();
            message.what = SHOW_PAGE_MSG;
            Bundle shown = new Bundle();
            // Only the index survives recreation; a missing key reopens tab 0.
            shown.putInt(TAB_ON_SAVE_KEY, savedInstanceState.getInt(TAB_ON_SAVE_KEY, 0));
            message.setData(shown);
            // A delay of 0 still runs the switch on a later pass of the main looper, after
            // onCreate has returned.
            tabHandler.sendMessageDelayed(message, 0);
        } else /* Otherwise, we need to instantiate them from scratch */
        {
            dialFragment = new FragmentDial();
            messageFragment = new ConversationListFragment();
            contactFragment = new AllContactsFragment();
            profileFragment = new ProfileFragment();

            fragments.add(dialFragment);
            fragments.add(messageFragment);
            fragments.add(contactFragment);
            fragments.add(profileFragment);

            tabHandler.removeMessages(SHOW_PAGE_MSG);
            Message message = new Message();
            message.what = SHOW_PAGE_MSG;
            // Posts the arguments Bundle itself, so keys such as FILL_NUMBER_KEY reach the first
            // shown child.
            message.setData(bundle);
            tabHandler.sendMessageDelayed(message, 0);
        }
    }

    public static MainTabsFragment newInstance() {
        return new MainTabsFragment();
    }

    /**
     * Clears any pending switch first, so rapid requests collapse: asking for contact and then
     * profile within 100 ms shows only profile.
     */
    private void showFragmentDelayed(int tab) {
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_ON_SAVE_KEY, tab);
        tabHandler.removeMessages(SHOW_PAGE_MSG);
        Message message = new Message();
        message.what = SHOW_PAGE_MSG;
        message.setData(bundle);
        tabHandler.sendMessageDelayed(message, PAGE_SWITCH_DELAY);
    }

    /**
     * If dial is already shown, the raw number goes out as a DeliverNumberEvent, which
     * onDeliverNumber below receives and passes to the dial fragment. Otherwise a switch to tab 0
     * carries the number, formatted by PhoneNumberUtils2, under FILL_NUMBER_KEY.
     */
    private void fillDialNumber(String remoteNumber) {
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_ON_SAVE_KEY, 0);
        bundle.putString(FILL_NUMBER_KEY, PhoneNumberUtils2.formatNumber(remoteNumber));
        if (currentTab == 0) {
            EventBus.getDefault().post(
                    new DeliverNumberEvent(remoteNumber));
        } else {
            tabHandler.removeMessages(SHOW_PAGE_MSG);
            Message message = new Message();
            message.what = SHOW_PAGE_MSG;
            message.setData(bundle);
            tabHandler.sendMessageDelayed(message, PAGE_SWITCH_DELAY);
        }
    }

    /**
     * Inner class, so it reads and writes the outer fragment's fields directly; built with no
     * Looper argument on the main thread in onCreate, it runs its messages there.
     */
    private class TabSwitchHandler extends Handler {
        TabSwitchHandler(MainTabsFragment fragment) {
            WeakReference<MainTabsFragment> mWeakReference = new WeakReference<MainTabsFragment>(fragment);
        }

        /**
         * Applies one switch in a single transaction. Example: going from dial (0) to contact (2)
         * for the first time adds the contact fragment to main_content under its page name and
         * shows it, hides tabs 0, 1 and 3, sets currentTab to 2 and stores current_page as 2.
         */
        private void showPage(Bundle data) {
            int shownFragId = data.getInt(TAB_ON_SAVE_KEY, 0);

            // A request for the tab already shown does nothing, arguments included.
            if (currentTab == shownFragId) {
                return;
            }
            // Children live in the activity's FragmentManager, the same manager that initFragments
            // and onDestroy query by tag.
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

            for (int i = 0; i < fragments.size(); i++) {
                BaseFragment fragment = (BaseFragment) fragments.get(i);
                if (fragment == null) {
                    continue;
                }
                if (shownFragId == i) {
                    // After recreation loadedTabs is empty but a fragment found by tag is already
                    // added, so isAdded() keeps it from being added twice.
                    if (fragment.isAdded() || loadedTabs.contains(shownFragId)) {
                        fragment.addArguments(data);
                    } else {
                        fragmentTransaction.add(R.id.main_content, fragment, fragment.getPageName());
                        fragment.addArguments(data);
                    }
                    fragmentTransaction.show(fragment);
                } else {
                    // keeps the loaded fragment state info in the FragmentManager

                    fragmentTransaction.hide(fragment);

                }
            }
            // Recorded before commit; commit is asynchronous, so the fragment becomes visible on a
            // later frame.
            loadedTabs.add(shownFragId);

            currentTab = shownFragId;
            fragmentTransaction.commit();

            // Persists the shown index in SettingsStore; nothing in this class reads it back.
            SettingsStore.getInstance().putInt("current_page",
                    currentTab);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == SHOW_PAGE_MSG) {
                // Drops any duplicate request queued behind this one.
                removeMessages(SHOW_PAGE_MSG);
                Bundle data = msg.getData();
                if (data != null) {
                    showPage(data);
                    // The tab bar is repainted only after currentTab has changed.
                    updateTabStates();
                }
            }
        }
    }

    /**
     * Inflates the stub once and reuses the container afterwards. A ViewStub cannot be inflated
     * twice because inflate replaces it in the hierarchy, and the null check on descContainer
     * keeps that from happening.
     */
    private void showDescPanel() {
        if (descContainer == null) {
            if (descStub == null) {
                descStub = (ViewStub) rootView.findViewById(R.id.vs_desc);
            }
            descContainer = (ViewGroup) descStub.inflate();
            descPanel = (FrameLayout) descContainer.findViewById(R.id.fl_panel);
            profileKnowText = (TextView) descContainer.findViewById(R.id.tv_profile_know);
            // A tap on the panel or a touch on the text hides the container; it is hidden, not
            // removed, so the next call only makes it visible again.
            descPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (descContainer != null) {
                        descContainer.setVisibility(View.GONE);
                    }
                }
            });
            profileKnowText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (descContainer != null) {
                        descContainer.setVisibility(View.GONE);
                    }
                    // Consumes every touch event, so the text's own click handling never runs and
                    // the panel hides on the first touch.
                    return true;
                }
            });
        }
        descContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Focus follows currentTab, so no button is focused while it is -1. Red points show on dial
     * and message while their preferences are true, the default until onClick clears them; contact
     * and profile never show one.
     */
    private void updateTabStates() {
        boolean didShowDialRedPoint = SettingsStore.getInstance().getBoolean("pref_show_tab_dial_red_point",
                true);
        boolean didShowMsgRedPoint = SettingsStore.getInstance().getBoolean("pref_show_tab_msg_red_point",
                true);
        for (int i = 0; i < tabIds.length; i++) {
            // Index i must line up with the fragments list because it is compared with currentTab.
            BottomTabView tab = (BottomTabView) rootView.findViewById(tabIds[i]);
            if (i == currentTab) {
                tab.setFocus(true);
            } else{
                tab.setFocus(false);
            }
            if (i == 0) { // the tab is dial
                if (didShowDialRedPoint) {
                    tab.setRedPointVisible(true);
                } else {
                    tab.setRedPointVisible(false);
                }
            } else if (i == 1) { //  the tab is message
                if (didShowMsgRedPoint) {
                    tab.setRedPointVisible(true);
                } else {
                    tab.setRedPointVisible(false);
                }
            } else {
                tab.setRedPointVisible(false);
            }
        }
    }

    /**
     * Null before the first switch is handled and after onDestroy empties the list.
     */
    public BaseFragment getCurrentFragment() {
        if (currentTab >= 0 && currentTab < fragments.size()) {
            return fragments.get(currentTab);
        }
        return null;
    }


    public void onClickCalllogEmptyView(ClickCalllogEmptyViewEvent event) {
        if (dialFragment != null) {
            dialFragment.onClickCallLogEmpty(event);
        }
    }

    /**
     * While dial is shown the button reads the spread or hide string, chosen by the event's
     * dialpad flag; on any other tab it reads the dial string.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTabTitle(
            UpdateTabTitleEvent updateTabTitleEvent) {
        if (currentTab == 0) {
            if (updateTabTitleEvent.ismDialpadVisibility()) {
                dialTabView
                        .setTabTitle(getString(R.string.spread));
            } else {
                dialTabView
                        .setTabTitle(getString(R.string.hide));
            }
        } else {
            dialTabView
                    .setTabTitle(getString(R.string.dial));
        }
    }

    /**
     * Takes a tab index from 0 to 3, not a view id; the switch is delayed just like a tap.
     */
    public void showFragment(int tabId) {
        showFragmentDelayed(tabId);
    }

    public void fillNumber(String remoteNumber) {
        fillDialNumber(remoteNumber);
    }

    /**
     * Forwards results to the shown child only; hidden tabs never see them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getCurrentFragment() != null) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(final View v) {
        int tabToShow = -1;
        switch (v.getId()) {
            case R.id.btn_tab_dial:
                AnalyticsTracker.logEvent(getContext(), "click_tap_dial");
                SettingsStore.getInstance().putBoolean(
                        "pref_show_tab_dial_red_point", false);
                // A second tap on the dial tab while it is shown toggles its dialpad instead of
                // switching.
                if (currentTab == 0) {
                    if (getCurrentFragment() != null && getCurrentFragment() instanceof FragmentDial) {
                        ((FragmentDial) getCurrentFragment()).toggleDialpad();
                    }
                } else {
                    tabToShow = 0;
                }
                break;
            case R.id.btn_tab_message:
                AnalyticsTracker.logEvent(getContext(), "click_message");
                SettingsStore.getInstance().putBoolean(
                        "pref_show_tab_msg_red_point", false);
                tabToShow = 1;
                break;
            case R.id.btn_tab_contact:
                AnalyticsTracker.logEvent(getContext(), "click_tap_contacts");
                tabToShow = 2;
                break;
            case R.id.btn_tab_profile:
                AnalyticsTracker.logEvent(getContext(), "click_tap_mine");
                tabToShow = 3;
                break;
        }
        // tabToShow stays -1 for the dial toggle, and a switch to the tab already shown is
        // skipped.
        if (tabToShow >= 0 && tabToShow != currentTab) {
            showFragmentDelayed(tabToShow);
        }

        final BottomTabView tabView = (BottomTabView) rootView.findViewById(v.getId());
        // Hidden at once on the tapped button; updateTabStates repaints all red points from the
        // stored flags after the switch.
        tabView.setRedPointVisible(false);

        // Shrinks to 80% around the centre in 150 ms and holds that size through fillAfter; the
        // listener then grows it back to full size in another 150 ms, a 300 ms press bounce.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.8f, 1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(150);
        scaleAnimation.setFillAfter(true);
        tabView.startAnimation(scaleAnimation);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scaleAnimation= new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
                        Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(150);
                tabView.startAnimation(scaleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initFragments, which posts the first switch to this handler.
        tabHandler = new TabSwitchHandler(this);
        initFragments(savedInstanceState);
        // Registered after the children exist, since the subscribers forward events to them.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_btm_main_list, container, false);
        dialTabView = (BottomTabView) rootView.findViewById(R.id.btn_tab_dial);
        for (int id : tabIds) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // Paints the bar before the first switch is handled, while no button is focused yet.
        updateTabStates();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Calls a child's onDestroy() directly when the manager holds a different instance under
        // its tag and the child still has a context; any exception is logged and the loop moves
        // on.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
            for (EventFragment fragment : fragments) {
                try {
                    Fragment fragmentInFM = fragmentManager.findFragmentByTag(fragment.getPageName());
                    if (fragmentInFM != fragment && fragment.getContext() != null) {
                        fragment.onDestroy();
                    }
                } catch (Exception e) {
                    LinkLogger.warn(PAGE_NAME, "Cannot destroy fragment: " + fragment);
                }
            }
        }
        loadedTabs.clear();

        // A null token removes every pending switch, so none runs after teardown.
        tabHandler.removeCallbacksAndMessages(null);
        fragments.clear();
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the shown tab's index under TAB_ON_SAVE_KEY, and only when a tab has been shown.
        if (currentTab >= 0 && currentTab < fragments.size()) {
            BaseFragment fragment = fragments.get(currentTab);
            if (outState != null && fragment != null) {
                outState.putInt(TAB_ON_SAVE_KEY, currentTab);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribeTip(SubscribeUserTipEvent event) {
        showDescPanel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onUserDataChanged(CommonUserDataChangedEvent event) {
        // Every child hears about user data changes, shown or hidden.
        for (EventFragment f : fragments) {
            f.onUserDataChanged(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onCallNumUpdated(UpdateCallNumUIEvent event) {
        // Only the profile child receives call count updates.
        if (profileFragment != null) {
            profileFragment.onCallNumUpdated(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeliverNumber(DeliverNumberEvent event) {
        if (dialFragment != null) {
            dialFragment.onDeliverNumber(event);
        }
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    /**
     * Also used as the log tag in onDestroy.
     */
    public static final String PAGE_NAME = "FragmentListBtm";
}
