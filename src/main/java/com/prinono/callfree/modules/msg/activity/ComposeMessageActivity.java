package com.prinono.callfree.modules.msg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.data.DataStore;
import com.prinono.callfree.dao.providers.SqliteWrapper;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.data.contract.MessageContract;
import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.external.views.ChangedListView;
import com.prinono.callfree.external.widget.pinnedlistview.ExcludedContact;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.billing.BillingState;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.contact.ContactEditActivity;
import com.prinono.callfree.modules.contact.SelectContactActivity;
import com.prinono.callfree.modules.entity.ArtPackageItem;
import com.prinono.callfree.modules.event.OnPreferencesChangedEvent;
import com.prinono.callfree.modules.event.OnSendSmsFailedEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.msg.adapter.item.MessageListItem;
import com.prinono.callfree.modules.msg.keyboard.AttachmentViewContainer;
import com.prinono.callfree.modules.msg.keyboard.emoji.emojicion.EmojiconEditText;
import com.prinono.callfree.modules.msg.keyboard.quickresponse.QuickResponseSettingsActivity;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.msg.ui.ComposeOptionsMenu;
import com.prinono.callfree.modules.msg.ui.RecipientsEditor;
import com.prinono.callfree.modules.msg.widget.MsgWidgetProvider;
import com.prinono.callfree.modules.number.NumberActivity;
import com.prinono.callfree.modules.sms.MessageConfig;
import com.prinono.callfree.modules.sms.SmsPurchaseHelper;
import com.prinono.callfree.modules.msglist.MessageCursorAdapter;
import com.prinono.callfree.modules.contactpicker.ComposeContactTabsFragment;
import com.prinono.callfree.modules.sms.data.Contact;
import com.prinono.callfree.modules.sms.data.ContactList;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.modules.sms.data.MessageItem;
import com.prinono.callfree.modules.event.UpdateTabTitleEvent;
import com.prinono.callfree.modules.sms.data.WorkingMessage;
import com.prinono.callfree.modules.misc.CallFilter;
import com.prinono.callfree.modules.misc.KeyboardVisibilityMonitor;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.modules.misc.MmsLog;
import com.prinono.callfree.modules.version.VersionChecker;
import com.prinono.callfree.modules.views.DefaultChipsView;
import com.prinono.callfree.modules.views.chips.RecipientChip;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.AppViewUtils;
import com.prinono.callfree.util.CallIntents;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.utils.NotificationState;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.ServerErrorDialogHelper;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.util.ToastUtils;
import com.prinono.callfree.util.adapter.CursorAdapterBase;
import com.prinono.callfree.utils.timer.DraftTimer;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import lib.cache.store.MessageManager;
import app.util.AnalyticsTracker;
import app.util.LinkLogger;
import app.util.SystemUtil;
import app.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This is the main UI for:
 *
 * 1. Composing a new message;
 *
 * 2. Viewing/managing message history of a conversation.
 */
