/*
 * Shows the user's message conversations in a pull-to-refresh list, with multi-select editing, a
 * banner showing the user's own number, and a timed broadcast banner. Rows come from a cursor that
 * ConversationManager hands back through onQueryComplete, and a pull runs a subscription check
 * that updates the remaining-text label and a stored refresh time. A long press puts the adapter
 * into edit mode, after which taps toggle selection. Selection changes post numbered messages to
 * UiHandler, which sets the toolbar title and menu. onStart and onStop attach and detach the list
 * listeners, broadcast receiver and thread notifier. The scroll position saved in onPause is
 * restored once, after the next list query.
 */
package com.prinono.callfree.modules.contactpicker;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.external.views.StateCallback;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.external.widget.fab.FloatingActionButton;
import com.prinono.callfree.external.widget.pulltorefresh.PullToRefreshBase;
import com.prinono.callfree.external.widget.pulltorefresh.PullToRefreshListView;
import com.prinono.callfree.util.toast.ToastHelper;
import com.prinono.callfree.modules.EventFragment;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.billing.SubscriptionChecker;
import com.prinono.callfree.modules.contact.ContactEditActivity;
import com.prinono.callfree.modules.entity.RemoteBCData;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.modules.conversation.data.ConversationManager;
import com.prinono.callfree.modules.misc.CallFilter;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.activity.MsgSearchActivity;
import com.prinono.callfree.modules.msg.activity.PushViewActivity;
import com.prinono.callfree.modules.msg.adapter.item.ConversationListItem;
import com.prinono.callfree.modules.conversation.adapter.ConversationListAdapter;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.modules.receiver.AlarmReceiver;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.ThreadNotifier;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;
import app.util.LinkLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment showing the list of existing conversations.
 */
public class ConversationListFragment extends EventFragment implements ThreadNotifier.Listener, ConversationManager.Listener, View.OnClickListener {

    /**
     * Starts with a null cursor until onQueryComplete swaps one in. It also holds the item mode
     * (normal or edit), the select mode and the set of selected thread ids that the menu logic
     * reads.
     */
    private ConversationListAdapter adapter;
    private Toolbar toolbar;
    private ListView listView;
    private PullToRefreshListView pullToRefreshList;
    private View rootView;
    private FloatingActionButton newMsgButton;
    private View numberHintLayout;
    /**
     * Created on the main looper in onCreate. Its message codes 0 to 4 drive the toolbar title and
     * the add-to-contact item while selecting, so those updates run in posting order on the UI
     * thread.
     */
    private UiHandler handler;
    private MenuItem deleteMenuItem, selectMenuItem, addToContactMenuItem;
    private MenuItem searchMenuItem, lockerMenuItem, loginMenuItem;
    private View remoteBroadcastLayout;
    private View remoteBroadcastClose;
    private TextView remoteBroadcastContent;
    /**
     * A lastListPos of -1 means there is nothing to restore. onPause fills both values,
     * onSaveInstanceState and onCreate carry them across recreation, and onQueryComplete uses them
     * once and then resets the position to -1.
     */
    private int lastListPos = -1, lastListOffset = 0;
    private ClickHandler clickHandler = new ClickHandler();
    private ItemClickListener itemClickListener = new ItemClickListener();
    /**
     * The remaining text count shown in the pull label. It is read from the current user at setup
     * and again in both subscription callbacks.
     */
    private volatile String textCount = "0";
    /**
     * Persisted under "refresh_stamp". A value of 0 means no refresh has ever finished, which
     * selects the refreshed_yet label instead of a formatted time.
     */
    private long lastRefreshTime = 0L;

    /**
     * Set to the same object as conversationManager in onCreate, so deleting selected rows goes
     * through the conversation manager. The adapter's copy of it is cleared in onPause and
     * restored in onResume.
     */
    private ConversationListAdapter.DeleteListener selectionCallback;
    protected ConversationManager conversationManager;

    /**********
     * Init Operation - View initialization Section
     **********/

    private void initListView() {

        // Both values must be loaded before the labels below are built, because the pull label and
        // the last-updated label are formatted from them.
        lastRefreshTime = SettingsStore.getInstance().getLong("refresh_stamp", 0);
        textCount = CommonUser.getCurrentUser().getTextCount();

        pullToRefreshList = (PullToRefreshListView) rootView.findViewById(R.id.main_conversation_list);
        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshList.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refreshing));
        pullToRefreshList.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.text_left, textCount));
        pullToRefreshList.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.release_refresh_text));

        // For example, a stored stamp shows as "MM.dd HH:mm" through R.string.last_refresh, and a
        // stamp of 0 shows the refreshed_yet text.
        if (lastRefreshTime > 0) {
            pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(getResources().getString(R.string.last_refresh, CallUtils.formatTime(lastRefreshTime, "MM.dd HH:mm")));
        } else {
            pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(getResources().getString(R.string.refreshed_yet));
        }

        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Rebuilds the last-updated label at the start of each pull, so it shows the stamp
                // from the previous refresh while this one runs.
                if (lastRefreshTime > 0) {
                    pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(getResources().getString(R.string.last_refresh, CallUtils.formatTime(lastRefreshTime, "MM.dd HH:mm")));
                } else {
                    pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(getResources().getString(R.string.refreshed_yet));
                }

                // A pull does not requery the conversations. It only runs a subscription check,
                // and both outcomes end the refresh spinner and record the current time as the
                // refresh stamp.
                new SubscriptionChecker().checkSubscription(new SubscriptionChecker.SubscriptionCallback() {
                    @Override
                    public void onSuccess() {
                        textCount = CommonUser.getCurrentUser().getTextCount();

                        // On success the pull label is rebuilt with the new count. The failure
                        // branch updates textCount but leaves the label text as it was.
                        refreshView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.text_left, textCount));

                        refreshView.onRefreshComplete();
                        lastRefreshTime = System.currentTimeMillis();
                        SettingsStore.getInstance().putLong("refresh_stamp", lastRefreshTime);

                        if (lastRefreshTime > 0) {
                            pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(getResources().getString(R.string.last_refresh, CallUtils.formatTime(lastRefreshTime, "MM.dd HH:mm")));
                        } else {
                            pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(getResources().getString(R.string.refreshed_yet));
                        }
                    }

                    @Override
                    public void onFailure(boolean notExpired) {
                        textCount = CommonUser.getCurrentUser().getTextCount();

                        refreshView.onRefreshComplete();
                        lastRefreshTime = System.currentTimeMillis();

                        if (lastRefreshTime > 0) {
                            pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(getResources().getString(R.string.last_refresh, CallUtils.formatTime(lastRefreshTime, "MM.dd HH:mm")));
                        } else {
                            pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(getResources().getString(R.string.refreshed_yet));
                        }

                        // The stamp is stored on failure too, so the next launch shows the time of
                        // this attempt.
                        SettingsStore.getInstance().putLong("refresh_stamp", lastRefreshTime);

                        // Only when the callback reports notExpired does the user get a dialog
                        // whose positive button opens NumberActivity. showSubExpiresDialog can
                        // return null, so show is guarded.
                        if (notExpired) {
                            CustomDialog dialog = DialogUtils.showSubExpiresDialog(getActivity(), new CustomDialog.ButtonListener() {
                                @Override
                                public void onPositive(CustomDialog dialog) {
                                    startActivity(new Intent(getContext(), NumberActivity.class));
                                }

                                @Override
                                public void onNegative(CustomDialog dialog) {
                                }
                            }, null);
                            if (dialog != null) {
                                dialog.show();
                            }
                        }
                    }
                });
            }
        });

        // The ListView inside the pull-to-refresh widget. Every later position lookup, child scan,
        // listener binding and scroll save uses this view.
        listView = pullToRefreshList.getRefreshableView();
        newMsgButton = (FloatingActionButton) rootView.findViewById(R.id.new_msg_floating_button);
        newMsgButton.setOnClickListener(clickHandler);
        // Ties the floating button to the list's scrolling. The state and scroll callbacks passed
        // here add no behaviour of their own.
        newMsgButton.attachToListView(listView, new StateCallback() {
            @Override
            public void onPrimary() {

            }

            @Override
            public void onSecondary() {

            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Rows appear only after onQueryComplete handles token 1701 and swaps in a cursor.
        adapter = new ConversationListAdapter(getContext(), null);

        listView.setAdapter(adapter);
        // The long-press listener that bindListListeners installs only fires on a long-clickable
        // list.
        if (!listView.isLongClickable()) {
            listView.setLongClickable(true);
        }
        // The empty view holds a loading text and an invite section. showEmptyLoading and
        // onQueryComplete switch between them, and its invite_now button is handled by the
        // fragment's own onClick.
        View emptyView = rootView.findViewById(R.id.empty_layout);
        emptyView.findViewById(R.id.invite_now).setOnClickListener(this);
        listView.setEmptyView(emptyView);
    }

    /**********
     * Click Listener Section
     **********/

    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Handles the floating new-message button and the two parts of the number banner.
            SharedPreferences prefs = SettingsStore.getInstance().getSettingPrefs();
            switch (v.getId()) {
                case R.id.new_msg_floating_button:
                    AnalyticsTracker.logEvent(getContext(), "click_new_sms");
                    startComposeMessage();
                    break;
                case R.id.number_hint_close:
                    AnalyticsTracker.logEvent(getContext(), "click_sms_num_cancel");
                    numberHintLayout.setVisibility(View.GONE);
                    // Persisting false makes updateNumberHint keep the banner hidden on later
                    // views. commit writes synchronously before the handler returns.
                    prefs.edit().putBoolean("pref_msg_number_hint_show", false).commit();
                    break;
                case R.id.number_hint_layout:
                    AnalyticsTracker.logEvent(getContext(), "click_sms_num_copy");
                    CommonUser user = CommonUser.getCurrentUser();
                    // The number is copied only when the user has one. Otherwise a toast says
                    // there is no number to copy.
                    if (!TextUtils.isEmpty(user.getTFPhoneNum())) {
                        CallUtils.copyToClipboard(user.getTFPhoneNum(), getActivity());
                        ToastHelper.makeText(getActivity(), getActivity().getResources().getString(R.string.prompt_copy_success), Toast.LENGTH_SHORT).show();
                    } else {
                        ToastHelper.makeText(getActivity(), getActivity().getResources().getString(R.string.prompt_no_number), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

        }
    }

    /**
     * Handles a tap on a row. In edit mode the tap toggles that row's selection; otherwise it
     * opens the thread.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LinkLogger.verbose("FragmentMsg", "onItemClick() position: " + position);
            AnalyticsTracker.logEvent(getContext(), "click_smslog_tosms");
            // Anything other than a Cursor at this position is ignored, so no conversation is
            // built from it.
            Object itemAtPosition = listView.getItemAtPosition(position);
            if (!(itemAtPosition instanceof Cursor)) {
                // Handle case where item at position is not a conversation
                return;
            }

            Cursor cursor = (Cursor) itemAtPosition;
            Conversation conv = (Conversation) Conversation.fromCursor(getContext(), cursor);
            long threadId = conv.getThreadId();
            conv.getContacts().formatNames(", ");

            // In edit mode a tap toggles the row's selection instead of opening it.
            if (adapter.getItemMode() == ContactPermissions.ItemMode.edit) {
                // A single-row toggle moves the adapter out of the bulk select or unselect state
                // that the select-all menu item sets, leaving it in the per-row empty state.
                if (adapter.getSelectMode() != ContactPermissions.SelectMode.empty) {
                    adapter.setSelectMode(ContactPermissions.SelectMode.empty);
                }
                adapter.select(conv);
                // Picks the message from the new count. If every row is selected it sends 0, so
                // the title becomes "5/5". If none is selected it sends 2, which leaves edit mode.
                // Otherwise it sends 1, so 3 of 5 gives the title "3/5".
                if (adapter.getCount() == adapter.getSelectedItems().size()) {
                    handler.sendEmptyMessage(0);
                } else if (adapter.getSelectedItems().size() == 0) {
                    handler.sendEmptyMessage(2);
                    // The title is reset right away, before the posted message 2 runs
                    // exitSelectMode.
                    setToolbarTitle(getString(R.string.app_name));
                } else {
                    handler.sendEmptyMessage(1);
                }
                // Sets visibility synchronously. refreshSelectionMenu then posts message 3 or 4,
                // which runs after message 0, 1 or 2, so the final visibility of the
                // add-to-contact item comes from that check.
                updateAddToContactMenu();
                adapter.notifyDataSetChanged();
                refreshSelectionMenu();
                ((ConversationListItem) view).playAvatarAnimation();
            } else {
                // Notification threads open PushViewActivity, with the thread URI attached only
                // for a positive id. All other threads open the compose screen for that thread.
                if (MessageUtils.isNotificationThread(getContext(), threadId)) {
                    Intent intent = new Intent(getContext(), PushViewActivity.class);
                    if (threadId > 0) {
                        intent.setData(Conversation.getConversationUri(threadId));
                    }
                    getContext().startActivity(intent);
                } else {
                    openConversation(threadId);
                }
            }
        }
    }

    /**
     * The add-to-contact item is visible exactly when one conversation is selected.
     */
    private void updateAddToContactMenu() {
        if (adapter.getSelectedItems().size() == 1) {
            addToContactMenuItem.setVisible(true);
        } else {
            addToContactMenuItem.setVisible(false);
        }
    }

    /**
     * Passes thread id 0, unlike openConversation, which passes the tapped row's thread id.
     */
    private void startComposeMessage() {
        Intent intent = ComposeMessageActivity.createIntent(getContext(), 0);
        startActivity(intent);
    }

    /**********
     * UI Operation Section
     **********/

    private void deleteSelectedItems() {
        // Hands the selected thread ids to the delete listener, which is the conversation manager.
        // The list leaves edit mode later, in onQueryComplete's 1801 branch, not here.
        ConversationListAdapter adapter1 = adapter;
        if (adapter1 != null) {
            Set<Long> items = adapter1.getSelectedItems();
            if (items != null && items.size() > 0) {
                Logger2.logDebug("FragmentMsg", "deleteSelectItems count: " + items.size());
                if (selectionCallback != null) {
                    selectionCallback.onDelete(items);
                }
                adapter.notifyDataSetChanged();
            } else {
                // With nothing selected, a long toast tells the user there is nothing to delete.
                ToastHelper.makeText(getContext(), getString(R.string.delete_no_item), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the broadcast text and its time point. It stops when either one is empty, or when the
     * text equals the one the user last dismissed with the close button.
     */
    private void showRemoteBroadcast() {
        RemoteBCData remoteBCData = CallUtils.getRemoteSmsBroadcastContent();
        String content = remoteBCData.content;
        String time_point = remoteBCData.time_point;

        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(time_point) || TextUtils.equals(content, CallUtils.getClickSmsBroadcastContent())) {
            return;
        }

        // A time point in the future schedules an alarm under request code 105 and leaves the
        // banner hidden. Any earlier alarm with that code is cancelled first, so only one is
        // pending. A time point at or before now shows the banner at once. An unparsable time or a
        // detached fragment does neither.
        Date date = CallUtils.parseDate(time_point);
        if (date != null && getContext() != null) {
            if (date.getTime() - System.currentTimeMillis() > 0) {
                // A SecurityException from alarm scheduling is ignored, so view setup goes on
                // without the alarm.
                try {
                    CallUtils.cancelAlarm(getContext(), 105, AlarmReceiver.remoteBcIntent(getContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                    CallUtils.setAlarm(getContext(), date.getTime(), 105, AlarmReceiver.remoteBcIntent(getContext()));
                } catch (SecurityException ignored) {

                }
            } else {
                AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "action_sms_notify");
                remoteBroadcastLayout.setVisibility(View.VISIBLE);
                remoteBroadcastContent.setText(content);
            }
        }
    }

    /**
     * Finds the banner views and wires the close button, then decides straight away whether to
     * show or schedule the banner. It is called from onCreateView.
     */
    private void setupRemoteBroadcast(View rootView) {
        remoteBroadcastLayout = rootView.findViewById(R.id.remote_broadcast_layout);
        remoteBroadcastContent = (TextView) rootView.findViewById(R.id.remote_broadcast_content);
        remoteBroadcastClose = rootView.findViewById(R.id.remote_broadcast_close);
        remoteBroadcastClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteBroadcastLayout.setVisibility(View.GONE);
                AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "action_sms_notify_close");
                // Storing the dismissed text makes showRemoteBroadcast skip this same content from
                // then on. The pending alarm for it is cancelled as well.
                if (!TextUtils.isEmpty(remoteBroadcastContent.getText())) {
                    CallUtils.setClickSmsBroadcastContent(remoteBroadcastContent.getText().toString());
                }

                try {
                    CallUtils.cancelAlarm(getContext(), 105, AlarmReceiver.remoteBcIntent(getContext()), PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (SecurityException ignored) {
                }
            }
        });
        showRemoteBroadcast();
    }

    private void openConversation(long threadId) {
        Intent intent = ComposeMessageActivity.createIntent(getContext(), threadId);
        startActivity(intent);
    }

    /**
     * Called from onStart and undone by clearListListeners in onStop. Setting the adapter as
     * recycler listener lets it handle rows the list moves to scrap.
     */
    private void bindListListeners() {
        adapter.setDeleteListener(selectionCallback);
        listView.setRecyclerListener(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press enters edit mode and shows the selection menu before selecting the
                // row. The menu items must exist, so onCreateOptionsMenu has to have run.
                // setListMode does nothing while the adapter has no rows.
                setListMode(ContactPermissions.ItemMode.edit);
                showSelectMenu();

                Object itemAtPosition = listView.getItemAtPosition(position);
                if (!(itemAtPosition instanceof Cursor)) {
                    // Handle case where item at position is not a conversation
                    return true;
                }

                Cursor cursor = (Cursor) itemAtPosition;
                Conversation conv = Conversation.fromCursor(getContext(), cursor);

                if (conv != null) {
                    if (adapter.getItemMode() == ContactPermissions.ItemMode.edit) {
                        if (adapter.getSelectMode() != ContactPermissions.SelectMode.empty) {
                            adapter.setSelectMode(ContactPermissions.SelectMode.empty);
                        }
                        adapter.select(conv);
                        // Uses the same message choice as a tap in edit mode. Here, though, the
                        // none-selected case leaves the title to exitSelectMode through message 2.
                        if (adapter.getCount() == adapter.getSelectedItems().size()) {
                            handler.sendEmptyMessage(0);
                        } else if (adapter.getSelectedItems().size() == 0) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                        updateAddToContactMenu();
                        adapter.notifyDataSetChanged();
                        refreshSelectionMenu();
                        ((ConversationListItem) view).playAvatarAnimation();
                    }
                }
                // Returning true consumes the long press, even for a row that is not a Cursor.
                return true;
            }
        });
        listView.setOnItemClickListener(itemClickListener);
    }

    private void clearListListeners() {
        listView.setRecyclerListener(null);
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
    }

    private void updateNumberHint() {
        // The banner shows only when the preference is still true (its default), a current user
        // exists and that user has a number.
        boolean prefShow = SettingsStore.getInstance().getSettingPrefs().getBoolean("pref_msg_number_hint_show", true);
        CommonUser user = CommonUser.getCurrentUser();
        if (user == null || numberHintLayout == null || !prefShow || TextUtils.isEmpty(user.getTFPhoneNum())) {
            numberHintLayout.setVisibility(View.GONE);
        } else {
            numberHintLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) numberHintLayout.findViewById(R.id.number_hint_number);
            if (user != null) {
                // The stored number gets a "+" prefix before PhoneNumberUtils2 formats it for
                // display.
                tv.setText(PhoneNumberUtils2.format("+" + user.getTFPhoneNum()));
            }

            // Both banner click targets go to the shared ClickHandler, which tells them apart by
            // view id.
            numberHintLayout.findViewById(R.id.number_hint_close).setOnClickListener(clickHandler);
            numberHintLayout.findViewById(R.id.number_hint_layout).setOnClickListener(clickHandler);
        }
    }

    /**
     * With exactly one selection it scans the visible rows for the checked one. Add-to-contact is
     * then offered only when that row's first contact is not hidden and CallFilter.shouldFilter
     * accepts it. A selected row scrolled off screen is not found, so the item is hidden.
     */
    private void refreshSelectionMenu() {
        int selectCount = adapter.getSelectedItems().size();
        boolean needAdd = false;

        if (selectCount == 1) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                if (view instanceof ConversationListItem) {
                    ConversationListItem listItem = (ConversationListItem) view;
                    if (listItem.isChecked()) {
                        ArrayList<ContactInfo> contacts = listItem.getConversation().getContacts();
                        if (contacts != null && contacts.size() > 0) {
                            ContactInfo contact = contacts.get(0);
                            if (!contact.isHidden() && CallFilter.shouldFilter(contact)) {
                                needAdd = true;
                            }
                        }
                    }
                }
            }
        }

        // The menu item is null until onCreateOptionsMenu runs, and then no message is posted.
        // Message 4 shows the item and 3 hides it, both through the handler after pending
        // messages.
        if (addToContactMenuItem != null) {
            if (needAdd) {
                handler.sendEmptyMessage(4);
            } else {
                handler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Acts only in edit mode. It restores the normal item mode, menu and title, then sets the
     * adapter to unselect. It is called on hide, on destroy, when the page becomes invisible, and
     * for message 2.
     */
    public void exitSelectMode() {
        if (adapter != null) {
            if (adapter.getItemMode() == ContactPermissions.ItemMode.edit) {
                setListMode(ContactPermissions.ItemMode.normal);
                showNormalMenu();
                setToolbarTitle(getString(R.string.app_name));
                adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A sync-all broadcast only redraws the current rows. It does not requery the cursor.
     */
    protected void onSyncReceived(Context context, Intent intent) {
        if (intent.getAction().equals("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA")) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty or null title is ignored. The app name removes the navigation icon, and any other
     * title, such as "3/5", shows the back icon, whose home click leaves edit mode.
     */
    public void setToolbarTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            if (title.equals(getString(R.string.app_name))) {
                toolbar.setNavigationIcon(null);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_nav_back);
            }

            toolbar.setTitle(title);
        }
    }

    /**
     * The locker and login items stay hidden in both menu states. Only select, delete and
     * add-to-contact swap places with search.
     */
    public void showSelectMenu() {
        selectMenuItem.setVisible(true);
        deleteMenuItem.setVisible(true);
        addToContactMenuItem.setVisible(true);
        searchMenuItem.setVisible(false);
        lockerMenuItem.setVisible(false);
        loginMenuItem.setVisible(false);
    }

    public void showNormalMenu() {
        selectMenuItem.setVisible(false);
        deleteMenuItem.setVisible(false);
        addToContactMenuItem.setVisible(false);
        searchMenuItem.setVisible(true);
        lockerMenuItem.setVisible(false);
        loginMenuItem.setVisible(false);
    }

    /**
     * A null collection unbinds every visible row. Otherwise only visible rows whose thread id is
     * in the collection are unbound, and rows off screen are untouched.
     */
    public void refreshItems(Collection<Long> f) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (view instanceof ConversationListItem) {
                ConversationListItem conv = (ConversationListItem) view;
                if (f == null) {
                    conv.unbind();
                } else if (f.contains(conv.getConversation().getThreadId())) {
                    conv.unbind();
                }
            }
        }
    }

    /**
     * Does nothing while the adapter is null or has no rows, so an empty list never enters edit
     * mode.
     */
    protected void setListMode(ContactPermissions.ItemMode itemMode) {
        if (adapter != null && adapter.getCount() > 0) {
            adapter.setItemMode(itemMode);
        }
    }

    /**********
     * Async callback and handler section
     **********/

    private class UiHandler extends Handler {

        /**
         * Runs on the looper it is given; onCreate passes the main looper. Code 0 sets the title
         * to selected/total, 1 also refreshes the add-to-contact item, 2 leaves select mode, 3
         * hides add-to-contact and 4 shows it.
         */
        UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // For example, 2 selected of 7 rows gives "2/7", which setToolbarTitle shows
                    // with the back icon.
                    String selectCount = adapter.getSelectedItems().size() + "/" + adapter.getCount();
                    setToolbarTitle(selectCount);
                    break;
                case 1:
                    updateAddToContactMenu();
                    selectCount = adapter.getSelectedItems().size() + "/" + adapter.getCount();
                    setToolbarTitle(selectCount);
                    break;
                case 2:
                    exitSelectMode();
                    break;
                case 3:
                    addToContactMenuItem.setVisible(false);
                    break;
                case 4:
                    addToContactMenuItem.setVisible(true);
                    break;
            }
        }

    }

    @Override
    public void onThreadsChanged(final Collection<Long> f) {
        // Refreshes the rows through the handler, so the view work runs on the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshItems(f);
            }
        });
    }

    @Override
    public void onDraftChanged(final long threadId, final boolean hasDraft) {
        // The verbose line is built only when LinkLogger allows the "Mms" tag at level 2.
        if (LinkLogger.isLoggable("Mms", 2)) {
            LinkLogger.verbose("FragmentMsg", "onDraftChanged: threadId=" + threadId + ", hasDraft=" + hasDraft);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void showEmptyLoading() {
        // Replaces the invite section with the loading text. onQueryComplete swaps them back when
        // a query returns no rows.
        if (listView.getEmptyView() != null) {
            listView.getEmptyView().findViewById(R.id.invite_friends_layout).setVisibility(View.GONE);
            listView.getEmptyView().findViewById(R.id.loading_tv).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldKeepAlive() {
        // Returns true only when it has just left edit mode. In that case it runs the same steps
        // as exitSelectMode; otherwise it returns false.
        super.shouldKeepAlive();
        if (adapter != null && adapter.getItemMode() == ContactPermissions.ItemMode.edit) {
            setListMode(ContactPermissions.ItemMode.normal);
            showNormalMenu();
            setToolbarTitle(getString(R.string.app_name));
            adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public void onQueryComplete(int token, Cursor data) {
        // Tokens are matched by value. Any token other than the three cases below is ignored.
        switch (token) {
            default:
                break;
            case 1701:
                // Conversation list query finished
                adapter.swapCursor(data);
                // An empty result swaps the loading text for the invite section.
                if (adapter.getCount() == 0 && listView.getEmptyView() != null) {
                    listView.getEmptyView().findViewById(R.id.invite_friends_layout).setVisibility(View.VISIBLE);
                    listView.getEmptyView().findViewById(R.id.loading_tv).setVisibility(View.GONE);
                }

                // Re-checks the add-to-contact item against the new rows, since the selected
                // conversation's row may have changed.
                refreshSelectionMenu();

                // The saved position is applied once, and only on Lollipop and later, but it is
                // reset to -1 on every version, so later queries do not jump the list.
                if (lastListPos != -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        listView.setSelectionFromTop(lastListPos, lastListOffset);
                    }
                    lastListPos = -1;
                }
                break;
            case 1802:
                if (data != null) {
                    data.getCount();
                }
                break;
            case 1801:
                LinkLogger.verbose("FragmentMsg", "onDataChanged() DELETE_CONVERSATION_TOKEN");
                // Runs the same steps as exitSelectMode when the list is still in edit mode.
                if (adapter.getItemMode() == ContactPermissions.ItemMode.edit) {
                    setListMode(ContactPermissions.ItemMode.normal);
                    showNormalMenu();
                    setToolbarTitle(getString(R.string.app_name));
                    adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                    adapter.notifyDataSetChanged();
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // The fragment's own handler covers only the invite_now button in the empty view and opens
        // a new message.
        switch (v.getId()) {
            case R.id.invite_now:
                AnalyticsTracker.logEvent(getContext(), "click_make_sms");
                startComposeMessage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The handler must exist before any selection or thread callback posts to it.
        handler = new UiHandler(Looper.getMainLooper());
        // Restores the scroll position saved by onSaveInstanceState. Without saved state, -1 marks
        // that there is nothing to restore.
        if (savedInstanceState != null) {
            lastListPos = savedInstanceState.getInt("last_list_pos", -1);
            lastListOffset = savedInstanceState.getInt("last_list_offset", 0);
        } else {
            lastListPos = -1;
            lastListOffset = 0;
        }


        // One instance serves as both the conversation manager and the delete listener. It is
        // released in onDestroy.
        selectionCallback = conversationManager = new ConversationManager(getContext());

        // Registered here and unregistered in onDestroy, so user-data events reach the subscriber
        // below for the fragment's whole life.
        EventBus.getDefault().register(this);
    }

    /**********
     * Some standard implementation
     **********/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu item fields are assigned only here. showSelectMenu, showNormalMenu and the
        // handler codes 3 and 4 need this to have run.
        if (isAdded()) {
            inflater.inflate(R.menu.conversation_list_menu, menu);

            selectMenuItem = menu.findItem(R.id.conversation_select);

            deleteMenuItem = menu.findItem(R.id.conversation_delete);

            addToContactMenuItem = menu.findItem(R.id.conversation_add_to_contact);

            searchMenuItem = menu.findItem(R.id.conversation_search);
            lockerMenuItem = menu.findItem(R.id.conversation_locker);
            loginMenuItem = menu.findItem(R.id.conversation_login);

            showNormalMenu();

            try {
                final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                // The search view uses the searchable configuration of MsgSearchActivity. Focus
                // clears the title directly, because setToolbarTitle ignores empty strings.
                final SearchView searchView = searchMenuItem == null ? null : (SearchView) searchMenuItem.getActionView();

                if (searchView != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getActivity(), MsgSearchActivity.class)));
                    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            AnalyticsTracker.logEvent(getContext(), "click_sms_search");
                            if (hasFocus) {
                                toolbar.setTitle("");
                            } else {
                                setToolbarTitle(getString(R.string.app_name));
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while setting up search is printed, and the rest of the menu stays
                // in place.
                e.printStackTrace();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. numberHintLayout must be found before updateNumberHint uses it. The
        // toolbar is found last, so toolbar-dependent calls only work after this method returns.
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        numberHintLayout = rootView.findViewById(R.id.number_hint_layout);
        updateNumberHint();
        initListView();
        setupRemoteBroadcast(rootView);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Releases the conversation manager and leaves edit mode before dropping the EventBus
        // registration.
        conversationManager.release();
        exitSelectMode();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drop the cursor and hand the visible rows back to the adapter as scrap
        adapter.swapCursor(null);
        ViewGroup listViewGroup = listView;
        if (listViewGroup != null) {
            int numChildren = listViewGroup.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                View view = listViewGroup.getChildAt(i);
                adapter.onMovedToScrapHeap(view);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding leaves edit mode. Showing again makes this fragment's toolbar the activity's
        // action bar once more.
        if (getActivity() != null) {
            if (hidden) {
                exitSelectMode();
            } else {
                ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            }
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.conversation_add_to_contact:
                AnalyticsTracker.logEvent(getContext(), "click_make_sms_contact");
                // Finds the first checked visible row and stops there. Only a conversation with
                // exactly one contact opens ContactEditActivity with that contact's number.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View view = listView.getChildAt(i);
                    if (view instanceof ConversationListItem) {
                        ConversationListItem listItem = (ConversationListItem) view;
                        if (listItem.isChecked()) {
                            ArrayList<ContactInfo> contacts = listItem.getConversation().getContacts();
                            if (contacts.size() == 1) {
                                ContactInfo contact = contacts.get(0);
                                ArrayList<String> phones = new ArrayList<>();
                                phones.add(contact.getNumber());
                                startActivity(ContactEditActivity.createIntent(getContext(), 0, phones, "", 2));
                            }
                            break;
                        }
                    }
                }
                break;
            case R.id.conversation_delete:
                AnalyticsTracker.logEvent(getContext(), "click_sms_log_delete");
                deleteSelectedItems();
                break;

            case R.id.conversation_select:
                AnalyticsTracker.logEvent(getContext(), "click_sms_log_all");
                // If every row is already selected, the click leaves select mode. Otherwise
                // unselect becomes select and sends 0, select becomes unselect and sends 1, and
                // the per-row empty state becomes select. The title shows whatever count the
                // adapter reports after the change.
                ContactPermissions.SelectMode selectMode = adapter.getSelectMode();
                if (adapter.getCount() == adapter.getSelectedItems().size()) {
                    exitSelectMode();
                } else {
                    switch (selectMode) {
                        case unselect:
                            adapter.setSelectMode(ContactPermissions.SelectMode.select);
                            handler.sendEmptyMessage(0);
                            break;
                        case select:
                            adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                            handler.sendEmptyMessage(1);
                            break;
                        case empty:
                            if (adapter.getCount() == adapter.getSelectedItems().size()) {
                                adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                                handler.sendEmptyMessage(0);
                            } else {
                                adapter.setSelectMode(ContactPermissions.SelectMode.select);
                                handler.sendEmptyMessage(1);
                            }
                            break;
                    }
                    adapter.notifyDataSetChanged();
                    refreshSelectionMenu();
                }
                break;
            case android.R.id.home:
                // The back icon leaves edit mode. Outside edit mode it finishes the activity.
                if (adapter.getItemMode() == ContactPermissions.ItemMode.edit) {
                    setListMode(ContactPermissions.ItemMode.normal);
                    showNormalMenu();
                    setToolbarTitle(getString(R.string.app_name));
                    adapter.setSelectMode(ContactPermissions.SelectMode.unselect);
                    adapter.notifyDataSetChanged();
                } else {
                    getActivity().finish();
                }
                break;
            default:
                handle = false;
                break;
        }
        // Returns true for each handled id and false for any other id.
        if (handle) {
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The delete listener is detached while the fragment is paused, and onResume attaches it
        // again.
        adapter.setDeleteListener(null);

        // Saves the first visible row and its top offset in pixels. For example, row 12 with its
        // top at -40 is later restored by setSelectionFromTop(12, -40).
        lastListPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        lastListOffset = (v == null) ? 0 : v.getTop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * EventBus delivers the event on the main thread, and it is handled by the same code as the
     * onUserDataChanged override.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshUiWhenUserInfoChanged(CommonUserDataChangedEvent event) {
        onUserDataChanged(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.setDeleteListener(selectionCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the position captured in onPause, so a recreated fragment can restore it after its
        // first list query.
        outState.putInt("last_list_pos", lastListPos);
        outState.putInt("last_list_offset", lastListOffset);
    }

    /**
     * Registered in onStart and unregistered in onStop, so sync broadcasts arrive only while the
     * fragment is started.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSyncReceived(context, intent);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached and the manager marked active before anything else in onStart,
        // and onStop stops it again.
        conversationManager.setListener(this);
        conversationManager.setActive(true);

        bindListListeners();
        ThreadNotifier.getInstance().addListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA");
        // From Tiramisu on, RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(syncReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(syncReceiver, intentFilter);
        }

        // The contact cache is refreshed on each start.
        ContactInfo.refreshContactCache();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onStart: it stops the manager, unregisters the receiver and the thread listener,
        // and clears the list listeners.
        conversationManager.stop();
        getActivity().unregisterReceiver(syncReceiver);
        ThreadNotifier.getInstance().removeListener(this);
        clearListListeners();
    }

    /**********
     * Some callback section
     **********/

    @Override
    public void onUserDataChanged(CommonUserDataChangedEvent event) {
        // Ignored when the fragment is detached or there is no current user. Only change type 0 is
        // acted on.
        if (!isAdded()) {
            return;
        }
        if (CommonUser.getCurrentUser() == null) {
            return;
        }
        if (event.getChangeType() == 0) {
            updateNumberHint();
            // A user with an empty uid sees the no-number hint, and the number banner that
            // updateNumberHint may just have shown is hidden.
            if (CommonUser.getCurrentUser() != null && TextUtils.isEmpty(CommonUser.getCurrentUser().getUid())) {
                getActivity().findViewById(R.id.conv_no_number_text_hint).setVisibility(View.VISIBLE);
                numberHintLayout.setVisibility(View.GONE);
            }
        }
    }

    /*****************************
     * Miscellaneous functions
     *******************************/

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Selection mode is left whenever the page stops being visible to the user.
        if (!isVisibleToUser) {
            exitSelectMode();
        }
    }

    @Override
    public String getPageName() {
        // The same "FragmentMsg" string the class uses as its log tag.
        return "FragmentMsg";
    }

}