public class ComposeMessageActivity extends BaseActivity implements TextView.OnEditorActionListener,
        WorkingMessage.Listener, Contact.ContactListener {

    /**
     * Log tag used by the static logCaller helper, the nested handlers and the query callbacks, so
     * all of this screen's logging shares one switch in LinkLogger.isLoggable.
     */
    private static final String TAG = "Mms";

    /**
     * Request codes sorted out in onActivityResult: 108 covers contact save and view screens,
     * whose returned 'address' gets its cached Contact marked dirty; 109 refreshes the
     * conversation and passes picked phone URIs to handlePickResult; 110 turns the picked 'num'
     * extra into a single chip.
     */
    private static final int REQUEST_CODE_SAVE_CONTACT = 108;
    private static final int REQUEST_CODE_PICK = 109;
    private static final int REQUEST_CODE_CONTACT_PICK = 110;

    /**
     * Item ids for the recipient-chip context menu built by contextMenuListener and handled by
     * ContactMenuListener.
     */
    private static final int MENU_VIEW_CONTACT = 12;
    private static final int MENU_ADD_TO_CONTACTS = 13;

    /**
     * Tokens tag asynchronous operations on queryHandler so onQueryComplete and onDeleteComplete
     * can tell the results apart; startMessageQuery cancels any pending operation carrying the
     * same token before it starts a new one, so a burst of requeries leaves one result to apply.
     */
    public static final int MESSAGE_LIST_QUERY_TOKEN = 9527;
    private static final int MESSAGE_LIST_QUERY_AFTER_DELETE_TOKEN = 9528;
    public static final int DELETE_MESSAGE_TOKEN = 9700;
    private static final int DELETE_CONVERSATION_TOKEN = 1801;
    private static final int HAVE_LOCKED_MESSAGES_TOKEN = 1802;

    /**
     * The counter shows once the characters left in the current 160-character segment fall to this
     * value or below; see countCharacters for how the two numbers are worked out.
     */
    private static final int CHARS_REMAINING_BEFORE_COUNTER_SHOWN = 10;
    /**
     * Cap on clipHistory: ClipboardChangeListener drops the oldest unpinned entry when the list
     * grows past it.
     */
    private static final int MAX_CLIP_HISTORY_LENGTH = 12;

    /**
     * Static, so one empty list is shared by every instance of the activity; getRecipients returns
     * it while the recipients editor is visible, and it is created on first use.
     */
    private static ContactList cachedRecipients;
    /**
     * Maps view ids to label suffixes of the 'pref_compose_msg_bottom_bar_' flags;
     * restoreBottomBar shows a view whose flag is set. Both maps are emptied in the static block.
     */
    public static final Map<Integer, String> bottomBarLabels = new HashMap<>();
    /**
     * Maps a clicked view id to the id of the badge view that ButtonClickListener hides after the
     * click.
     */
    public static final Map<Integer, Integer> bottomBarIds = new HashMap<>();
    /**
     * Newest-first clipboard history shared across instances; it is loaded from and written to the
     * private file 'clip_text_list_file', and onDestroy empties the in-memory list.
     */
    public static ArrayList<ClipItem> clipHistory;
    private WorkingMessage workingMessage;  // The message currently being composed.
    /**
     * Set by startActivityForResult for a non-negative request code and cleared in
     * onActivityResult; while it is set, saveDraft skips its discard-or-copy-to-clipboard branch,
     * so the message survives the trip to another screen.
     */
    private boolean awaitingResult;
    /**
     * Last count seen by updateRecipientCountWarning, so the too-many-recipients toast shows once
     * per change; both reset methods put it back to 0.
     */
    private int lastRecipientCount;
    /**
     * Guards against a double send: once set by sendMessage, later calls only log analytics until
     * resetMessage or resetMessageWithFocus clears it.
     */
    private boolean sending;
    /**
     * Intent last started for saving or viewing a contact; set in onOptionsItemSelected and
     * ContactMenuListener.
     */
    private Intent pendingIntent;
    /**
     * forwardMessage zeroes this before building its intent, and adds the 'thread_id' extra only
     * if the value is positive when the worker thread reads it.
     */
    private long forwardThreadId;
    /**
     * Paused in onPause when non-null.
     */
    private DraftTimer draftTimer;
    /**
     * Address string of the current recipients; updateRecipientsHeader and sendMessageIfValid set
     * it, and sendMessage hands it to WorkingMessage.send and compares it with the conversation's
     * and working message's recipients.
     */
    private String recipientsText;
    /**
     * Last position smoothScrollToEnd scrolled to; a later call with no size change and the same
     * last item skips the scroll unless forced.
     */
    private int lastSmoothScrollPosition;
    /**
     * Set after a send so the next list query result forces a scroll to the end; cleared as soon
     * as that result is applied.
     */
    private boolean suppressScroll;
    /**
     * Id of the last row in the most recent list result; a different id in the next result counts
     * as a new message and forces a scroll. onDeleteComplete resets it to 0 when the last message
     * was deleted.
     */
    private long lastMessageId;
    /**
     * True from onResume until onPause; updateCurrentThread reports the thread to
     * MessagingNotification only while it is set.
     */
    private boolean resumed;
    /**
     * Keeps loadMessagesAndDraft from querying twice per start: onStart clears it and the first
     * full load sets it.
     */
    private boolean messagesLoaded;
    /**
     * Whether loadMessagesAndDraft may pull a saved draft into the working message; cleared when
     * the intent already supplies text and after any activity result, set again in initialize and
     * onStop.
     */
    private boolean shouldLoadDraft;
    /**
     * Holds toolbar and menu state: item mode (empty, normal, edit), selection count, action state
     * and the recipients title.
     */
    private ComposeOptionsMenu optionsMenuController;
    /**
     * Parent view from which reinflateAttachmentContainer removes the attachment panel and into
     * which it inflates a new one.
     */
    private ViewGroup attachmentRoot;
    private AttachmentViewContainer attachmentContainer;
    /**
     * Shared by every panel instance, so it is set again on the container each time the panel is
     * re-inflated or re-fetched.
     */
    private AttachmentInputListener attachmentListener;
    /**
     * Send-failure banner views; showSendFailedBanner fills and shows them, ErrorCloseListener
     * hides them.
     */
    private View errorLayout;
    private TextView errorMessage;
    private View errorCloseButton;
    private MenuItem selectMenuItem;
    /**
     * One slot reused for several dialogs (thread-delete confirmation, the 'deleting' progress
     * dialog, the no-credit dialog); each new use dismisses or overwrites the one before,
     * DialogHandler hides it on message 0 and onDestroy dismisses it.
     */
    private Dialog deleteDialog;
    /**
     * Main-thread handler for delayed UI work; its callbacks are removed in onDestroy so pending
     * runnables don't touch a destroyed screen.
     */
    private DialogHandler uiHandler;
    /**
     * Given to the adapter so list items can post delete (what 1) and details (what 3) requests
     * that MessageListHandler routes back here.
     */
    private Handler msgHandler;
    /**
     * While true, startActivityForResult passes straight through without setting awaitingResult or
     * hiding the keyboard; pickContact resets it to false before opening the picker.
     */
    private boolean pickingContact;
    private FragmentManager fragmentManager;
    /**
     * Cached resolver used for synchronous deletes and date queries and to build queryHandler.
     */
    private ContentResolver contentResolver;
    private FragmentTransaction fragmentTransaction;
    private BackgroundQueryHandler queryHandler;
    /**
     * Hosts the selectable contact tabs; hasRecipients and commitRecipients read its selected
     * contacts.
     */
    private ComposeContactTabsFragment contactTabsFragment;
    private Conversation conversation;      // Conversation we are working in
    /**
     * showContactSelection and showConversationView switch these four layout sections between the
     * contact-picker page and the history page.
     */
    private View bottomGroup;
    /**
     * From the 'exit_on_sent' extra or saved state: the list is hidden, message queries are
     * skipped and sendMessage finishes the screen; forwardMessage sets it for the screen it opens.
     */
    private boolean exitOnSent;
    private View smsHistory;
    /**
     * Makes handleSmsBodyExtra take the 'sms_body' extra as the message text and empty the list.
     */
    private boolean forwardedMessage;
    private View toolbarLayout;
    private View subjectLayout;
    private View contactChooserLayout;
    private View bottomPanel;
    /**
     * Last result of countCharacters: index 0 is the segment count, index 1 the characters left in
     * the last segment.
     */
    int[] textCounts;
    private EmojiconEditText messageEditor;
    private TextView textCounter;
    private ImageButton sendButton;
    private ChangedListView messageList;
    public MessageCursorAdapter messageAdapter;
    public RecipientsEditor recipientsEditor;  // UI control for editing recipients
    /** Read by the hosted contact lists: set, they do not ask for the contacts permission again on resume. */
    public boolean repermission;
    private ImageView recipientsBack;
    private ImageView recipientsPicker;
    private ImageButton recipientsAffirm;
    private TextView defaultAreaText;
    /**
     * Mirrors Configuration.keyboardHidden; with sending enabled and this false,
     * updateComposeEnabled makes the editors unfocusable and shows an open-the-keyboard hint.
     */
    private boolean hardKeyboardOpen;
    private ClipboardChangeListener clipboardListener;
    /**
     * Tracks orientation so handleConfigurationChange can report a flip, which re-inflates the
     * attachment panel.
     */
    private boolean landscape;
    /**
     * Application-context clipboard; null checks guard every use because getSystemService may
     * return null.
     */
    private ClipboardManager clipboardManager;
    /**
     * Set by runAfterDraftCheck when leaving with content and no draft dialog; saveDraft then
     * shows the 'saved as draft' toast.
     */
    private boolean draftSavedToast;
    /**
     * Set after a send, cleared in onNewIntent.
     */
    private boolean sentPending;
    /**
     * -1 means nothing to restore; Integer.MAX_VALUE means the list was at the bottom when paused,
     * so the next result scrolls to the last item; any other value is the first visible position
     * to restore.
     */
    private int savedScrollPosition = -1;

    /**
     * Whether or not we are currently enabled for SMS.
     */
    private boolean sendEnabled = true;
    /**
     * One listener for the send, attachment and recipients-row buttons; it switches on the view
     * id.
     */
    private final ButtonClickListener buttonListener = new ButtonClickListener();
    /**
     * Filled by DeleteMessagesListener, read by DeleteMessagesTask on a pool thread and emptied in
     * its onPostExecute.
     */
    private List<MessageItem> pendingDeleteItems = new ArrayList<>();

    /**
     * Follows edits in the recipients editor: recipients reach the working message only when a
     * comma ends the text, while the send button and the confirm button are refreshed on every
     * edit.
     */
    private final TextWatcher recipientsWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // The watcher acts only while the editor is shown; edits to a hidden editor are logged
            // and ignored.
            if (!isRecipientsEditorVisible()) {
                new IllegalStateException("afterTextChanged called with invisible mRecipientsEditor");
                LinkLogger.warn(TAG, "RecipientsWatcher: afterTextChanged called with invisible mRecipientsEditor");
                return;
            }

            // Only a trailing ',' (ignoring spaces) completes a recipient.
            boolean commaTyped = false;
            // Scans backwards past trailing spaces to the last real character. Example: 'Ann, Bob,
            // ' reaches ',' and commits the chips; 'Ann, Bo' stops at 'o' and commits nothing.
            for (int i = s.length() - 1; i >= 0; i--) {
                char c = s.charAt(i);
                if (c == ' ') {
                    continue;
                }
                if (c == ',') {
                    ContactList contacts = recipientsEditor.getRecipientsFromEditor(false);
                    updateRecipientsHeader(contacts);
                    commaTyped = true;
                }
                break;
            }

            if (commaTyped) {
                List<String> numbers = recipientsEditor.getNumbers();
                // When the editor is not ready the method returns here, so the send and confirm
                // buttons are not refreshed for this edit.
                if (!recipientsEditor.isReady()) {
                    return;
                }
                workingMessage.setRecipients(numbers);
                // More than one recipient makes the adapter show per-message details.
                boolean multiple = numbers != null && numbers.size() > 1;
                messageAdapter.setShowDetails(multiple);
                updateRecipientCountWarning();
            }

            updateSendButtonState();
            // The confirm button works at full alpha (255) when the picker fragment has a selected
            // contact or text is typed, and is dimmed to 150 and unclickable otherwise.
            if (hasRecipients()) {
                recipientsAffirm.setClickable(true);
                recipientsAffirm.getBackground().setAlpha(255);
            } else {
                recipientsAffirm.setClickable(false);
                recipientsAffirm.getBackground().setAlpha(150);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reports user activity to the Activity framework on each keystroke.
            onUserInteraction();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Builds the long-press menu for a recipient chip: a contact with a contact id gets 'view
     * contact'; otherwise, if CallFilter.shouldFilter accepts it, 'add to contacts'. With a null
     * menuInfo nothing is added.
     */
    private final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuInfo != null) {
                Contact c = ((RecipientsEditor.ChipContextInfo) menuInfo).contact;
                ContactMenuListener l = new ContactMenuListener(c);

                menu.setHeaderTitle(c.getDisplayName());

                if (c.hasContactId()) {
                    menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact)
                            .setOnMenuItemClickListener(l);
                } else if (CallFilter.shouldFilter(c)) {
                    menu.add(0, MENU_ADD_TO_CONTACTS, 0, R.string.menu_add_to_contacts)
                            .setOnMenuItemClickListener(l);
                }
            }
        }
    };

    /**
     * Posted by onResetRequested when the IME is not to be reset: discards and replaces the
     * working message and moves focus to the editor.
     */
    Runnable resetRunnableWithFocus = new Runnable() {
        @Override
        public void run() {
            resetMessageWithFocus();
        }
    };

    /**
     * Posted by onResetRequested when the IME is to be reset: keeps the working message and only
     * clears the recipients UI and compose state.
     */
    Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetMessage();
        }
    };

    /**
     * Mirrors each edit into the working message, then recomputes the send button, the segment
     * counter and the counter's visibility, in that order.
     */
    private final TextWatcher messageTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int after) {
            onUserInteraction();
            workingMessage.setText(s);
            updateSendButtonState();
            // updateCounterVisibility runs last, so with two lines or fewer it hides the counter
            // even when updateCharCount has just shown it.
            updateCharCount(s, start, before, after);
            updateCounterVisibility();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Last soft-keyboard state reported by KeyboardVisibilityMonitor; the attachment button and
     * the monitor callback use it to choose between opening the panel, opening the keyboard or
     * hiding it.
     */
    boolean keyboardOpen = false;

    /**
     * When the adapter reports a cursor content change, the whole history is queried again.
     */
    private final MessageCursorAdapter.MessageAdapterListener adapterListener = new MessageCursorAdapter.MessageAdapterListener() {
        @Override
        public void onCursorChanged(MessageCursorAdapter adapter) {
            startMsgListQuery();
        }

        @Override
        public void onDataSetChanged(MessageCursorAdapter adapter) {
        }
    };

    /**
     * Set when the attachment button is pressed so the next keyboard-hidden report leaves the
     * panel open; cleared the next time the keyboard shows.
     */
    public boolean attachmentRequested = false;

    /**
     * Started from onCreate on a worker thread while 'pref_art_package_scanned' is false: merges
     * installed packages whose name contains the fixed art prefix into a JSON map keyed by package
     * name, so a rescan overwrites entries rather than duplicating them, then writes the map and
     * the scanned flag and broadcasts a change intent.
     */
    private Runnable artScanRunnable = new Runnable() {
        @Override
        public void run() {
            PackageManager packageManager = getPackageManager();
            SharedPreferences.Editor editor = SettingsStore.getInstance().getEditor();
            try {
                List<PackageInfo> packInfos = packageManager.getInstalledPackages(0);
                String artPackageCollectionJson = PreferenceManager.getDefaultSharedPreferences(ComposeMessageActivity.this)
                        .getString("pref_art_pacakge_collection", "");
                LinkedHashMap<String, ArtPackageItem> artPackageCollection;
                // An empty stored string means no earlier scan, so the merge starts from an empty
                // ordered map.
                if (artPackageCollectionJson.isEmpty()) {
                    artPackageCollection = new LinkedHashMap<>();
                } else {
                    artPackageCollection = new Gson().fromJson(artPackageCollectionJson,
                            new TypeToken<LinkedHashMap<String, ArtPackageItem>>() {}.getType());
                }

                // Each match stores its package name and application label; a later match with the
                // same name replaces the earlier entry.
                for (PackageInfo info : packInfos) {
                    if (info.packageName.contains("com.emojifamily.emoji.keyboard.art.")) {
                        ArtPackageItem item = new ArtPackageItem();
                        item.mPackageName = info.packageName;
                        item.mTitle = packageManager.getApplicationLabel(info.applicationInfo).toString();
                        artPackageCollection.put(item.mPackageName, item);
                        Log.d(TAG, "Find Emoji Art package " + item.mPackageName);
                    }
                }

                // The map is serialised before it is cleared, so clearing only frees the local
                // copy.
                editor.putString("pref_art_pacakge_collection", new Gson().toJson(artPackageCollection));
                if (artPackageCollection != null) {
                    artPackageCollection.clear();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Written after the try, so the flag is set even when the scan threw a
            // NullPointerException, and onCreate will not start another scan.
            editor.putBoolean("pref_art_package_scanned", true);
            // commit blocks, but only this worker thread.
            editor.commit();

            // Tell art keyboard we have scan finished
            Intent emojiIntent = new Intent("emoji.keyboard.emoticonkeyboard.KAKA_ART_PACKAGE_CHANGED_INTENT");
            // Sent after the preferences are committed, so a receiver reading them sees the new
            // collection.
            sendBroadcast(emojiIntent);
        }
    };

    /**
     * Gets onClipboardChanged after each history update; registerClipboardListener points it at
     * the panel's clip listener and unregisterClipboardListener clears it.
     */
    private ClipCallback clipCallback = null;
    /**
     * Keeps register and unregister idempotent across repeated onResume and onPause calls.
     */
    private volatile boolean clipboardListening = false;

    static {
        // Runs once when the class loads: empties the shared maps and creates the shared clip
        // history list.
        bottomBarIds.clear();
        bottomBarLabels.clear();
        clipHistory = new ArrayList<>();
    }

    /**
     * Returns true, after cancelling notification 531, when MessagingNotification recognises the
     * intent as a failed download.
     */
    public static boolean handleFailedDownloadIntent(Intent intent, Context context) {
        if (MessagingNotification.isFailedDownload(intent)) {
            MessagingNotification.cancelNotification(context, 531);
            return true;
        }
        return false;
    }

    /**
     * Returns true, after cancelling notification 789, when the intent is recognised as
     * undelivered; initialize then shows the undelivered toast.
     */
    public static boolean handleUndeliveredIntent(Intent intent, Context context) {
        if (MessagingNotification.isUndelivered(intent)) {
            MessagingNotification.cancelNotification(context, 789);
            return true;
        }
        return false;
    }

    /**
     * All must hold: 1 to max recipients, sending enabled, editor text not matching the stored
     * value CallUtils.isSameMessagingPrefs compares with, and valid recipients. Example: with a
     * limit of 10, eleven recipients fail even with text typed.
     */
    private boolean canSendMessage() {
        int recipientCount = getRecipientCountForSend();
        return recipientCount > 0 && recipientCount <= MessageConfig.getMaxRecipients() && sendEnabled
                && !CallUtils.isSameMessagingPrefs(this, String.valueOf(messageEditor.getText()))
                && workingMessage.hasValidRecipients();
    }

    /**
     * One recipient and no empty entry; the call action uses this so it dials exactly one number.
     */
    private boolean hasSingleRecipient() {
        ContactList recipients = getRecipients();
        return recipients.size() == 1 && !recipients.hasEmptyEntry();
    }

    /**
     * Integer.MAX_VALUE means no limit and skips the check. Example with a limit of 10: going from
     * 9 to 11 recipients toasts once, another edit keeping 11 stays silent, and dropping to 10
     * then back to 11 toasts again.
     */
    private void updateRecipientCountWarning() {
        int maxRecipientCount = MessageConfig.getMaxRecipients();
        if (maxRecipientCount != Integer.MAX_VALUE) {
            int recipientCount = getRecipientCountForSend();
            boolean isAboveLimit = recipientCount > maxRecipientCount;
            // Only warn when the recipient count changes.
            if (recipientCount != lastRecipientCount) {
                lastRecipientCount = recipientCount;
                if (isAboveLimit) {
                    ToastHelper.create(this,
                            getString(R.string.too_many_recipients, recipientCount, maxRecipientCount), 1).show();
                }
            }
        }
    }

    /**
     * Null-safe: the editor exists only after initRecipientsEditor has run.
     */
    private boolean isRecipientsEditorVisible() {
        return recipientsEditor != null && recipientsEditor.getVisibility() == View.VISIBLE;
    }

    private void clearClipHistory() {
        if (clipHistory != null) {
            clipHistory.clear();
        }
    }

    /**
     * A zero expiry date reads as no subscription; any other value counts as active, with no
     * comparison against the current time.
     */
    private boolean hasActiveSubscription() {
        return CommonUser.getCurrentUser().getDateExpired() != 0L;
    }

    /**
     * The locked-message checkbox shows only when a targeted message is locked; the listener's
     * flag starts from the checkbox's initial state and follows each click, and
     * DeleteMessagesListener filters locked items by it.
     */
    private void showDeleteConfirmDialog(final DeleteMessagesListener listener, boolean locked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contents = LayoutInflater.from(this).inflate(R.layout.confirm_delete_dialog, null);
        final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked_msg_checkbox);
        if (locked) {
            checkbox.setVisibility(View.VISIBLE);
            listener.setLocked(checkbox.isChecked());
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setLocked(checkbox.isChecked());
                }
            });
        } else {
            checkbox.setVisibility(View.GONE);
        }

        builder.setCancelable(true);
        builder.setView(contents);
        builder.setPositiveButton(R.string.delete, listener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Launches with request code 110, so onActivityResult routes the result to
     * handleContactPicked.
     */
    private void openContactPicker() {
        CallIntents.startActivitySafely(this, SelectContactActivity.createIntent(this), REQUEST_CODE_CONTACT_PICK, null);
    }

    /**
     * Asks asynchronously whether the thread holds locked messages; the HAVE_LOCKED_MESSAGES_TOKEN
     * result in onQueryComplete opens the thread-delete dialog, with the lock checkbox if any rows
     * came back.
     */
    private void confirmDeleteThread(long threadId) {
        Conversation.startQueryHaveLockedMessages(queryHandler, threadId, HAVE_LOCKED_MESSAGES_TOKEN);
    }

    /**
     * Looks to see if there are any drafts saved for this conversation. If there are, loads them
     * into the working message.
     */
    private boolean loadDraft() {
        // A working message with content is kept as is, so typed or intent-supplied text is not
        // overwritten by a stored draft.
        if (workingMessage.hasContent()) {
            LinkLogger.warn(TAG, "CMA.loadDraft: called with non-empty working message, bail");
            return false;
        }

        if (LinkLogger.isLoggable(TAG, 2)) {
            logCaller("CMA.loadDraft");
        }

        // Replaces the working message with one that loads the stored draft; the callback runs
        // when loading is done and refreshes the menu, the editor text, the send button and the
        // signature in that order.
        workingMessage = WorkingMessage.loadWithCallback(this, conversation, new Runnable() {
            @Override
            public void run() {
                refreshOptionsMenu(false);
                refreshComposeState();
                updateSendButtonState();
                appendSignature();
            }
        });
        // Binds the new working message to the current conversation so later sends and draft saves
        // use this thread.
        workingMessage.setConversation(conversation);

        return true;
    }

    /**
     * Last gate before sendMessage. Without CallUtils.isAlwaysEnabled the send is dropped with an
     * analytics event; an invalid token starts a refresh without waiting for it. With no
     * recipients editor the conversation's recipients are used at once; in compose mode recipient
     * errors open a dialog, otherwise the editor's addresses become recipientsText and the send
     * goes ahead.
     */
    private void sendMessageIfValid() {
        if (!CallUtils.isAlwaysEnabled(this)) {
            AnalyticsTracker.logEvent(this, "com_send_sms_call_login");
            return;
        }

        if (!TwilioManager.getInstance().isTokenValid()) {
            TextFunUtils.refreshTwilioTokens();
        }

        if (recipientsEditor != null) {
            recipientsEditor.getNumbers();
        } else {
            conversation.getRecipients();
        }

        // A hidden recipients editor means an existing conversation whose recipients are already
        // fixed.
        if (!isRecipientsEditorVisible()) {
            // Without a recipients editor the conversation already has its recipients.
            sendMessage(true, null);
            return;
        }

        // Invalid recipients get a 'try to send anyway' button (TryAgainListener); other recipient
        // errors only offer a dismiss that moves focus back to the editor.
        if (recipientsEditor.hasRecipientErrors(false)) {
            if (recipientsEditor.hasInvalidRecipients(false)) {
                String title = formatString(R.string.has_invalid_recipient,
                        recipientsEditor.getInvalidRecipientText(false));
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(R.string.invalid_recipient_message)
                        .setPositiveButton(R.string.try_to_send, new TryAgainListener())
                        .setNegativeButton(R.string.no, new FocusDismissListener())
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cannot_send_message)
                        .setMessage(R.string.cannot_send_message_reason)
                        .setPositiveButton(R.string.yes, new FocusDismissListener())
                        .show();
            }

            AnalyticsTracker.logEvent(this, "cannot_send_message");
            AnalyticsTracker.logEvent(this, "msg_fail_first");
        } else {
            // Use the editor's current recipients in case the conversation hasn't synced yet.
            recipientsText = recipientsEditor.getRecipientsFromEditor(false).toAddressString();
            sendMessage(true, null);
        }
    }

    /**
     * Called from onStart after 200 ms (flag 2), onNewIntent (0) and a list that shrank by more
     * than 200 px (3); the flag only reaches the log. The first call after onStart queries
     * messages and may load a draft; later calls only refresh the compose area.
     */
    private void loadMessagesAndDraft(int loadFlag) {
        if (!exitOnSent && !messagesLoaded) {
            if (LinkLogger.isLoggable(TAG, 2)) {
                LinkLogger.debug(TAG, "### CMA.loadMessagesAndDraft: flag=" + loadFlag);
            }

            loadMessages();

            // refreshComposeState runs here when no draft load started; after a started load the
            // draft callback refreshes instead. Example: shouldLoadDraft false refreshes now; true
            // but loadDraft refusing because of existing content also refreshes now.
            if (!(shouldLoadDraft && loadDraft())) {
                refreshComposeState();
            }

            messagesLoaded = true;
        } else {
            refreshComposeState();
        }
    }

    /**
     * Puts plain text on the clipboard with no label; a null manager drops the copy silently.
     */
    private void copyText(String text) {
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * Picks the SMS or generic message content URI from the item type, then writes locked=1 or 0
     * on a worker thread; provider errors are logged rather than thrown, and the list updates when
     * the adapter's cursor reports the change.
     */
    private void setMessageLocked(MessageItem msgItem, boolean lock) {
        final Uri lockUri = ContentUris.withAppendedId("sms".equals(msgItem.type) ? SmsContract.CONTENT_URI
                : MessageContract.CONTENT_URI, msgItem.id);
        final ContentValues values = new ContentValues(1);
        values.put("locked", lock ? 1 : 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getContentResolver().update(lockUri, values, null, null);
                } catch (UnsupportedOperationException e) {
                    Logger2.logDebug("", "UnsupportedOperationException happens: " + e.getMessage());
                } catch (SQLiteException e) {
                    Logger2.logDebug("", "SQLiteException happens " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    Logger2.logDebug("", "IllegalArgumentException happens " + e.getMessage());
                }
            }
        }, "ComposeMessageActivity.lockMessage").start();
    }

    /**
     * Logs the thread id and the method name at stack index 3, which sits above getStackTrace and
     * logCaller on the call stack.
     */
    public static void logCaller(String log) {
        Thread thread = Thread.currentThread();
        LinkLogger.verbose(TAG, "[" + thread.getId() + "] [" + thread.getStackTrace()[3].getMethodName() + "] " + log);
    }

    /**
     * A thread id of 0 or less adds no data URI, so initFromIntent opens the contact-selection
     * page for a new message.
     */
    public static Intent createIntent(Context context, long threadId) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        if (threadId > 0L) {
            intent.setData(Conversation.buildUri(threadId));
        }
        return intent;
    }

    /**
     * initRecipientsEditor types the 'number' extra into the recipients editor when it is created.
     */
    public static Intent createIntentForNumber(Context context, String number) {
        Intent intent = new Intent(context, ComposeMessageActivity.class);
        intent.putExtra("number", number);
        return intent;
    }

    /**
     * Three states: sending disabled makes the editors unfocusable with a 'not default app' hint;
     * a hardware keyboard makes them focusable with an enter-to-send hint; otherwise they are made
     * unfocusable with an open-keyboard hint.
     */
    private void updateComposeEnabled() {
        messageEditor.setEnabled(sendEnabled);
        if (!sendEnabled) {
            if (recipientsEditor != null) {
                recipientsEditor.setFocusableInTouchMode(false);
            }
            messageEditor.setFocusableInTouchMode(false);
            messageEditor.setHint(R.string.sending_disabled_not_default_app);
        } else if (hardKeyboardOpen) {
            if (recipientsEditor != null) {
                recipientsEditor.setFocusableInTouchMode(true);
            }
            messageEditor.setFocusableInTouchMode(true);
            messageEditor.setHint(R.string.type_to_compose_text_enter_to_send);
        } else {
            if (recipientsEditor != null) {
                recipientsEditor.setFocusable(false);
            }
            messageEditor.setFocusable(false);
            messageEditor.setHint(R.string.open_keyboard_to_compose_message);
        }
    }

    /**
     * Dials only with exactly one recipient; otherwise the call item does nothing.
     */
    private void makeCallToRecipient() {
        if (hasSingleRecipient()) {
            CallUtils.openDialForNumber(this, getRecipients().get(0).getNumber());
            AnalyticsTracker.logEvent(this, "tf_make_call_from_composer");
        }
    }

    /**
     * On an orientation flip the panel gets the new configuration, is removed and inflated afresh
     * into the root, and the fresh instance is given the input listener again.
     */
    private void reinflateAttachmentContainer(Configuration configuration) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        attachmentContainer.doConfigurationChanged(configuration);
        attachmentRoot.removeView(attachmentContainer);

        View layout = LayoutInflater.from(this).inflate(R.layout.attachment_view_container, attachmentRoot, true);
        attachmentContainer = (AttachmentViewContainer) layout.findViewById(R.id.attachment_container);
        attachmentContainer.setInputListener(attachmentListener);
    }

    /**
     * Shows 'left/segments' when few characters remain. Example: 155 characters gives [1, 5] and
     * shows '5/1'; 170 gives [2, 150] and hides the counter because 150 is above the threshold.
     */
    private void updateCounter(int[] textCounts) {
        if (textCounts[1] <= CHARS_REMAINING_BEFORE_COUNTER_SHOWN) {
            textCounter.setText(textCounts[1] + "/" + textCounts[0]);
            textCounter.setVisibility(View.VISIBLE);
        } else {
            textCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Only a single selection builds a MessageActionState for per-message actions; none or several
     * selections pass null, and the controller also gets the raw count.
     */
    private void updateSelectionMenu(int selectionCount) {
        if (optionsMenuController != null) {
            MessageActionState state = null;
            if (selectionCount == 1) {
                MessageItem item = getSingleSelectedItem();
                if (item != null) {
                    state = buildActionState(item);
                }
            }
            optionsMenuController.setActionState(state);
            optionsMenuController.setSelectionCount(selectionCount);
        }
    }

    /**
     * Action -5 deletes the emoji before the cursor, posted to the UI thread; -3 opens the soft
     * keyboard on the message editor; other ids are ignored.
     */
    private void handleActionId(int id) {
        switch (id) {
            case -5:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messageEditor != null) {
                            messageEditor.deleteEmojicon();
                        }
                    }
                });
                break;
            case -3:
                SystemUtil.showKeyboard(this, messageEditor);
                break;
            default:
                break;
        }
    }

    /**
     * Clipboard events switch the panel between its clipboard and attachment views; a save event
     * writes the clip history to its file.
     */
    private void handleAttachmentEvent(ContactPermissions.KeyboardAction action) {
        switch (action) {
            case SHOW_CLIPBOARD:
                attachmentContainer.showPanel(AttachmentViewContainer.ViewType.Clipboard_View);
                break;
            case HIDE_CLIPBOARD:
                attachmentContainer.showPanel(AttachmentViewContainer.ViewType.Attachment_View);
                break;
            case SAVE_CLIP_FILE:
                saveClipList();
                break;
            default:
                break;
        }
    }

    /**
     * Rejects a pick above the recipient limit with a dialog. Otherwise contacts are built from
     * the URIs on a worker thread; the progress dialog appears only if that takes more than 1 s,
     * and is cancelled and dismissed in finally whether or not building succeeds. Chips and header
     * are then set on the UI thread.
     */
    private void handlePickResult(Intent intent) {
        // The selected phone uris from the multiple phone picker.
        final Parcelable[] uris = intent.getParcelableArrayExtra("com.android.contacts.extra.PHONE_URIS");

        int recipientCount = uris != null ? uris.length : 0;

        int maxRecipientCount = MessageConfig.getMaxRecipients();
        if (maxRecipientCount != Integer.MAX_VALUE && recipientCount > maxRecipientCount) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.too_many_recipients, recipientCount, maxRecipientCount))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getText(R.string.pick_too_many_recipients));
        progressDialog.setMessage(getText(R.string.adding_recipients));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        final Runnable showProgress = new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        };
        uiHandler.postDelayed(showProgress, 1000L);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ContactList contacts;
                try {
                    contacts = ContactList.fromParcelables(uris);
                } finally {
                    uiHandler.removeCallbacks(showProgress);
                    progressDialog.dismiss();
                }

                // Run recipients UI updates on the main thread
                Runnable setRecipientsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        recipientsEditor.setRecipients(contacts);
                        updateRecipientsHeader(contacts);
                    }
                };
                uiHandler.post(setRecipientsRunnable);
            }
        }, "ComoseMessageActivity.processPickResult").start();
    }

    /**
     * Resets the counter, shows the bottom panel and copies the working message's text into the
     * editor; with no text or sending disabled the editor is emptied. The cursor goes to the end,
     * then before a trailing signature if there is one.
     */
    private void refreshComposeState() {
        clearCounter();
        bottomPanel.setVisibility(View.VISIBLE);
        CharSequence text = workingMessage.getText();
        if (text != null && sendEnabled) {
            // Set the text without adding to the undo stack.
            messageEditor.setTextKeepState(text);
            messageEditor.setSelection(messageEditor.length());
        } else {
            messageEditor.setText("");
        }

        updateComposeEnabled();
        placeCursorBeforeSignature();
    }

    /**
     * Without the read-contacts permission the picked number is dropped.
     */
    private void handleContactPicked(Intent data) {
        if (!PermissionUtils.hasReadContactsPermission(this)) {
            return;
        }
        addChip(Contact.fromNumber(data.getStringExtra("num"), true), "vnd.android.cursor.item/contact");
    }

    /**
     * Rebuilds the options menu and reapplies the editors' enabled state.
     */
    private void refreshOptionsMenu(boolean unused) {
        invalidateOptionsMenu();
        updateComposeEnabled();
    }

    /**
     * Counts chips in the recipients editor while it is visible, otherwise the recipients returned
     * by getRecipients.
     */
    private int getRecipientCountForSend() {
        return isRecipientsEditorVisible() ? recipientsEditor.getRecipientCount() : getRecipients().size();
    }

    /**
     * Handles a list item's delete request, which MessageListHandler receives as what 1.
     */
    private void onMessageDeleted(MessageItem item) {
        deleteMessage(item);
        if (item.isComplete()) {
            messageAdapter.getCount();
        }
    }

    /**
     * Adds the listener once per resume, points clipCallback at the panel's clip listener and
     * fires it once so the panel shows the current history right away.
     */
    private void registerClipboardListener() {
        if (!clipboardListening) {
            if (clipboardManager != null) {
                clipboardManager.addPrimaryClipChangedListener(clipboardListener);
                setClipboardCallback(attachmentContainer.getClipChangedListener());
                if (clipCallback != null) {
                    clipCallback.onClipboardChanged();
                }
                clipboardListening = true;
            }
        }
    }

    /**
     * Deleting the last remaining message clears the thread id and reports -2 to
     * MessagingNotification, the same value onPause sets; the lock keeps the count check and the
     * clear together against other code locking this conversation. The row is then deleted
     * synchronously and its body copied into the working message.
     */
    private void deleteMessage(MessageItem item) {
        synchronized (conversation) {
            if (conversation.getMessageCount() <= 1) {
                conversation.clearThreadId();
                MessagingNotification.setCurrentThreadId(-2L);
            }
        }

        Uri uri = ContentUris.withAppendedId(SmsContract.CONTENT_URI, item.id);
        SqliteWrapper.delete(this, contentResolver, uri, null, null);
        workingMessage.setText(item.body);
    }

    /**
     * Strips the signature stored under 'pref_save_sign_content' only when the text ends with a
     * newline plus the signature. Example: 'Hi\n--Al' with signature '--Al' gives lastIndexOf 3,
     * start 2, and deletes 2..7, leaving 'Hi'.
     */
    private void removeSignature() {
        String signature = SettingsStore.getInstance().getString("pref_save_sign_content", "");
        Editable text = messageEditor.getText();
        if (!TextUtils.isEmpty(signature) && !TextUtils.isEmpty(text)) {
            String signatureNewline = "\n" + signature;
            if (text.toString().endsWith(signatureNewline)) {
                // Also remove the newline in front of the signature
                int start = Math.max(0, text.toString().lastIndexOf(signature) - 1);
                text.delete(start, Math.min(text.length(), signatureNewline.length() + start));
            }
        }
    }

    /**
     * Two lines or fewer hide the counter; beyond that a hidden counter becomes INVISIBLE, keeping
     * its space in the layout, and a visible one stays visible.
     */
    private void updateCounterVisibility() {
        int numberOfLines = messageEditor.getLineCount();
        if (numberOfLines <= 2) {
            textCounter.setVisibility(View.GONE);
        } else if (numberOfLines > 2 && textCounter.getVisibility() == View.GONE) {
            textCounter.setVisibility(View.INVISIBLE);
        }
    }

    private void flushContactInfo() {
        Contact.flushCache(this);
    }

    /**
     * Logs the failure, opens NumberActivity and closes this screen.
     */
    private void showNoSubscription() {
        AnalyticsTracker.logEvent(this, "sms_sub_failed");
        AnalyticsTracker.logEvent(this, "msg_fail_first");
        startActivity(new Intent(this, NumberActivity.class));
        finish();
    }

    /**
     * Refreshes hardKeyboardOpen every time, but returns true only when the orientation flips,
     * which triggers the panel re-inflation.
     */
    private boolean handleConfigurationChange(Configuration newConfiguration) {
        hardKeyboardOpen = newConfiguration.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
        boolean newLandscape = newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != newLandscape) {
            landscape = newLandscape;
            return true;
        }
        return false;
    }

    /**
     * On Android 12 and later, reading bonded devices needs BLUETOOTH_CONNECT, so it returns early
     * without it. Until 'pref_android_wear_pair' is set, each call scans bonded devices; a
     * wrist-watch class device sets that flag and the two flags showQuickResponseTip and
     * restoreBottomBar read.
     */
    private void checkWearPairing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
            return;
        }

        if (!SettingsStore.getInstance().getBoolean("pref_android_wear_pair", false)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices != null && pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        if (device.getBluetoothClass() != null && device.getBluetoothClass().getDeviceClass()
                                == BluetoothClass.Device.WEARABLE_WRIST_WATCH) {
                            SharedPreferences.Editor editor = SettingsStore.getInstance().getEditor();
                            editor.putBoolean("compose_btm_respo_found_wear_red", true);
                            editor.putBoolean("compose_btm_respo_wear_tips_dialog", true);
                            editor.putBoolean("pref_android_wear_pair", true);
                            editor.commit();
                        }
                    }
                }
            }
        }
    }

    private void clearCounter() {
        textCounter.setText("");
        textCounter.setVisibility(View.GONE);
    }

    /**
     * On Android 6+ without the contacts permissions the app settings screen opens instead of the
     * picker; a missing picker activity gives a toast instead of a crash.
     */
    private void pickContact() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !PermissionUtils.hasPermissions(this, ContactPermissions.CONTACTS_PERMISSIONS)) {
            AnalyticsTracker.logEvent(this, "com_rp_contact_no");
            pickingContact = false;
            AppSettingsHelper.openAppSettings(this);
        } else {
            AnalyticsTracker.logEvent(this, "com_rp_contact_allow");
            pickingContact = false;
            try {
                openContactPicker();
            } catch (ActivityNotFoundException e) {
                LinkLogger.warn(TAG, " Cannot found the activity: " + e.toString());
                e.printStackTrace();
                ToastHelper.create(getApplicationContext(), "No this function currently.", 0).show();
            }
        }
    }

    /**
     * Keeps the current working message and only resets the UI around it; the keyboard and panel
     * are hidden in landscape.
     */
    private void resetMessage() {
        if (LinkLogger.isLoggable(TAG, 2)) {
            logCaller("resetMessage");
        }
        clearRecipientsEditor();
        refreshComposeState();
        updateSendButtonState();
        if (landscape) {
            hideAttachmentAndKeyboard();
        }
        lastRecipientCount = 0;
        sending = false;
        invalidateOptionsMenu();
    }

    /**
     * Decides how leaving treats unsent content. Nothing typed: run now. Editor shown with only
     * valid recipients: show the draft dialog, whose FinishClickListener discards and finishes,
     * and do not run the runnable. Otherwise mark draftSavedToast and run, so the draft saved in
     * onStop is followed by the toast.
     */
    private void runAfterDraftCheck(Runnable runnable) {
        // Without anything worth saving, just run.
        if (!workingMessage.hasContent()) {
            runnable.run();
            return;
        }
        if (isRecipientsEditorVisible() && !recipientsEditor.hasInvalidRecipients(false)) {
            MessageUtils.showDraftDialog(this, new FinishClickListener());
            return;
        }
        draftSavedToast = true;
        runnable.run();
    }

    /**
     * Starts a fresh working message. The text watcher is detached around the reset so clearing
     * the editor does not write into the old working message, which is discarded for this
     * conversation before being replaced, and reattached at the end.
     */
    private void resetMessageWithFocus() {
        if (LinkLogger.isLoggable(TAG, 2)) {
            logCaller("resetMessage");
        }

        messageEditor.requestFocus();

        messageEditor.removeTextChangedListener(messageTextWatcher);
        TextKeyListener.clear(messageEditor.getText());
        workingMessage.discardFor(conversation, false);
        workingMessage = WorkingMessage.createEmpty(this);
        workingMessage.setConversation(conversation);
        clearRecipientsEditor();
        refreshComposeState();
        updateSendButtonState();
        messageEditor.addTextChangedListener(messageTextWatcher);
        if (landscape) {
            hideAttachmentAndKeyboard();
        }
        lastRecipientCount = 0;
        sending = false;
        invalidateOptionsMenu();
    }

    /**
     * Both calls run before their results are combined, so neither is skipped; exit is allowed
     * only if both return true. Back, home and the up key use the result; some callers ignore it.
     */
    private boolean canExit() {
        boolean bottomBarSetupCanExit = optionsMenuController.canExit();
        boolean messageAdapterExit = messageAdapter.exitEditMode();
        return bottomBarSetupCanExit && messageAdapterExit;
    }

    /**
     * Only logs a warning with a stack trace when the working message points at a different
     * conversation; nothing is corrected.
     */
    private void verifyConversation() {
        if (workingMessage.getConversation() != conversation) {
            MmsLog.logWarningWithTrace("ComposeMessageActivity: mWorkingMessage.mConversation="
                    + workingMessage.getConversation() + ", mConversation=" + conversation + ", MISMATCH!", this);
        }
    }

    /**
     * Puts the cursor in front of a trailing signature. Example: 'Hi\n--Al' is 7 characters and
     * the suffix '\n--Al' is 5, so the cursor lands at 2, right after 'Hi'.
     */
    private void placeCursorBeforeSignature() {
        String signature = MessagingPreferenceActivity.getSignature(this);
        if (!TextUtils.isEmpty(signature) && messageEditor != null) {
            Editable text = messageEditor.getText();
            String signatureNewline = "\n" + signature;
            if (text.toString().endsWith(signatureNewline)) {
                int length = text.length();
                messageEditor.setSelection(Math.max(0, length - signatureNewline.length()));
            }
        }
    }

    /**
     * Opens a second compose screen from a worker thread with the body and the exit-on-sent and
     * forwarded flags, so the new screen hides its list, takes the body as its text and closes
     * after sending.
     */
    private void forwardMessage(final MessageItem msgItem) {
        forwardThreadId = 0L;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = createIntent(ComposeMessageActivity.this, 0L);
                intent.putExtra("exit_on_sent", true);
                intent.putExtra("forwarded_message", true);
                if (forwardThreadId > 0L) {
                    intent.putExtra("thread_id", forwardThreadId);
                }
                intent.putExtra("sms_body", msgItem.body);
                startActivity(intent);
            }
        };
        new Thread(runnable).start();
    }

    private void saveDraft(boolean isStopping) {
        if (LinkLogger.isLoggable(TAG, 2)) {
            MmsLog.trace("saveDraft");
        }
        // Nothing is saved while an earlier draft save is pending, or when the text equals the
        // value isSameMessagingPrefs compares with.
        if (workingMessage.isDraftPending()) {
            return;
        }
        if (CallUtils.isSameMessagingPrefs(this, String.valueOf(messageEditor.getText()))) {
            return;
        }
        // When no result is awaited and there is no recipients editor or no recipient: empty
        // content is discarded; on stop with no recipient, the text is also copied to the
        // clipboard and a toast shows it, cut to 7 characters plus '...' when longer than 8.
        // Example: 'Hello world' shows 'Hello w...'; 'abcdefgh' shows whole.
        if (!awaitingResult && (!isRecipientsEditorVisible() || getRecipientCountForSend() == 0)) {
            if (!workingMessage.hasContent()) {
                workingMessage.discard();
                return;
            }
            if (isStopping && getRecipientCountForSend() == 0) {
                // No recipient to keep a draft for: keep the text on the clipboard instead.
                String text = String.valueOf(workingMessage.getText());
                copyText(text);
                ToastHelper.create(this, getString(R.string.toast_save_content,
                        text.length() > 8 ? text.substring(0, 7) + "..." : text), 1).show();
            }
        }
        // The recipients typed so far go with the draft, as they go with a send.
        if (isRecipientsEditorVisible()) {
            // The recipients typed so far go with the draft, as they go with a send.
            workingMessage.setRecipients(recipientsEditor.getNumbers());
        }
        workingMessage.saveDraft(isStopping);
        // The toast follows every save once runAfterDraftCheck has set the flag.
        if (draftSavedToast) {
            ToastHelper.makeText(this, R.string.message_saved_as_draft, 0).show();
        }
    }

    /**
     * Reads 'body=' from the query part of an opaque URI. Example: sms:123?body=Hi%20there gives
     * 'Hi there'. Returns null for a null URI, no '?' or no body parameter; a decoding error moves
     * on to the next parameter.
     */
    private String getBodyFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String schemeSpecificPart = uri.getEncodedSchemeSpecificPart();
        if (!schemeSpecificPart.contains("?")) {
            return null;
        }
        for (String param : schemeSpecificPart.substring(schemeSpecificPart.indexOf('?') + 1).split("&")) {
            if (param.startsWith("body=")) {
                try {
                    return URLDecoder.decode(param.substring(5), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return null;
    }

    /**
     * Sends the working message to recipientsText. A disabled user gets the server-error dialog
     * and nothing else. A mismatch between window, conversation and working recipients is only
     * logged. After sending, sending stays true until a reset, so a second tap before that only
     * logs. With exitOnSent the screen finishes in both the send and already-sending cases.
     */
    private void sendMessage(boolean checkEcmMode, String body) {
        if (!sending) {
            if (!CommonUser.getCurrentUser().isEnable()) {
                ServerErrorDialogHelper.showServerErrorDialog(this);
                AnalyticsTracker.logEvent(this, "sms_local_cache_empty");
                AnalyticsTracker.logEvent(this, "msg_fail_first");
                return;
            }

            String contactString = conversation.getRecipients().toAddressString();
            if (!contactString.equals(recipientsText)) {
                String workingRecipients = workingMessage.getRecipientsString();
                if (!recipientsText.equals(workingRecipients)) {
                    MmsLog.logWarningWithTrace("ComposeMessageActivity.sendMessage recipients in window: \""
                            + recipientsText + "\" differ from recipients from conv: \"" + contactString
                            + "\" and working recipients: " + workingRecipients, this);
                }
            }

            verifyConversation();
            flushContactInfo();

            workingMessage.send(recipientsText, body);

            sentPending = true;
            sending = true;
            refreshContactInfo();

            // An empty-mode toolbar switches to normal once the conversation has recipients, so
            // the per-thread actions appear after the first send.
            if (optionsMenuController.getItemMode() == ContactPermissions.ItemMode.empty
                    && conversation.getRecipients().size() > 0) {
                optionsMenuController.setItemMode(ContactPermissions.ItemMode.normal);
            }

            suppressScroll = true;  // we want to see the message we're sending
        } else {
            AnalyticsTracker.logEvent(this, "send_sms_sending");
            AnalyticsTracker.logEvent(this, "msg_fail_first");
        }

        if (exitOnSent) {
            finish();
        }
    }

    /**
     * Checks in order: remaining text credit (the no-credit dialog finishes the screen on
     * dismiss), own number present, canSendMessage, billing ready (otherwise the purchase UI
     * opens). Each failed step logs its own event plus 'msg_fail_first'.
     */
    private void trySend() {
        if (checkTextCount(this)) {
            if (CallUtils.hasNumber()) {
                if (canSendMessage()) {
                    if (BillingState.getInstance().isReady()) {
                        sendMessageIfValid();
                    } else {
                        SmsPurchaseHelper.getInstance().showPurchase();
                    }
                } else {
                    AnalyticsTracker.logEvent(this, "sms_text_empty");
                    AnalyticsTracker.logEvent(this, "msg_fail_first");
                }
            } else {
                ToastHelper.create(this, getString(R.string.number_is_empty), 0).show();
                AnalyticsTracker.logEvent(this, "sms_num_empty");
                AnalyticsTracker.logEvent(this, "msg_fail_first");
            }
        } else {
            AnalyticsTracker.logEvent(this, "sms_min_failed");
            AnalyticsTracker.logEvent(this, "msg_fail_first");
        }
    }

    /**
     * Cursor column 0 holds the message type and column 1 the id, as in onKeyDown; a stale
     * position at or past the adapter count gives null.
     */
    private MessageItem getSingleSelectedItem() {
        List<Integer> selected = messageAdapter.getSelectedPositions();
        if (selected.size() == 1) {
            int position = selected.get(0);
            if (position < messageAdapter.getCount()) {
                Cursor cursor = (Cursor) messageAdapter.getItem(position);
                String type = cursor.getString(0);
                long msgId = cursor.getLong(1);
                return messageAdapter.loadMessageItem(type, msgId, cursor);
            }
        }
        return null;
    }

    /**
     * Returns the date of the single matching row scaled by 1000, or -1 for a null URI, no cursor,
     * or zero or several rows; initialize passes null, so the undelivered toast uses its generic
     * text.
     */
    private long getMessageDate(Uri uri) {
        if (uri != null) {
            Cursor cursor = SqliteWrapper.query(this, contentResolver, uri, new String[]{"date"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                        return cursor.getLong(0) * 1000L;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return -1L;
    }

    private void showQuickResponseTip() {
        // One-shot: checkWearPairing sets the flag, and it is cleared here as soon as the dialog
        // is shown, whichever button is pressed.
        if (SettingsStore.getInstance().getBoolean("compose_btm_respo_wear_tips_dialog", false)) {
            View v = LayoutInflater.from(this).inflate(R.layout.like_us_dialog, null);
            TextView no = (TextView) v.findViewById(R.id.like_us_nope);
            TextView yes = (TextView) v.findViewById(R.id.like_us_yes);
            TextView title = (TextView) v.findViewById(R.id.like_us_title);
            TextView msg = (TextView) v.findViewById(R.id.like_us_message);
            title.setText(R.string.attachment_quick_respo_dialog_title);
            msg.setText(CallUtils.buildHtmlWithImage(getString(R.string.attachment_quick_respo_dialog_content_prefix),
                    getString(R.string.attachment_quick_respo_dialog_content_suffix),
                    R.drawable.ic_quickresponse_gray, this));
            yes.setText(R.string.attachment_quick_respo_dialog_yes);
            no.setText(R.string.attachment_quick_respo_dialog_no);

            final Dialog dialog = CallUtils.showCenteredDialog(this, v);
            dialog.setCancelable(false);

            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent quickResponse = new Intent(ComposeMessageActivity.this, QuickResponseSettingsActivity.class);
                    startActivity(quickResponse);
                    dialog.dismiss();
                }
            });

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            SettingsStore.getInstance().putBoolean("compose_btm_respo_wear_tips_dialog", false);
        }
    }

    /**
     * In landscape the panel is sized to the keyboardHeight dimension when its height differs or
     * it is hidden; in portrait the KeyboardVisibilityMonitor callback sizes it. The soft keyboard
     * is hidden before the panel shows.
     */
    private void showAttachmentView(AttachmentViewContainer.ViewType viewType) {
        if (landscape) {
            int keyboardHeight = (int) getResources().getDimension(R.dimen.keyboardHeight);
            if (keyboardHeight != attachmentContainer.getHeight() || attachmentContainer.getVisibility() != View.VISIBLE) {
                attachmentContainer.setTargetHeight(keyboardHeight);
            }
        }

        SystemUtil.hideKeyboard(this, messageEditor);

        attachmentContainer.showPanel(viewType);
    }

    private ContactList getRecipients() {
        // If the recipients editor is visible, the conversation has not been created yet.
        if (isRecipientsEditorVisible()) {
            // This shared placeholder stands for the recipients; callers that need the typed chips
            // read getRecipientsFromEditor instead.
            if (cachedRecipients == null) {
                cachedRecipients = new ContactList();
            }
            return cachedRecipients;
        }
        return conversation.getRecipients();
    }

    /**
     * Returns false when the adapter has no cursor for the item, so no dialog opens.
     */
    private boolean showMessageDetails(MessageItem msgItem) {
        Cursor cursor = messageAdapter.findCursorForMessage(msgItem);
        if (cursor == null) {
            return false;
        }
        String messageDetails = MessageUtils.getTextMessageDetails(this, cursor);
        new AlertDialog.Builder(this)
                .setTitle(R.string.message_details_title)
                .setMessage(messageDetails)
                .setCancelable(true)
                .show();
        return true;
    }

    private String formatString(int stringId, String string) {
        return getResources().getString(stringId, string);
    }

    /**
     * Brings the last message into view. It scrolls when forced, or when something changed (a size
     * change or a new last item) and the last visible item's bottom plus the size change still
     * fits above the bottom padding, meaning the user was near the end. A last item taller than
     * the list is also handled when it is the last visible one.
     */
    private void smoothScrollToEnd(boolean force, int listSizeChange) {
        int lastItemVisible = messageList.getLastVisiblePosition();
        int lastItemInList = messageAdapter.getCount() - 1;
        // Negative values mean the list is not laid out yet or is empty, so there is nothing to
        // scroll to.
        if (lastItemVisible < 0 || lastItemInList < 0) {
            if (LinkLogger.isLoggable(TAG, 2)) {
                LinkLogger.debug(TAG, "smoothScrollToEnd: lastItemVisible=" + lastItemVisible + ", lastItemInList="
                        + lastItemInList + ", mMsgListView not ready");
            }
            return;
        }

        View lastChildVisible = messageList.getChildAt(lastItemVisible - messageList.getFirstVisiblePosition());
        int lastVisibleItemBottom = 0;
        int lastVisibleItemHeight = 0;
        if (lastChildVisible != null) {
            lastVisibleItemBottom = lastChildVisible.getBottom();
            lastVisibleItemHeight = lastChildVisible.getHeight();
        }

        if (LinkLogger.isLoggable(TAG, 2)) {
            LinkLogger.debug(TAG, "smoothScrollToEnd newPosition: " + lastItemInList
                    + " mLastSmoothScrollPosition: " + lastSmoothScrollPosition
                    + " first: " + messageList.getFirstVisiblePosition()
                    + " lastItemVisible: " + lastItemVisible
                    + " lastVisibleItemBottom: " + lastVisibleItemBottom
                    + " lastVisibleItemBottom + listSizeChange: " + (lastVisibleItemBottom + listSizeChange)
                    + " mMsgListView.getHeight() - mMsgListView.getPaddingBottom(): "
                    + (messageList.getHeight() - messageList.getPaddingBottom())
                    + " listSizeChange: " + listSizeChange);
        }

        int listHeight = messageList.getHeight();
        boolean lastItemTooTall = lastVisibleItemHeight > listHeight;
        boolean willScroll = force
                || (!(listSizeChange == 0 && lastItemInList == lastSmoothScrollPosition)
                && lastVisibleItemBottom + listSizeChange <= listHeight - messageList.getPaddingBottom());
        if (willScroll || (lastItemTooTall && lastItemInList == lastItemVisible)) {
            // A change above 200 px (the keyboard opening or closing) jumps without animation.
            // Example: list 1000 px, last bottom 950, change -300 gives 650 <= 1000, so it
            // scrolls, and since 300 > 200 it jumps.
            if (Math.abs(listSizeChange) > 200) {
                if (LinkLogger.isLoggable(TAG, 2)) {
                    LinkLogger.debug(TAG, "keyboard state changed. setSelection=" + lastItemInList
                            + " lastItemTooTall " + lastItemTooTall);
                }
                if (lastItemTooTall) {
                    // If the height of the last item is taller than the whole height of the list,
                    // scroll so the bottom of the last item shows.
                    messageList.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
                } else {
                    messageList.setSelection(lastItemInList);
                }
            } else if (lastItemInList - lastItemVisible > 20) {
                if (LinkLogger.isLoggable(TAG, 2)) {
                    LinkLogger.debug(TAG, "too many to scroll, setSelection=" + lastItemInList);
                }
                messageList.setSelection(lastItemInList);
            } else {
                if (LinkLogger.isLoggable(TAG, 2)) {
                    LinkLogger.debug(TAG, "smooth scroll to " + lastItemInList + " lastItemTooTall " + lastItemTooTall);
                }
                if (lastItemTooTall) {
                    // Offset listHeight minus item height puts the item's bottom at the list's
                    // bottom. Example: list 800 px, item 1000 px gives -200.
                    messageList.setSelectionFromTop(lastItemInList, listHeight - lastVisibleItemHeight);
                } else {
                    messageList.smoothScrollToPosition(lastItemInList);
                }
                // Recorded only for the animated branch, so jumps do not suppress a later smooth
                // scroll to the same item.
                lastSmoothScrollPosition = lastItemInList;
            }
        }
    }

    /**
     * Skips the request when focus is already there, so the cursor is not disturbed.
     */
    private void requestInputFocus() {
        if (!messageEditor.hasFocus()) {
            messageEditor.requestFocus();
        }
    }

    private void startMsgListQuery() {
        startMessageQuery(MESSAGE_LIST_QUERY_TOKEN);
    }

    /**
     * SINGLE_TOP reuses a MainActivity already at the top of the task instead of stacking another,
     * and this screen then closes.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Skipped in exit-on-sent mode and when the conversation has no URI yet. The thread id travels
     * as the cookie so onQueryComplete can drop results for a thread that changed while the query
     * ran.
     */
    private void startMessageQuery(int token) {
        if (exitOnSent) {
            return;
        }
        Uri conversationUri = conversation.getUri();
        if (conversationUri == null) {
            logCaller("##### startMsgListQuery: conversationUri is null, bail!");
            return;
        }

        long threadId = conversation.getThreadId();

        // Cancel any pending queries
        queryHandler.cancelOperation(token);
        // Provider errors at query start are logged; the list then keeps its current cursor.
        try {
            queryHandler.startQuery(token, threadId, conversationUri, MessageCursorAdapter.columnNames, null, null, null);
        } catch (UnsupportedOperationException e) {
            Logger2.logDebug("", "UnsupportedOperationException happens: " + e.getMessage());
        } catch (SQLiteException e) {
            Logger2.logDebug(TAG, "SQLiteException happens query: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger2.logDebug(TAG, "IllegalArgumentException happens query: " + e.getMessage());
        }
    }

    /**
     * Only for forwarded messages: the body becomes the text and the adapter's cursor is detached.
     * Returning true keeps initialize from loading a draft over it.
     */
    private boolean handleSmsBodyExtra() {
        Intent intent = getIntent();
        if (!forwardedMessage) {
            return false;
        }
        workingMessage.setText(intent.getStringExtra("sms_body"));
        messageAdapter.changeCursor(null);
        return true;
    }

    /**
     * The invite flag also keeps initialize from loading a draft.
     */
    private boolean isInviteAction() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra("ACTION_INVITE", false);
    }

    /**
     * Symmetric to registerClipboardListener; with a null manager the flag stays set.
     */
    private void unregisterClipboardListener() {
        if (clipboardListening) {
            if (clipboardManager != null) {
                clipboardManager.removePrimaryClipChangedListener(clipboardListener);
                setClipboardCallback(null);
                clipboardListening = false;
            }
        }
    }

    /**
     * ACTION_SEND with EXTRA_TEXT puts the shared text into the working message; true keeps draft
     * loading off.
     */
    private boolean handleSendIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        intent.getType();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && extras.containsKey(Intent.EXTRA_TEXT)) {
            workingMessage.setText(extras.getString(Intent.EXTRA_TEXT));
            return true;
        }
        return false;
    }

    /**
     * Shows each mapped view whose 'pref_compose_msg_bottom_bar_' flag is true;
     * ButtonClickListener clears the flag on click.
     */
    private void restoreBottomBar() {
        for (Map.Entry<Integer, String> entry : bottomBarLabels.entrySet()) {
            int id = entry.getKey();
            if (SettingsStore.getInstance().getBoolean("pref_compose_msg_bottom_bar_"
                    + bottomBarLabels.get(entry.getKey()), false)) {
                findViewById(id).setVisibility(View.VISIBLE);
            }
        }
        SettingsStore.getInstance().getBoolean("compose_btm_respo_found_wear_red", false);
    }

    /**
     * INVISIBLE keeps the panel's space in the layout; refreshComposeState shows it again.
     */
    private void hideBottomPanel() {
        bottomPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Empty text leaves the counter as it was; any counting or view error is swallowed. Example:
     * 10 characters gives [1, 150], so the counter is hidden.
     */
    private void updateCharCount(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        try {
            textCounts = countCharacters(s.toString());
            int smsSegmentCount = textCounts[0];
            int smsCharsRemaining = textCounts[1];
            if (smsSegmentCount > 1 || smsCharsRemaining <= CHARS_REMAINING_BEFORE_COUNTER_SHOWN) {
                updateCounter(textCounts);
            } else {
                textCounter.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can use it; also resets the window to
     * hidden plus resize so the layout shrinks again when the keyboard next opens.
     */
    private void hideAttachmentAndKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                attachmentContainer.setVisibility(View.GONE);
                SystemUtil.hideKeyboard(ComposeMessageActivity.this, messageEditor);
            }
        });
    }

    /**
     * Code 18 shows the comp_send_failed_credit text and codes 20 and 21 the
     * comp_send_failed_number text; any other code, including the 0 passed for success, hides the
     * banner. Every code, 0 included, is recorded with CallLogManager.
     */
    private void showSendFailedBanner(long errorTime, int errorCode) {
        String errorMsg;
        if (18 == errorCode) {
            errorMsg = getString(R.string.comp_send_failed_credit);
            AnalyticsTracker.logEvent(this, "tf_send_tf_no_credit");
        } else if (21 != errorCode && 20 != errorCode) {
            errorMsg = "";
        } else {
            errorMsg = getString(R.string.comp_send_failed_number);
            AnalyticsTracker.logEvent(this, "tf_send_tf_no_number");
        }
        CallLogManager.getInstance().recordError(errorCode);

        if (!TextUtils.isEmpty(errorMsg)) {
            errorLayout.setVisibility(View.VISIBLE);
            errorMessage.setText(errorMsg);
            errorCloseButton.setOnClickListener(new ErrorCloseListener(errorTime));
        } else {
            errorLayout.setVisibility(View.GONE);
            errorCloseButton.setOnClickListener(null);
        }
    }

    /**
     * The subject row follows the recipients editor's visibility.
     */
    private void updateContactButton() {
        boolean visible = isRecipientsEditorVisible();
        subjectLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Focusable follows enabled, so a disabled send button is skipped by key navigation.
     */
    private void updateSendButtonState() {
        boolean enable = canSendMessage();
        sendButton.setEnabled(enable);
        sendButton.setFocusable(enable);
    }

    /**
     * The watcher is removed before hiding so no recipient commits fire after this point; the area
     * hint and subject row go with it.
     */
    private void clearRecipientsEditor() {
        if (recipientsEditor != null) {
            recipientsEditor.removeTextChangedListener(recipientsWatcher);
            recipientsEditor.setVisibility(View.GONE);
            defaultAreaText.setVisibility(View.GONE);
            updateContactButton();
        }
    }

    private void updateSendFailedNotification() {
        final long threadId = conversation.getThreadId();
        // A thread id of 0 or less is not saved yet, so no failure notification can exist for it.
        if (threadId <= 0L) {
            return;
        }

        // cancelFailedIfThreadRead makes a database call, so do the work off
        // of the ui thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessagingNotification.cancelFailedIfThreadRead(ComposeMessageActivity.this, threadId);
            }
        }, "ComposeMessageActivity.updateSendFailedNotification").start();
    }

    /**
     * Resolves the conversation. With saved state it rebuilds from the saved recipients string,
     * restores flags and the working message, and returns before any intent extras are read.
     * Otherwise the order is: thread_id extra, data URI (with its body=), 'address' extra, new
     * conversation; the first two show the history page, the others the contact picker.
     */
    private void initFromIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();

        if (savedInstanceState != null) {
            // The stored intent's action becomes VIEW, so later getIntent calls do not see the
            // original action.
            setIntent(getIntent().setAction(Intent.ACTION_VIEW));
            conversation = Conversation.getForRecipients(this,
                    ContactList.fromString(savedInstanceState.getString("recipients"), false, true), false);
            refreshContactInfo();
            exitOnSent = savedInstanceState.getBoolean("exit_on_sent", false);
            forwardedMessage = savedInstanceState.getBoolean("forwarded_message", false);
            if (exitOnSent) {
                messageList.setVisibility(View.INVISIBLE);
            }
            workingMessage.restoreFromBundle(savedInstanceState);
            return;
        }

        // If we have been passed a thread_id, use that to find our conversation.
        long threadId = intent.getLongExtra("thread_id", 0L);
        if (threadId > 0L) {
            conversation = Conversation.getForThreadId(this, threadId, false);
            showConversationView();
        } else {
            Uri intentUri = intent.getData();
            if (intentUri != null) {
                conversation = Conversation.getForUri(this, intentUri, false);
                workingMessage.setText(getBodyFromUri(intentUri));
                showConversationView();
            } else {
                String recipients = intent.getStringExtra("address");
                if (!TextUtils.isEmpty(recipients)) {
                    conversation = Conversation.getForRecipients(this,
                            ContactList.fromString(recipients, false, true), false);
                } else {
                    conversation = Conversation.createNew(this);
                }
                showContactSelection();
            }
        }

        refreshContactInfo();
        updateCurrentThread();

        exitOnSent = intent.getBooleanExtra("exit_on_sent", false);
        forwardedMessage = intent.getBooleanExtra("forwarded_message", false);
        if (exitOnSent) {
            messageList.setVisibility(View.INVISIBLE);
        }

        // An 'sms_body' extra replaces text taken from a URI body parameter.
        if (intent.hasExtra("sms_body")) {
            workingMessage.setText(intent.getStringExtra("sms_body"));
        }
    }

    /**
     * Adds a newline plus the signature once; a text already ending with it is left alone. The
     * cursor goes in front of it. Called on resume without a draft, after a draft load and after
     * data changes.
     */
    private void appendSignature() {
        String signature = MessagingPreferenceActivity.getSignature(this);
        if (!TextUtils.isEmpty(signature) && messageEditor != null) {
            Editable text = messageEditor.getText();
            String signatureNewline = "\n" + signature;
            if (!text.toString().endsWith(signatureNewline)) {
                text.append(signatureNewline);
                int length = text.length();
                messageEditor.setSelection(Math.max(0, length - signatureNewline.length()));
            }
        }
    }

    private void showContactPickerPage() {
        // A transaction commits once: a later call (onNewIntent) starts a new one, and the
        // fragment is added only once.
        if (contactTabsFragment.isAdded()) {
            return;
        }
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.compose_chose_contact_layout, contactTabsFragment);
        fragmentTransaction.commit();
    }

    /**
     * Only while resumed, so a background instance does not claim the current thread for
     * notification handling.
     */
    private void updateCurrentThread() {
        if (resumed) {
            if (conversation != null) {
                MessagingNotification.setCurrentThreadId(conversation.getThreadId());
            }
        }
    }

    /**
     * Creates the contact tabs fragment without attaching it; showContactPickerPage adds it when
     * the picker page shows. The fragment's selection callback sets the confirm button the same
     * way recipientsWatcher does.
     */
    private void initFragments() {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        contactTabsFragment = new ComposeContactTabsFragment();
        contactTabsFragment.setListener(new ComposeContactTabsFragment.TabContactListener() {
            @Override
            public void onContactSelected(String v) {
                if (hasRecipients()) {
                    recipientsAffirm.setClickable(true);
                    recipientsAffirm.getBackground().setAlpha(255);
                } else {
                    recipientsAffirm.setClickable(false);
                    recipientsAffirm.getBackground().setAlpha(150);
                }
            }
        });

        bottomGroup = findViewById(R.id.compose_bottom_group);
        smsHistory = findViewById(R.id.compose_sms_history);
        toolbarLayout = findViewById(R.id.compose_toolbar_layout);
        contactChooserLayout = findViewById(R.id.compose_chose_contact_layout);
    }

    /**
     * With recipients, the controller gets the list, and several recipients get ', ' as separator.
     * With none, the title is the raw editor text, or 'new message' when that is empty.
     * recipientsText is updated from the list in every branch.
     */
    private void updateRecipientsHeader(ContactList recipients) {
        int size = recipients.size();
        if (size != 0) {
            if (size != 1) {
                recipients.appendSeparator(", ");
                getResources().getQuantityString(R.plurals.recipient_count, size, size);
                optionsMenuController.setRecipients(recipients);
            } else {
                String contactName = recipients.get(0).getDisplayName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String phoneNumber = recipients.get(0).getNumber();
                    if (phoneNumber != null && !contactName.equals(phoneNumber)) {
                        PhoneNumberUtils.formatNumber(phoneNumber, phoneNumber,
                                CallFreeApplication.getInstance().getSimCountry());
                    }
                }
                optionsMenuController.setRecipients(recipients);
            }
        } else {
            String recipientsString = null;
            if (recipientsEditor != null) {
                recipientsString = recipientsEditor.getText().toString();
            }
            String title = TextUtils.isEmpty(recipientsString) ? getString(R.string.new_message) : recipientsString;
            optionsMenuController.setTitle(title);
        }
        recipientsText = recipients.toAddressString();
    }

    /**
     * Runs once per activity; later calls return because the adapter exists. An optional
     * 'highlight' extra becomes a case-insensitive pattern anchored at a word start and quoted so
     * its characters match literally. Example: 'a.b' matches 'A.B' but not 'axb'.
     */
    private void setupMessageList() {
        if (messageAdapter != null) {
            return;
        }

        String highlightString = getIntent().getStringExtra("highlight");
        Pattern highlight = highlightString == null ? null
                : Pattern.compile("\\b" + Pattern.quote(highlightString), Pattern.CASE_INSENSITIVE);

        if (msgHandler == null) {
            msgHandler = new MessageListHandler(this);
        }
        messageAdapter = new MessageCursorAdapter(this, null, messageList, true, highlight);
        messageAdapter.setListener(adapterListener);
        messageAdapter.setHandler(msgHandler);
        messageList.setAdapter(messageAdapter);
        messageList.setItemsCanFocus(false);
        messageList.setVisibility(exitOnSent ? View.INVISIBLE : View.VISIBLE);
        if (!messageList.isLongClickable()) {
            messageList.setLongClickable(true);
        }
        // A long press toggles the position in the selection and moves both toolbar and adapter
        // into edit mode; the first entry into edit mode also resets the select-all state and
        // hides the keyboard.
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (messageAdapter.getCount() > 0) {
                    List<Integer> selected = messageAdapter.getSelectedPositions();
                    if (selected.contains(position)) {
                        selected.remove(Integer.valueOf(position));
                    } else {
                        selected.add(position);
                    }

                    updateSelectionMenu(selected.size());
                    ContactPermissions.ItemMode itemMode = optionsMenuController.getItemMode();
                    ContactPermissions.ItemMode editMode = ContactPermissions.ItemMode.edit;
                    if (itemMode != editMode) {
                        optionsMenuController.setItemMode(editMode);
                    }

                    if (messageAdapter.getEditMode() != editMode) {
                        messageAdapter.setEditMode(editMode);
                        messageAdapter.setSelectionState(ContactPermissions.SelectMode.empty);
                        hideAttachmentAndKeyboard();
                    }

                    messageAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Starting a finger scroll closes the panel and the keyboard so more history
                // shows.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideAttachmentAndKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // In edit mode a tap toggles selection; otherwise the item handles its own click. The
        // keyboard and panel close either way.
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null && view instanceof MessageListItem) {
                    if (messageAdapter.getEditMode() == ContactPermissions.ItemMode.edit) {
                        List<Integer> selected = messageAdapter.getSelectedPositions();
                        if (selected.contains(position)) {
                            selected.remove(Integer.valueOf(position));
                        } else {
                            selected.add(position);
                        }
                        messageAdapter.setSelectionState(ContactPermissions.SelectMode.empty);
                        messageAdapter.notifyDataSetChanged();
                        updateSelectionMenu(selected.size());
                    } else {
                        ((MessageListItem) view).handleClick();
                    }
                    hideAttachmentAndKeyboard();
                }
            }
        });
    }

    /**
     * Builds a chip from the contact's name, number, avatar and label; without a recipients editor
     * the contact is dropped.
     */
    private void addChip(Contact contact, String mimeType) {
        if (recipientsEditor != null) {
            RecipientChip recipientChip = RecipientChip.create(contact.getDisplayName(), 35, contact.getNumber(), 0,
                    null, contact.getAvatar(), null, 0L, contact.getLabel().toString(), true, null);
            recipientsEditor.addChip(recipientChip);
        }
    }

    /**
     * Returns at once while the editor is visible. The first call inflates the ViewStub, which
     * removes the stub from the hierarchy, so later calls find the inflated views by id and make
     * them visible again. The confirm button starts dimmed and unclickable until a recipient
     * exists.
     */
    private void initRecipientsEditor() {
        if (isRecipientsEditorVisible()) {
            return;
        }
        // Must grab the recipients before the view is made invisible.
        ContactList recipients = getRecipients();

        // Grabs the recipients before the view is inflated or shown, then hands them to the editor
        // below.
        ViewStub stub = (ViewStub) findViewById(R.id.recipients_editor_stub);
        if (stub != null) {
            View stubView = stub.inflate();
            recipientsEditor = (RecipientsEditor) stubView.findViewById(R.id.recipients_editor);
            defaultAreaText = (TextView) stubView.findViewById(R.id.tv_default_area);
            recipientsBack = (ImageView) stubView.findViewById(R.id.recipients_back);
            recipientsPicker = (ImageView) stubView.findViewById(R.id.recipients_picker);
            recipientsAffirm = (ImageButton) stubView.findViewById(R.id.recipients_affirm);
        } else {
            recipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
            recipientsEditor.setVisibility(View.VISIBLE);
            defaultAreaText = (TextView) findViewById(R.id.tv_default_area);
            defaultAreaText.setVisibility(View.VISIBLE);
            recipientsBack = (ImageView) findViewById(R.id.recipients_back);
            recipientsPicker = (ImageView) findViewById(R.id.recipients_picker);
            recipientsAffirm = (ImageButton) findViewById(R.id.recipients_affirm);
        }

        recipientsBack.setOnClickListener(buttonListener);
        recipientsPicker.setOnClickListener(buttonListener);
        recipientsAffirm.setOnClickListener(buttonListener);
        recipientsAffirm.setClickable(false);
        recipientsAffirm.getBackground().setAlpha(150);

        recipientsEditor.setAdapter(new DefaultChipsView(this));
        recipientsEditor.setRecipients(recipients);
        recipientsEditor.setOnCreateContextMenuListener(contextMenuListener);
        recipientsEditor.addTextChangedListener(recipientsWatcher);
        recipientsEditor.setOnSelectChipRunnable(new Runnable() {
            @Override
            public void run() {
                if (recipientsEditor.getRecipientCount() == 1) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.isFullscreenMode();
                    }
                }
            }
        });

        // When focus leaves the editor the header is rebuilt from the chips; the send button
        // clears focus first for this reason.
        recipientsEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the focus leaves the recipient editor make sure the header is up to date.
                if (!hasFocus) {
                    ContactList contacts = ((RecipientsEditor) v).getRecipientsFromEditor(false);
                    updateRecipientsHeader(contacts);
                }
            }
        });

        subjectLayout.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // Text from createIntentForNumber's 'number' extra goes straight into the editor.
        if (intent != null) {
            String number = intent.getStringExtra("number");
            if (!TextUtils.isEmpty(number)) {
                recipientsEditor.setText(number);
            }
        }
    }

    private void refreshContactInfo() {
        Contact.refreshAll(this);
    }

    /**
     * Called from onCreate and again from showConversationView and commitRecipients, so views are
     * looked up, listeners re-set and another keyboard monitor attached each time. The monitor
     * attaches after a 500 ms delay.
     */
    private void initViews() {
        attachmentRoot = (ViewGroup) findViewById(R.id.compose_root_container);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardVisibilityMonitor.attach(ComposeMessageActivity.this,
                        new KeyboardVisibilityMonitor.KeyboardHeightListener() {
                    @Override
                    public void onKeyboardHeightChanged(boolean show, int keyboardHeight) {
                        // In portrait, an open keyboard resizes the panel to the keyboard height
                        // and, unless the contact picker is showing, shows the panel with pan mode
                        // set when the keyboard was closed before. A closing keyboard without an
                        // attachment request hides the panel and goes back to resize.
                        if (isActivityDestroyed()) {
                            return;
                        }

                        if (!landscape && show) {
                            attachmentContainer.setVisibility(View.GONE);
                            if (attachmentContainer.getTargetHeight() != Math.abs(keyboardHeight)) {
                                attachmentContainer.setTargetHeight(Math.abs(keyboardHeight));
                                attachmentContainer.applyTargetHeight();
                            }

                            if (contactChooserLayout.getVisibility() != View.VISIBLE) {
                                if (!keyboardOpen) {
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                }
                                attachmentContainer.setVisibility(View.VISIBLE);
                            }
                        }
                        if (!show && !attachmentRequested) {
                            attachmentContainer.setVisibility(View.GONE);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                        keyboardOpen = show;
                        if (show) {
                            attachmentRequested = false;
                        }
                    }
                });
            }
        }, 500L);

        attachmentContainer = (AttachmentViewContainer) findViewById(R.id.attachment_container);
        attachmentContainer.setInputListener(attachmentListener);
        attachmentContainer.setVisibility(View.GONE);

        messageList = (ChangedListView) findViewById(R.id.history);
        messageList.setDivider(null);        // no divider so we look like "raw" list
        messageList.setClipToPadding(false);
        messageList.setOnSizeChangedListener(new ChangedListView.SizeChangedListener() {
            @Override
            public void onSizeChanged2(int w, int h, int oldw, int oldh) {
                if (LinkLogger.isLoggable(TAG, 2)) {
                    LinkLogger.debug(TAG, "onSizeChanged: w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh);
                }

                // Make sure the draft is loaded before scrolling to the end.
                if (!messagesLoaded && oldh - h > 200) {
                    // A list shrinking by more than 200 px before the first load starts the load
                    // at once, so the draft is in place before the scroll below.
                    loadMessagesAndDraft(3);
                }

                // The height change feeds smoothScrollToEnd, so the keyboard opening jumps to the
                // newest message.
                smoothScrollToEnd(false, h - oldh);
            }
        });

        bottomPanel = findViewById(R.id.bottom_panel);

        messageEditor = (EmojiconEditText) findViewById(R.id.embedded_text_editor);
        messageEditor.setOnEditorActionListener(this);
        messageEditor.addTextChangedListener(messageTextWatcher);
        // Caps the editor at MessageConfig.getMaxTextLength(); longer pasted text is cut by the
        // filter.
        messageEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MessageConfig.getMaxTextLength())});

        textCounter = (TextView) findViewById(R.id.text_counter);

        sendButton = (ImageButton) findViewById(R.id.send_button_sms);
        sendButton.setOnClickListener(buttonListener);

        subjectLayout = findViewById(R.id.recipients_subject_linear);
        subjectLayout.setFocusable(false);

        findViewById(R.id.attachment_button).setOnClickListener(buttonListener);

        errorLayout = findViewById(R.id.msg_error_layout);
        errorMessage = (TextView) findViewById(R.id.error_msg);
        errorCloseButton = findViewById(R.id.btn_msg_error_close);

        findViewById(R.id.tf_reci_input_hint);
    }

    /**
     * The history file is read on a worker thread so onCreate does not wait on disk.
     */
    private void initClipboard() {
        clipboardManager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardListener == null) {
            clipboardListener = new ClipboardChangeListener();
        }

        new Thread() {
            @Override
            public void run() {
                if (clipboardManager != null) {
                    loadClipList();
                }
            }
        }.start();
    }

    /**
     * Shared by onCreate (originalThreadId 0) and onNewIntent for a different conversation (the
     * previous thread id). The working message and conversation are rebuilt unless a
     * 'package_name' starting with the keyboard prefix is given; the null check then covers the
     * first launch from that package.
     */
    public void initialize(Bundle savedInstanceState, long originalThreadId) {
        String packageName = getIntent().getStringExtra("package_name");
        if (TextUtils.isEmpty(packageName) || !packageName.startsWith("emoji.keyboard.emoticonkeyboard")) {
            // Create a new empty working message and init the conversation from the intent.
            workingMessage = WorkingMessage.createEmpty(this);
            initFromIntent(savedInstanceState);
        }

        if (workingMessage == null) {
            workingMessage = WorkingMessage.createEmpty(this);
            initFromIntent(savedInstanceState);
        }

        if (originalThreadId != 0L && originalThreadId == conversation.getThreadId()) {
            MmsLog.logWarningWithTrace("ComposeMessageActivity.initialize:  threadId didn't change from: "
                    + originalThreadId, this);
        }

        logCaller("savedInstanceState = " + savedInstanceState
                + " intent = " + getIntent()
                + " originalThreadId = " + originalThreadId
                + " fromPkg = " + packageName
                + " mConversation = " + conversation);

        // getMessageDate(null) is -1, so the toast shows the generic undelivered text.
        if (handleUndeliveredIntent(getIntent(), this)) {
            showUndeliveredDialog(getMessageDate(null));
        }
        handleFailedDownloadIntent(getIntent(), this);

        setupMessageList();

        shouldLoadDraft = true;
        // Short-circuit order matters: an invite skips the other two, and handleSmsBodyExtra
        // writes text only when there is no ACTION_SEND text; any true result turns draft loading
        // off.
        if (savedInstanceState == null && (isInviteAction() || handleSendIntent() || handleSmsBodyExtra())) {
            shouldLoadDraft = false;
        }

        workingMessage.setConversation(conversation);

        // Show the recipients editor if we don't have a valid thread. Hide it otherwise.
        if (conversation.getThreadId() <= 0L) {
            // Cleared first so initRecipientsEditor's visibility check passes and the editor is
            // set up again.
            clearRecipientsEditor();
            initRecipientsEditor();
        } else {
            clearRecipientsEditor();
        }

        updateSendButtonState();
        refreshOptionsMenu(false);

        if (!shouldLoadDraft) {
            refreshComposeState();
        }

        updateComposeEnabled();

        if (LinkLogger.isLoggable(TAG, 2)) {
            logCaller("update title, mConversation=" + conversation.toString());
        }

        updateRecipientsHeader(conversation.getRecipients());

        // A conversation with no messages puts the toolbar in empty mode, which sendMessage later
        // switches to normal.
        if (conversation.getMessageCount() == 0) {
            optionsMenuController.setItemMode(ContactPermissions.ItemMode.empty);
        }

        // Details appear in list items only for group conversations.
        messageAdapter.setShowDetails(conversation.getRecipients().size() > 1);
    }

    /**
     * True if any picker contact is selected or the editor holds any text.
     */
    public boolean hasRecipients() {
        boolean hasChip = false;
        for (ExcludedContact contact : contactTabsFragment.getSelectedContacts()) {
            if (contact.selected) {
                hasChip = true;
            }
        }
        boolean hasString = recipientsEditor != null && !TextUtils.isEmpty(recipientsEditor.getText());
        return hasChip || hasString;
    }

    /**
     * A null threadIds shows the delete-all text, otherwise the plural count. The dialog goes into
     * deleteDialog, which DeleteThreadListener replaces with a progress dialog on confirm; the
     * checkbox works as in showDeleteConfirmDialog.
     */
    public void showDeleteThreadDialog(final DeleteThreadListener listener, Collection<Long> threadIds,
            boolean locked, Context context) {
        View contents = LayoutInflater.from(context).inflate(R.layout.confirm_delete_thread, null);
        Button cancel = (Button) contents.findViewById(R.id.confirm_delete_cancel);
        Button confirm = (Button) contents.findViewById(R.id.confirm_delete_confirm);
        TextView countText = (TextView) contents.findViewById(R.id.delete_selected_thread);

        if (threadIds == null) {
            countText.setText(R.string.confirm_delete_all_conversations);
        } else {
            int count = threadIds.size();
            countText.setText(context.getResources().getQuantityString(R.plurals.confirm_delete_conversation,
                    count, count));
        }
        deleteDialog = DialogUtils.showCustomDialog(context, contents);

        confirm.setOnClickListener(listener);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.delete_locked_thread_checkbox);
        if (!locked) {
            checkbox.setVisibility(View.GONE);
        } else {
            listener.setLocked(checkbox.isChecked());
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setLocked(checkbox.isChecked());
                }
            });
        }
    }

    /**
     * blockMarkAsRead(true) pairs with blockMarkAsRead(false) in onQueryComplete and onStop; the
     * failed-send notification is checked off the UI thread.
     */
    public void loadMessages() {
        conversation.blockMarkAsRead(true);
        conversation.markAsRead();
        startMsgListQuery();
        updateSendFailedNotification();
    }

    /**
     * Adds the picker fragment if needed and hides the history, bottom group and toolbar.
     */
    public void showContactSelection() {
        showContactPickerPage();
        bottomGroup.setVisibility(View.GONE);
        smsHistory.setVisibility(View.GONE);
        toolbarLayout.setVisibility(View.GONE);
        contactChooserLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Re-runs initViews before showing the history page, and hides the recipients editor.
     */
    public void showConversationView() {
        initViews();
        bottomGroup.setVisibility(View.VISIBLE);
        smsHistory.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.VISIBLE);
        contactChooserLayout.setVisibility(View.GONE);
        clearRecipientsEditor();
    }

    /**
     * Only a text count of exactly '0' fails: the no-credit dialog opens and the screen finishes
     * on its dismiss. Any other string passes, including one that is not a number.
     */
    public boolean checkTextCount(Activity activity) {
        boolean hasTexts = !CommonUser.getCurrentUser().getTextCount().equals("0");
        if (!hasTexts) {
            deleteDialog = DialogUtils.createNoCreditDialog(activity, 0);
            deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            deleteDialog.show();
        }
        return hasTexts;
    }

    /**
     * WorkingMessage.Listener callback, posted with runOnUiThread so it may arrive from any
     * thread; resetIme true keeps the working message, false replaces it.
     */
    @Override
    public void onResetRequested(boolean resetIme) {
        if (resetIme) {
            runOnUiThread(resetRunnable);
        } else {
            runOnUiThread(resetRunnableWithFocus);
        }
    }

    /**
     * Writes the whole history as JSON over the old file in the platform default charset; called
     * after each clipboard change and on the panel's save event.
     */
    public void saveClipList() {
        String json = new Gson().toJson(clipHistory);
        FileOutputStream stream = null;
        try {
            stream = openFileOutput("clip_text_list_file", Context.MODE_PRIVATE);
            stream.write(json.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the file in 1 KB chunks and replaces the shared list's contents in place, keeping the
     * same list object; a missing file throws FileNotFoundException, an IOException, and leaves
     * the list as it was.
     */
    public void loadClipList() {
        Gson gson = new Gson();
        FileInputStream stream = null;
        try {
            stream = openFileInput("clip_text_list_file");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            ArrayList<ClipItem> items = gson.fromJson(content.toString(),
                    new TypeToken<ArrayList<ClipItem>>() {}.getType());
            if (items != null) {
                clipHistory.clear();
                clipHistory.addAll(items);
                items.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null stops the notifications.
     */
    public void setClipboardCallback(ClipCallback cb) {
        clipCallback = cb;
    }

    /**
     * WorkingMessage callback after its data changes: requeries the list, updates the current
     * thread and restores the signature on the UI thread.
     */
    @Override
    public void onDataChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startMsgListQuery();
                updateCurrentThread();
                appendSignature();
            }
        });
    }

    /**
     * Fills the shared singleton in place, so every caller sees the same instance; a null item
     * resets it.
     */
    public MessageActionState buildActionState(MessageItem msgItem) {
        MessageActionState stateInstance = MessageActionState.getInstance();
        if (msgItem == null) {
            stateInstance.reset();
        } else {
            stateInstance.messageId = msgItem.getMessageType();
            stateInstance.threadId = msgItem.position;
            stateInstance.selectable = false;
            stateInstance.visible = true;
            stateInstance.deletable = false;
            stateInstance.forwardable = false;
            stateInstance.locked = msgItem.locked;
            stateInstance.type = msgItem.type;
            stateInstance.deliveryStatus = msgItem.deliveryStatus;
            stateInstance.reportRequested = msgItem.reportRequested;
        }
        return stateInstance;
    }

    /**
     * Posted to the UI thread; the header is rebuilt from the chips while the editor is visible,
     * otherwise from the conversation, and the list redraws with the new names.
     */
    @Override
    public void onContactUpdated(final Contact updated) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ContactList recipients;
                if (isRecipientsEditorVisible()) {
                    recipients = recipientsEditor.getRecipientsFromEditor(false);
                } else {
                    recipients = getRecipients();
                }

                if (LinkLogger.isLoggable(TAG, 2)) {
                    logCaller("[CMA] onUpdate contact updated: " + String.valueOf(updated));
                    logCaller("[CMA] onUpdate recipients: " + recipients);
                }

                updateRecipientsHeader(recipients);
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Turns each selected picker contact into a chip, then switches to the history layout: picker
     * hidden, picker icon shown, confirm button and area hint hidden. The toolbar is not shown
     * here; the send button shows it.
     */
    public void commitRecipients() {
        if (!hasRecipients()) {
            return;
        }
        for (ExcludedContact contact : contactTabsFragment.getSelectedContacts()) {
            if (contact.selected) {
                addChip(Contact.fromNumber(contact.number, true), "vnd.android.cursor.item/contact");
            }
        }

        recipientsEditor.clearFocus();

        initViews();
        bottomGroup.setVisibility(View.VISIBLE);
        smsHistory.setVisibility(View.VISIBLE);
        contactChooserLayout.setVisibility(View.GONE);
        recipientsPicker.setVisibility(View.VISIBLE);
        recipientsAffirm.setVisibility(View.GONE);
        defaultAreaText.setVisibility(View.GONE);
    }

    /**
     * Shows the text as a long toast; a negative time means unknown and selects the generic text.
     */
    void showUndeliveredDialog(long errorTime) {
        String msg;
        if (errorTime >= 0L) {
            msg = getString(R.string.undelivered_msg_dialog_body,
                    MessageUtils.formatTimestampDetailed(this, errorTime, true));
        } else {
            msg = getString(R.string.undelivered_sms_dialog_body);
        }
        ToastHelper.create(this, msg, 1).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both flags reset before any check, so even a cancelled result ends awaitingResult and
        // stops the next loadMessagesAndDraft from pulling a draft.
        awaitingResult = false;
        shouldLoadDraft = false;

        if (requestCode == REQUEST_CODE_PICK) {
            workingMessage.refreshConversation(conversation);
        }

        // Contact-save results mark the cached contact dirty even when the result code is not OK,
        // so the name refreshes either way.
        if (requestCode == REQUEST_CODE_SAVE_CONTACT && data != null) {
            String number = data.getStringExtra("address");
            if (number != null) {
                Contact c = Contact.fromNumber(number, false);
                if (c != null) {
                    c.markDirty();
                }
            }
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_PICK) {
            if (data != null) {
                handlePickResult(data);
            }
        } else if (requestCode == REQUEST_CODE_CONTACT_PICK && data != null) {
            handleContactPicked(data);
        }
    }

    /**
     * Back first leaves edit mode, then closes an open panel, and only then leaves the screen,
     * without the draft check done in onKeyDown.
     */
    @Override
    public void onBackPressed() {
        if (canExit()) {
            if (attachmentContainer.isShown()) {
                hideAttachmentAndKeyboard();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Menu and panel are rebuilt only on an orientation flip; the editors' enabled state
        // follows keyboard changes every time.
        if (handleConfigurationChange(newConfig)) {
            refreshOptionsMenu(false);
            reinflateAttachmentContainer(newConfig);
        }
        updateComposeEnabled();
    }

    /**
     * Order matters: handleConfigurationChange seeds orientation and keyboard state before layout,
     * initViews sets up the list and editor before queryHandler and initialize use them, and the
     * optional art scan and wear checks come last.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTheme(R.style.AppListTheme);
        EventBus.getDefault().register(this);
        uiHandler = new DialogHandler(this);
        attachmentListener = new AttachmentInputListener(this, getApplication());
        handleConfigurationChange(getResources().getConfiguration());
        setContentView(R.layout.compose_message_activity);
        setCanRePermission(false);
        initFragments();
        AppViewUtils.sendDataUpdateBroadcast(this);
        optionsMenuController = new ComposeOptionsMenu(this);
        setProgressBarVisibility(false);
        initViews();

        contentResolver = getContentResolver();
        queryHandler = new BackgroundQueryHandler(contentResolver);
        initClipboard();
        initialize(icicle, 0L);

        // The scan runs on its own thread and sets the flag when done, so later launches skip it.
        if (!SettingsStore.getInstance().getBoolean("pref_art_package_scanned", false)) {
            new Thread(artScanRunnable).start();
        }

        checkWearPairing();
        showQuickResponseTip();
        restoreBottomBar();

        CommonUser.getCurrentUser();

        VersionChecker.checkOnLaunch(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.compose_menu, menu);
        selectMenuItem = menu.findItem(R.id.compose_toolbar_select);
        optionsMenuController.onCreateMenu(menu);
        return true;
    }

    /**
     * Unregisters from EventBus first so no event reaches a half-torn-down screen; the dialog
     * dismiss is guarded because the window may be gone. The shared in-memory clip history is
     * emptied, while the file stays.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        if (messageEditor != null) {
            messageEditor.removeTextChangedListener(messageTextWatcher);
        }

        if (deleteDialog != null && deleteDialog.isShowing()) {
            try {
                deleteDialog.dismiss();
            } catch (IllegalStateException e) {
                LinkLogger.warn(TAG, "Cannot hide dialog.");
            }
        }

        if (msgHandler != null) {
            msgHandler.removeCallbacksAndMessages(null);
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        clearClipHistory();

        super.onDestroy();
    }

    /**
     * With a key event, only ACTION_DOWN without Shift sends; other events return false so the
     * editor handles them. A null event comes from an editor action, and that path also sends.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null) {
            if (!event.isShiftPressed() && event.getAction() == KeyEvent.ACTION_DOWN) {
                Bundle bundle = new Bundle();
                bundle.putString("user_time", String.valueOf(System.currentTimeMillis()));
                AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "msg_send_click", bundle);
                AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_send_sms_pad");
                // Without a subscription the user is sent to NumberActivity and the screen closes
                // instead of sending.
                if (hasActiveSubscription()) {
                    trySend();
                } else {
                    showNoSubscription();
                }
                return true;
            }
            return false;
        }

        // When the action is set in attrs the event is null
        Bundle bundle = new Bundle();
        bundle.putString("user_time", String.valueOf(System.currentTimeMillis()));
        AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "msg_send_click", bundle);
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "click_send_sms_pad");
        if (hasActiveSubscription()) {
            trySend();
        } else {
            showNoSubscription();
        }
        return true;
    }

    /**
     * DEL on a focused list asks to delete the selected message; ENTER or DPAD_CENTER sends
     * through sendMessageIfValid when canSendMessage allows; BACK is consumed even when canExit
     * refuses.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                if (messageAdapter != null && messageList.isFocused()) {
                    Cursor cursor;
                    try {
                        // getSelectedItem may not be a Cursor; in that case the key falls back to
                        // default handling.
                        cursor = (Cursor) messageList.getSelectedItem();
                    } catch (ClassCastException e) {
                        Logger2.logError(TAG, "Unexpected ClassCastException.", e);
                        return super.onKeyDown(keyCode, event);
                    }

                    if (cursor != null) {
                        String type = cursor.getString(0);
                        long msgId = cursor.getLong(1);
                        MessageItem msgItem = messageAdapter.loadMessageItem(type, msgId, cursor);
                        if (msgItem != null) {
                            showDeleteConfirmDialog(new DeleteMessagesListener(msgItem), msgItem.locked);
                        }
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (canSendMessage()) {
                    sendMessageIfValid();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (canExit()) {
                    if (attachmentContainer.getVisibility() == View.VISIBLE) {
                        hideAttachmentAndKeyboard();
                    } else {
                        // Leaving runs through runAfterDraftCheck so typed text is saved or
                        // offered as a draft.
                        runAfterDraftCheck(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same conversation means equal conversations and either equal thread ids or a current id of
     * 0; an unsaved conversation then adopts the new one. A different conversation saves the
     * current draft, then reinitialises with the old thread id. Messages reload in both cases.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        sentPending = false;
        long originalThreadId = conversation.getThreadId();
        long threadId = intent.getLongExtra("thread_id", 0L);
        Uri intentUri = intent.getData();
        Conversation newConv;
        if (threadId > 0L) {
            newConv = Conversation.getForThreadId(this, threadId, false);
        } else {
            // With no thread id in the new intent and an unsaved current conversation, the working
            // message is reset before the URI is resolved.
            if (conversation.getThreadId() == 0L) {
                workingMessage.reset();
            }
            newConv = Conversation.getForUri(this, intentUri, false);
        }

        if (LinkLogger.isLoggable(TAG, 2)) {
            logCaller("onNewIntent: data=" + intentUri + ", thread_id extra is " + threadId
                    + ", new conversation=" + newConv + ", mConversation=" + conversation);
        }

        // Compare both thread ids and recipient lists.
        boolean sameConversation = (newConv.getThreadId() == conversation.getThreadId()
                || conversation.getThreadId() == 0L)
                && newConv.equals(conversation);

        if (sameConversation) {
            logCaller("onNewIntent: same conversation");
            if (conversation.getThreadId() == 0L) {
                conversation = newConv;
                workingMessage.setConversation(conversation);
                updateCurrentThread();
                invalidateOptionsMenu();
            }
        } else {
            if (LinkLogger.isLoggable(TAG, 2)) {
                logCaller("onNewIntent: different conversation");
            }
            saveDraft(false);  // if we've got a draft, save it first
            initialize(null, originalThreadId);
        }
        loadMessagesAndDraft(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MessageItem msgItem;
        // The single selected item is resolved up front for the per-message actions; with no or
        // several selections those actions do nothing.
        if (messageAdapter != null && messageAdapter.getSelectedPositions().size() == 1) {
            msgItem = getSingleSelectedItem();
        } else {
            msgItem = null;
        }

        DataStore.refresh();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (canExit()) {
                runAfterDraftCheck(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
            return true;
        }

        switch (itemId) {
            case R.id.compose_toolbar_lock:
                if (msgItem != null) {
                    setMessageLocked(msgItem, true);
                }
                break;
            case R.id.compose_toolbar_add_to_contact:
                // The menu item's own intent is extended with 'from' and launched with request
                // code 108.
                pendingIntent = item.getIntent();
                pendingIntent.putExtra("from", 1);
                CallIntents.startActivitySafely(this, pendingIntent, REQUEST_CODE_SAVE_CONTACT, null);
                break;
            case R.id.compose_toolbar_call:
                makeCallToRecipient();
                break;
            case R.id.compose_toolbar_copy_text:
                if (msgItem != null) {
                    copyText(msgItem.body);
                }
                break;
            case R.id.compose_toolbar_delete_conversation:
                confirmDeleteThread(conversation.getThreadId());
                break;
            // Collects every selected row's cached item and notes whether any is locked, which
            // turns on the dialog's checkbox.
            case R.id.compose_toolbar_delete_item: {
                List<Integer> selected = messageAdapter.getSelectedPositions();
                List<MessageItem> items = new ArrayList<>();
                boolean locked = false;
                for (Integer position : selected) {
                    Cursor cursor = (Cursor) messageAdapter.getItem(position);
                    if (cursor != null) {
                        MessageItem selectedItem = messageAdapter.getCachedMessageItem(cursor);
                        if (selectedItem.locked) {
                            locked = true;
                        }
                        items.add(selectedItem);
                    }
                }
                if (items.size() > 0) {
                    showDeleteConfirmDialog(new DeleteMessagesListener(items), locked);
                }
                break;
            }
            case R.id.compose_toolbar_forward_item:
                if (msgItem != null) {
                    forwardMessage(msgItem);
                    canExit();
                }
                break;
            case R.id.compose_toolbar_item_info:
                if (msgItem != null) {
                    showMessageDetails(msgItem);
                }
                break;
            // Select toggles between select-all and unselect, then returns early, skipping the
            // controller hand-off and canExit below.
            case R.id.compose_toolbar_select: {
                ContactPermissions.SelectMode selectMode = messageAdapter.getSelectionState();
                ContactPermissions.SelectMode select = ContactPermissions.SelectMode.select;
                if (selectMode != select) {
                    messageAdapter.setSelectionState(select);
                } else {
                    messageAdapter.setSelectionState(ContactPermissions.SelectMode.unselect);
                }
                messageAdapter.notifyDataSetChanged();
                updateSelectionMenu(messageAdapter.getSelectedPositions().size());
                return true;
            }
            case R.id.compose_toolbar_unlock:
                if (msgItem != null) {
                    setMessageLocked(msgItem, false);
                }
                break;
            // Opens the contact editor only for a single recipient with a contact id other than
            // -1.
            case R.id.compose_toolbar_view_contact: {
                ContactList contacts = getRecipients();
                if (contacts.size() == 1 && contacts.get(0).hasContactId()) {
                    Contact c = contacts.get(0);
                    if (c != null) {
                        int contactId = c.getContactId();
                        if (contactId != -1) {
                            ArrayList<String> numberList = new ArrayList<>();
                            numberList.add(c.getNumber());
                            pendingIntent = ContactEditActivity.createIntent(this, contactId, numberList,
                                    c.getDisplayName(), 0);
                            pendingIntent.putExtra("from", 1);
                            CallIntents.startActivitySafely(this, pendingIntent, REQUEST_CODE_SAVE_CONTACT, null);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        // Remaining items also reach the menu controller, then canExit runs.
        if (optionsMenuController != null) {
            optionsMenuController.onMenuItemSelected(item);
        }
        canExit();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        SystemUtil.hideKeyboard(this, messageEditor);
        // -2 is the same value deleteMessage reports, set here as the screen leaves the
        // foreground.
        MessagingNotification.setCurrentThreadId(-2L);
        unregisterClipboardListener();
        flushContactInfo();
        if (draftTimer != null) {
            draftTimer.pause();
        }

        // At the bottom on pause the MAX_VALUE marker is saved, otherwise the first visible
        // position; the next list result restores it.
        if (messageAdapter != null && messageList.getLastVisiblePosition() >= messageAdapter.getCount() - 1) {
            savedScrollPosition = Integer.MAX_VALUE;
        } else {
            savedScrollPosition = messageList.getFirstVisiblePosition();
        }

        if (LinkLogger.isLoggable(TAG, 2)) {
            LinkLogger.debug(TAG, " onPause: mSavedScrollPosition=" + savedScrollPosition);
        }
        conversation.markAsRead();
        resumed = false;
        hideAttachmentAndKeyboard();
    }

    /**
     * A 'pref_sign_content' change removes the old signature and appends the new one; other keys
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreferencesChangedEvent(OnPreferencesChangedEvent preferencesChangedEvent) {
        String[] keys = preferencesChangedEvent.keys;
        if (keys != null && keys.length != 0) {
            for (String key : keys) {
                if (!TextUtils.isEmpty(key) && key.equals("pref_sign_content") && messageEditor != null) {
                    removeSignature();
                    appendSignature();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenuController.onPrepareMenu(menu);
        return true;
    }

    /**
     * A pending draft with content is rolled back into the working message; one without content
     * but with typed recipients sends the user to the main screen instead.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        hideBottomPanel();

        if (workingMessage.isDraftPending()) {
            if (workingMessage.hasContent()) {
                workingMessage.rollback();
                verifyConversation();
            } else if (isRecipientsEditorVisible() && getRecipientCountForSend() > 0) {
                goToMain();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Contacts are refreshed and the clipboard listener re-registered each time the screen
        // comes back.
        refreshContactInfo();
        registerClipboardListener();

        if (LinkLogger.isLoggable(TAG, 2)) {
            logCaller("update title, mConversation=" + conversation.toString());
        }

        // Delay loading recipients until the draft load finished
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContactList contacts = isRecipientsEditorVisible()
                        ? recipientsEditor.getRecipientsFromEditor(false) : getRecipients();
                updateRecipientsHeader(contacts);
            }
        }, 100L);

        // resumed is set before updateCurrentThread so the thread is reported as current.
        resumed = true;
        updateCurrentThread();
        conversation.markAsRead();

        int sdkInt = Build.VERSION.SDK_INT;
        // The style is stored as a string and parsed to an int, '0' by default.
        messageEditor.setmEmojiStyle(Integer.parseInt(SettingsStore.getInstance().getString("kbd_emoji_style", "0")));

        // The signature is added only when no draft exists, so a restored draft keeps its own
        // text.
        if (!conversation.hasDraft()) {
            appendSignature();
        }
    }

    /**
     * Saves the recipients string, the working message and only the flags that are true;
     * initFromIntent rebuilds the conversation from the recipients.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("recipients", getRecipients().toAddressString());

        workingMessage.saveToBundle(outState);

        if (exitOnSent) {
            outState.putBoolean("exit_on_sent", exitOnSent);
        }
        if (forwardedMessage) {
            outState.putBoolean("forwarded_message", forwardedMessage);
        }
    }

    /**
     * Insufficient credit replaces any open dialog with the no-credit dialog; expiry offers
     * NumberActivity; a trial limit shows a toast. Other error types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendSmsFailedEvent(OnSendSmsFailedEvent event) {
        if (event.errorType.equals(OnSendSmsFailedEvent.ERROR_INSUFFICIENT)) {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            Dialog dialog = DialogUtils.createNoCreditDialog(this, 0);
            deleteDialog = dialog;
            if (dialog != null) {
                dialog.show();
            }
            AnalyticsTracker.logEvent(this, "tf_send_tf_no_text");
        } else if (event.errorType.equals(OnSendSmsFailedEvent.ERROR_EXPIRED)) {
            AnalyticsTracker.logEvent(this, "tf_send_tf_expired");
            AlertDialog dialog = DialogUtils.createExpiredDialog(this, new CustomDialog.ButtonListener() {
                @Override
                public void onPositive(CustomDialog commonDialog) {
                    startActivity(new Intent(ComposeMessageActivity.this, NumberActivity.class));
                }

                @Override
                public void onNegative(CustomDialog commonDialog) {
                }
            }, null);
            if (dialog != null) {
                dialog.show();
            }
        } else if (event.errorType.equals(OnSendSmsFailedEvent.ERROR_FREE_LIMITED)) {
            AnalyticsTracker.logEvent(this, "tf_send_tf_free_limited");
            ToastUtils.showToast(getResources().getString(R.string.sub_limit_trial_period));
        }
    }

    /**
     * The load is deferred 200 ms after start. The soft keyboard opens at start only when
     * NotificationState marks this thread active. messagesLoaded is cleared and the working
     * message reset before the delayed load runs, so the load can bring the draft back.
     */
    @Override
    protected void onStart() {
        super.onStart();

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMessagesAndDraft(2);
            }
        }, 200L);

        int keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        if (NotificationState.getInstance().isActive(conversation.getThreadId())) {
            keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        } else {
            long threadId = conversation.getThreadId();
            int threadSign = threadId < 0L ? -1 : threadId == 0L ? 0 : 1;
        }
        getWindow().setSoftInputMode(keyboardMode);

        messagesLoaded = false;
        workingMessage.reset();

        if (LinkLogger.isLoggable(TAG, 2)) {
            logCaller("update title, mConversation=" + conversation.toString());
        }
        updateRecipientsHeader(conversation.getRecipients());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the list query so a late result does not set a cursor while stopped.
        queryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);

        // Don't block marking messages as read any more.
        conversation.blockMarkAsRead(false);

        // The cursor is closed and detached so it is not held open while stopped; onStart's load
        // brings a new one.
        CursorAdapterBase adapter = messageAdapter;
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            messageAdapter.changeCursor(null);
        }

        if (LinkLogger.isLoggable(TAG, 2)) {
            logCaller("save draft");
        }
        // With isStopping true, text with no recipient is also copied to the clipboard.
        saveDraft(true);    // stash the message away in case we need to be recreated.

        // Set again so the next start may load the draft just saved.
        shouldLoadDraft = true;
        MessageManager.getInstance(this).hideThreadMessage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTabTitleEvent(UpdateTabTitleEvent event) {
        // Refreshes the tab title with a no-op completion callback.
        DialogUtils.refreshTabTitle(this, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Results from non-negative request codes mark awaitingResult, which keeps saveDraft from
     * discarding the message. With a hardware keyboard the panel and keyboard close first, except
     * for quick-contact. Launch failures give a toast instead of a crash.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (pickingContact) {
            super.startActivityForResult(intent, requestCode);
            return;
        }

        // requestCode >= 0 means the activity in question is a sub-activity.
        if (requestCode >= 0) {
            awaitingResult = true;
        }

        if (hardKeyboardOpen && !"android.provider.action.QUICK_CONTACT".equals(intent.getAction())) {
            hideAttachmentAndKeyboard();
        }

        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            ToastHelper.create(this, getString(R.string.no_activity_found), 0).show();
        }
    }

    /**
     * Fixed 160-character segments with no encoding check. Examples: 0 characters gives [1, 160];
     * 160 gives [2, 160], since division alone decides the count; 161 gives [2, 159].
     */
    public int[] countCharacters(String text) {
        int[] counts = new int[2];
        int length = text.length();
        counts[0] = length / 160 + 1;
        counts[1] = counts[0] * 160 - length;
        return counts;
    }

    /**
     * Confirm button for thread delete: starts the delete on a new thread with the lock flag and
     * swaps the dialog for a progress dialog; onDeleteComplete for DELETE_CONVERSATION_TOKEN then
     * closes the screen.
     */
    public class DeleteThreadListener implements View.OnClickListener {
        private boolean locked;
        private final Collection<Long> threadIds;
        private final Conversation.ConversationQueryHandler handler;
        private final Context context;

        public DeleteThreadListener(Collection<Long> threadIds, Conversation.ConversationQueryHandler handler,
                Context context) {
            this.threadIds = threadIds;
            this.handler = handler;
            this.context = context;
        }

        public void setLocked(boolean checked) {
            locked = checked;
        }

        @Override
        public void onClick(View v) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Conversation.startDelete(handler, DELETE_CONVERSATION_TOKEN, locked, threadIds);
                }
            }).start();

            if (deleteDialog != null && deleteDialog.isShowing()) {
                try {
                    deleteDialog.dismiss();
                } catch (Exception e) {
                }
            }
            deleteDialog = DialogUtils.createProgressDialog(context, context.getString(R.string.deleting));
            if (deleteDialog != null) {
                deleteDialog.show();
            }
        }
    }

    /**
     * Holds the activity weakly so queued messages don't keep a destroyed screen alive; what 0
     * hides deleteDialog and is sent by DeleteMessagesTask.
     */
    private static class DialogHandler extends Handler {
        WeakReference<ComposeMessageActivity> activityRef;

        DialogHandler(ComposeMessageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ComposeMessageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 0) {
                try {
                    if (activity.deleteDialog != null && activity.deleteDialog.isShowing()) {
                        activity.deleteDialog.hide();
                    }
                } catch (Exception e) {
                    LinkLogger.warn(TAG, "hide dialog exception.");
                }
            }
        }
    }

    /**
     * msg.obj carries the MessageItem: what 1 deletes it and refreshes the compose area, what 3
     * shows its details; unknown codes are logged.
     */
    private static class MessageListHandler extends Handler {
        WeakReference<ComposeMessageActivity> activityRef;

        MessageListHandler(ComposeMessageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MessageItem msgItem = (MessageItem) msg.obj;
            ComposeMessageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msgItem != null) {
                switch (msg.what) {
                    case 1:
                        activity.onMessageDeleted(msgItem);
                        activity.refreshComposeState();
                        break;
                    case 3:
                        activity.showMessageDetails(msgItem);
                        break;
                    default:
                        LinkLogger.warn(TAG, "Unknown message: " + msg.what);
                        break;
                }
            }
        }
    }

    /**
     * Hides the banner; the next list result may show it again.
     */
    private class ErrorCloseListener implements View.OnClickListener {
        public ErrorCloseListener(long errorTime) {
        }

        @Override
        public void onClick(View v) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps clipHistory newest first. A copy equal to the newest entry is not added again, but one
     * equal to an older entry is. Past 12 entries the oldest unpinned one goes; if every entry is
     * pinned nothing is removed. Example: 12 entries plus a new copy makes 13, and the last
     * unpinned entry is dropped.
     */
    private class ClipboardChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
        @Override
        public void onPrimaryClipChanged() {
            if (clipboardManager == null) {
                return;
            }

            try {
                ClipData clip = clipboardManager.getPrimaryClip();
                if (clip != null) {
                    // Only the first clip item's text is recorded; clips with no text are skipped.
                    CharSequence currentText = clip.getItemAt(0).getText();
                    if (currentText != null) {
                        if (clipHistory.isEmpty()) {
                            clipHistory.add(0, new ClipItem(currentText.toString(), false));
                        } else {
                            ClipItem lastItem = clipHistory.get(0);
                            if (!TextUtils.equals(currentText.toString(), lastItem.text)) {
                                clipHistory.add(0, new ClipItem(currentText.toString(), false));
                            }
                            int size = clipHistory.size();
                            if (size > MAX_CLIP_HISTORY_LENGTH) {
                                // Drop the oldest item that is not pinned
                                for (int index = size - 1; index >= 0; index--) {
                                    if (!clipHistory.get(index).pinned) {
                                        clipHistory.remove(index);
                                        break;
                                    }
                                }
                            }
                        }
                        // The file is rewritten and the callback fired even when nothing was
                        // added.
                        saveClipList();

                        if (clipCallback != null) {
                            clipCallback.onClipboardChanged();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public interface ClipCallback {
        void onClipboardChanged();
    }

    /**
     * Gson serialises these for the history file; pinned entries escape trimming.
     */
    public class ClipItem {
        public String text;
        public boolean pinned;

        public ClipItem(String text, boolean pinned) {
            this.text = text;
            this.pinned = pinned;
        }
    }

    /**
     * Routes panel actions: ACTION ids go to handleActionId, ATTACHMENT events to
     * handleAttachmentEvent, and text panels insert into the editor, a String as it is and an
     * Integer as a code point converted by TextUtil.codePointToString.
     */
    private class AttachmentInputListener implements AttachmentViewContainer.KeyboardActionListener {
        final String tag = AttachmentInputListener.class.getSimpleName();

        public AttachmentInputListener(Activity activity, Application app) {
        }

        @Override
        public void onAction(ContactPermissions.ActionCode code, Object obj) {
            switch (code) {
                case ACTION:
                    handleActionId((Integer) obj);
                    break;
                case ATTACHMENT:
                    if (obj instanceof ContactPermissions.KeyboardAction) {
                        handleAttachmentEvent((ContactPermissions.KeyboardAction) obj);
                    }
                    break;
                case EMOJI:
                case RESPONSE:
                case EMOTICON:
                case SYMBOL:
                case CLIPBOARD:
                case ART:
                    if (messageEditor != null) {
                        if (obj instanceof String) {
                            messageEditor.insertEmojicon((CharSequence) obj);
                            break;
                        }
                        try {
                            messageEditor.insertEmojicon(TextUtil.codePointToString((Integer) obj));
                        } catch (ClassCastException e) {
                            LinkLogger.warn(tag, "Cannot handle the value: " + obj);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each click first clears the view's bottom-bar flag and hides its mapped badge view.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clear bottom bar tip
            SettingsStore store = SettingsStore.getInstance();
            store.putBoolean("pref_compose_msg_bottom_bar_" + bottomBarLabels.get(bottomBarIds.get(v.getId())), false);
            int id = v.getId();
            if (bottomBarIds.keySet().contains(id)) {
                findViewById(bottomBarIds.get(id)).setVisibility(View.INVISIBLE);
            }

            switch (id) {
                case R.id.attachment_button:
                    // Panel shown and keyboard closed: open the keyboard in pan mode. Panel hidden
                    // and keyboard closed: focus the editor and show the emoji panel. Panel shown
                    // and keyboard open: hide the keyboard. Panel hidden with the keyboard open
                    // changes nothing beyond setting the flag.
                    attachmentRequested = true;
                    if (attachmentContainer.isShown() && !keyboardOpen) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        SystemUtil.showKeyboard(ComposeMessageActivity.this, messageEditor);
                        break;
                    }
                    if (!attachmentContainer.isShown() && !keyboardOpen) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        AnalyticsTracker.logEvent(ComposeMessageActivity.this, "comp_bb_attach");
                        requestInputFocus();
                        showAttachmentView(AttachmentViewContainer.ViewType.Emoji_View);
                        break;
                    }
                    if (attachmentContainer.isShown() && keyboardOpen) {
                        SystemUtil.hideKeyboard(ComposeMessageActivity.this, messageEditor);
                    }
                    break;
                case R.id.recipients_affirm:
                    commitRecipients();
                    break;
                case R.id.recipients_back:
                    finish();
                    break;
                case R.id.recipients_picker:
                    // Without text-fun info the picker does not open; only
                    // CallUtils.isAlwaysEnabled runs.
                    if (TextFunUtils.getTextFunInfo() == null) {
                        CallUtils.isAlwaysEnabled(ComposeMessageActivity.this);
                        return;
                    }
                    pickingContact = true;
                    pickContact();
                    break;
                case R.id.send_button_sms: {
                    // Clearing focus fires the editor's focus listener, which rebuilds the header
                    // and recipientsText before the send.
                    if (recipientsEditor != null) {
                        recipientsEditor.clearFocus();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("user_time", String.valueOf(System.currentTimeMillis()));
                    AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(), "msg_send_click", bundle);
                    toolbarLayout.setVisibility(View.VISIBLE);
                    if (hasActiveSubscription()) {
                        trySend();
                    } else {
                        showNoSubscription();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Delivers the provider results started by this screen; token and cookie tell each callback
     * what the result is for.
     */
    private final class BackgroundQueryHandler extends Conversation.ConversationQueryHandler {
        public BackgroundQueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            // Both delete kinds: a thread delete zeroes the count, a true cookie
            // (DeleteMessagesTask's last-row flag) resets lastMessageId, and notifications are
            // refreshed.
            if (token == DELETE_CONVERSATION_TOKEN || token == DELETE_MESSAGE_TOKEN) {
                if (token == DELETE_CONVERSATION_TOKEN) {
                    conversation.setMessageCount(0);
                }
                // The cookie tells whether the last message was deleted.
                if (cookie instanceof Boolean && (Boolean) cookie) {
                    lastMessageId = 0L;
                }
                MessagingNotification.updateNewMessageIndicator(ComposeMessageActivity.this, -2L);
                updateSendFailedNotification();
            }

            // A thread delete discards the draft, invalidates the recipients' cached contacts,
            // reloads the conversation cache and closes the screen; a message delete requeries
            // with the after-delete token. The widget refreshes after every delete.
            if (token == DELETE_CONVERSATION_TOKEN) {
                ContactList recipients = conversation.getRecipients();
                workingMessage.discard();
                if (recipients != null) {
                    for (Contact contact : recipients) {
                        contact.invalidate();
                    }
                }
                Conversation.reloadCache(getApplicationContext());
                finish();
            } else if (token == DELETE_MESSAGE_TOKEN) {
                startMessageQuery(MESSAGE_LIST_QUERY_AFTER_DELETE_TOKEN);
            }
            MsgWidgetProvider.refreshWidget(getApplicationContext());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case MESSAGE_LIST_QUERY_TOKEN: {
                    // The list result lifts the mark-as-read block set in loadMessages.
                    conversation.blockMarkAsRead(false);

                    long threadId = (Long) cookie;
                    if (LinkLogger.isLoggable(TAG, 2)) {
                        logCaller("##### onQueryComplete: msg history result for threadId " + threadId);
                    }
                    // A result for an older thread id is closed and queried again for the current
                    // one.
                    if (threadId != conversation.getThreadId()) {
                        logCaller("onQueryComplete: msg history query result is for threadId " + threadId
                                + ", but mConversation has threadId " + conversation.getThreadId()
                                + " starting a new query");
                        if (cursor != null) {
                            cursor.close();
                        }
                        startMsgListQuery();
                        return;
                    }

                    verifyConversation();

                    // Selection order: the row whose id matches the 'select_id' extra, else the
                    // saved scroll position, else the scroll-to-end path below. The MAX_VALUE
                    // marker uses the adapter's count before the new cursor is set.
                    long selectId = getIntent().getLongExtra("select_id", -1L);
                    int newSelectionPos = -1;
                    if (selectId != -1L) {
                        if (cursor != null) {
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                if (cursor.getLong(1) == selectId) {
                                    newSelectionPos = cursor.getPosition();
                                    break;
                                }
                            }
                        }
                    } else if (savedScrollPosition != -1) {
                        if (savedScrollPosition != Integer.MAX_VALUE) {
                            newSelectionPos = savedScrollPosition;
                            savedScrollPosition = -1;
                        } else {
                            int count = messageAdapter.getCount();
                            if (count > 0) {
                                // Need to restore scroll to the last message
                                newSelectionPos = count - 1;
                                savedScrollPosition = -1;
                            }
                        }
                    }

                    messageAdapter.changeCursor(cursor);

                    if (newSelectionPos != -1) {
                        messageList.setSelection(newSelectionPos);
                    } else {
                        long lastMsgId = 0L;
                        int lastErrorCode = -1;
                        int count = messageAdapter.getCount();
                        // Reads the last row's id (column 1) and error code (column 11); a read
                        // failure requeries instead of applying.
                        if (cursor != null && count > 0) {
                            try {
                                cursor.moveToLast();
                                lastMsgId = cursor.getLong(1);
                                lastErrorCode = cursor.getInt(11);
                            } catch (Exception e) {
                                startMsgListQuery();
                                return;
                            }
                        }
                        // Scroll when sending or when a new message arrived.
                        smoothScrollToEnd(suppressScroll || lastMsgId != lastMessageId, 0);
                        lastMessageId = lastMsgId;
                        suppressScroll = false;
                        // Codes of 16 or more go to the banner; lower ones pass 0, which hides it.
                        if (lastErrorCode >= 16) {
                            showSendFailedBanner(lastMsgId, lastErrorCode);
                        } else {
                            showSendFailedBanner(lastMsgId, 0);
                        }
                    }

                    // Stored for deleteMessage's last-message check and initialize's empty-mode
                    // check.
                    conversation.setMessageCount(messageAdapter.getCount());

                    if (cursor != null && cursor.getCount() == 0 && !isRecipientsEditorVisible()) {
                        boolean wasSent = sentPending;
                    }
                    messageEditor.requestFocus();
                    invalidateOptionsMenu();
                    return;
                }
                case MESSAGE_LIST_QUERY_AFTER_DELETE_TOKEN: {
                    long threadId = (Long) cookie;
                    if (LinkLogger.isLoggable(TAG, 2)) {
                        logCaller("##### onQueryComplete (after delete): msg history result for threadId " + threadId);
                    }
                    if (cursor == null) {
                        return;
                    }
                    if (threadId > 0L && cursor.getCount() == 0) {
                        // We just deleted the last message and the thread will get deleted
                        // by a trigger in the database. Clear the threadId so next time we
                        // need the threadId a new thread will get created.
                        logCaller("##### MESSAGE_LIST_QUERY_AFTER_DELETE_TOKEN clearing thread id: " + threadId);
                        // The thread row may already be gone, so only a cached conversation is
                        // cleared; the user then goes to the main screen through the draft check.
                        Conversation conv = Conversation.getForThreadId(ComposeMessageActivity.this, threadId, false);
                        if (conv != null) {
                            conv.clearThreadId();
                            conv.setDraftState(false);
                        }
                        runAfterDraftCheck(new Runnable() {
                            @Override
                            public void run() {
                                goToMain();
                            }
                        });
                    }
                    cursor.close();
                    break;
                }
                // A finishing screen closes the cursor and shows nothing.
                case HAVE_LOCKED_MESSAGES_TOKEN: {
                    if (isFinishing()) {
                        LinkLogger.warn(TAG, "ComposeMessageActivity is finished, do nothing ");
                        if (cursor != null) {
                            cursor.close();
                        }
                        return;
                    }
                    // The cookie is the thread id list passed to startQueryHaveLockedMessages; any
                    // row means locked messages exist and turns on the checkbox.
                    @SuppressWarnings("unchecked")
                    ArrayList<Long> threadIds = (ArrayList<Long>) cookie;
                    showDeleteThreadDialog(new DeleteThreadListener(threadIds, queryHandler, ComposeMessageActivity.this),
                            threadIds, cursor != null && cursor.getCount() > 0, ComposeMessageActivity.this);
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A process-wide holder reused by buildActionState to describe the single selected message.
     */
    public static class MessageActionState {
        private static MessageActionState instance;

        public int messageId;
        public int threadId;
        public boolean selectable;
        public boolean deletable;
        public boolean forwardable;
        public boolean reportRequested;
        public MessageItem.DeliveryStatus deliveryStatus;
        public boolean visible = false;
        public boolean locked = false;
        public String type = "";

        public MessageActionState() {
            MessageItem.DeliveryStatus status = MessageItem.DeliveryStatus.NONE;
        }

        /**
         * Lazily created and never replaced, so callers share state.
         */
        public static MessageActionState getInstance() {
            if (instance == null) {
                instance = new MessageActionState();
            }
            return instance;
        }

        public void reset() {
            visible = false;
            locked = false;
            type = "";
            MessageItem.DeliveryStatus status = MessageItem.DeliveryStatus.NONE;
        }
    }

    /**
     * Both items open ContactEditActivity with request code 108, so onActivityResult marks the
     * contact dirty on return: view passes the display name with mode 0, add passes an empty name
     * with mode 2.
     */
    private final class ContactMenuListener implements MenuItem.OnMenuItemClickListener {
        private final Contact contact;

        ContactMenuListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case MENU_VIEW_CONTACT: {
                    ArrayList<String> numberList = new ArrayList<>();
                    numberList.add(contact.getNumber());
                    pendingIntent = ContactEditActivity.createIntent(ComposeMessageActivity.this, 0, numberList,
                            contact.getDisplayName(), 0);
                    pendingIntent.putExtra("from", 1);
                    CallIntents.startActivitySafely(ComposeMessageActivity.this, pendingIntent,
                            REQUEST_CODE_SAVE_CONTACT, null);
                    return true;
                }
                case MENU_ADD_TO_CONTACTS: {
                    ArrayList<String> numberList = new ArrayList<>();
                    numberList.add(contact.getNumber());
                    pendingIntent = ContactEditActivity.createIntent(ComposeMessageActivity.this, 0, numberList, "", 2);
                    pendingIntent.putExtra("from", 1);
                    CallIntents.startActivitySafely(ComposeMessageActivity.this, pendingIntent,
                            REQUEST_CODE_SAVE_CONTACT, null);
                    return true;
                }
                default:
                    return false;
            }
        }
    }

    /**
     * Moves focus back to the recipients editor when it is shown, then closes the dialog.
     */
    private class FocusDismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (isRecipientsEditorVisible()) {
                recipientsEditor.requestFocus();
            }
            dialog.dismiss();
        }
    }

    /**
     * Sends despite the invalid-recipient warning.
     */
    private class TryAgainListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendMessage(true, null);
            dialog.dismiss();
        }
    }

    /**
     * Draft dialog button: discards the draft, closes the dialog held in MessageUtils and closes
     * the screen.
     */
    public class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            workingMessage.discard();
            MessageUtils.draftDialog.dismiss();
            finish();
        }
    }

    /**
     * For each queued item, a pool thread checks whether it is the adapter's last row and passes
     * that as the cookie; unlocked items get 'locked=0' so the provider deletes them only if still
     * unlocked. onPostExecute clears the selection, hides the progress dialog and empties the
     * queue.
     */
    private static class DeleteMessagesTask extends AsyncTask<Void, Void, Void> {
        WeakReference<ComposeMessageActivity> activityRef;

        DeleteMessagesTask(ComposeMessageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ComposeMessageActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            List<MessageItem> items = activity.pendingDeleteItems;
            CursorAdapterBase messageAdapter = activity.messageAdapter;
            for (MessageItem msgItem : items) {
                // Tells the delete callback whether the last message is deleted.
                Boolean isLast = Boolean.FALSE;
                // Compares with the last row's id, column 1, to flag deletion of the newest
                // message.
                Cursor cursor = messageAdapter != null ? messageAdapter.getCursor() : null;
                if (cursor != null) {
                    cursor.moveToLast();
                    isLast = cursor.getLong(1) == msgItem.id;
                }

                String extraSqlSelection = msgItem.locked ? null : "locked=0";
                try {
                    activity.queryHandler.startDelete(DELETE_MESSAGE_TOKEN, isLast, msgItem.uri, extraSqlSelection, null);
                } catch (UnsupportedOperationException e) {
                    Logger2.logDebug("", "UnsupportedOperationException happens: " + e.getMessage());
                } catch (SQLiteException e) {
                    Logger2.logDebug(TAG, "SQLiteException " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    Logger2.logDebug(TAG, "IllegalArgumentException " + e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ComposeMessageActivity activity = activityRef.get();
            if (activity != null) {
                activity.messageAdapter.setSelectionState(ContactPermissions.SelectMode.unselect);
                activity.uiHandler.sendEmptyMessage(0);
                activity.pendingDeleteItems.clear();
            }
        }
    }

    /**
     * Confirm button for message deletes: shows a progress dialog and queues the items for
     * DeleteMessagesTask. With the checkbox ticked every item is queued; otherwise locked items
     * are filtered out. Example: three items, one locked, box unticked, queues two. The list it
     * was given is emptied afterwards.
     */
    public class DeleteMessagesListener implements DialogInterface.OnClickListener {
        private boolean locked;
        private List<MessageItem> items;

        public DeleteMessagesListener(MessageItem item) {
            items = new ArrayList<>();
            items.add(item);
        }

        public DeleteMessagesListener(List<MessageItem> items) {
            this.items = items;
        }

        public void setLocked(boolean checked) {
            locked = checked;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if (deleteDialog != null) {
                deleteDialog.dismiss();
            }

            deleteDialog = DialogUtils.createProgressDialog(ComposeMessageActivity.this, getString(R.string.deleting));
            if (deleteDialog != null) {
                deleteDialog.show();
            }

            pendingDeleteItems.clear();
            if (locked) {
                pendingDeleteItems.addAll(items);
            } else {
                for (MessageItem item : items) {
                    if (!item.locked) {
                        pendingDeleteItems.add(item);
                    }
                }
            }
            items.clear();
            new DeleteMessagesTask(ComposeMessageActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
