/*
 * Holds the views of one call-log row and handles its clicks: dialing from the primary button,
 * plus an expandable action bar for creating a contact, messaging, opening details and deleting.
 * The adapter fills the public fields (callId, callIds, number, contactInfo, displayName) and then
 * calls setActionsVisible. Showing the actions inflates the action stub once and reruns
 * setupActions, so tags and descriptions match the current row. A delete gathers the row's ids and
 * number into two builders; a popup then offers deleting those rows or every call with that number
 * through CallLogActions, and deleteCallback announces completion with a broadcast.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AnalyticsTracker;
import app.contacts.common.calls.ContactPhotoLoader;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.modules.contact.ContactEditActivity;
import com.prinono.callfree.modules.dial.helper.IntentLauncher;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

/**
 * ViewHolder for the call log list view.
 */
public final class CallLogViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
    private final Context context;
    private final CallLogListItemHelper descriptionHelper;
    /**
     * callId is the row's own call. callIds, when not null, lists every call merged into the row
     * and takes precedence over callId in getCallUris.
     */
    public long callId;
    public long[] callIds;
    public String number;
    public ContactInfo contactInfo;
    /**
     * Set to 1 whenever the primary action is bound.
     */
    public int actionMode;
    public int viewType;
    public PhoneAccountHandle phoneAccount;
    /**
     * Pixel size read from contact_photo_size, used only when a photo is loaded by URI.
     */
    private final int photoSize;
    public final QuickContactBadge quickContactBadge;
    public final View rootView;
    public CharSequence displayName;
    public final CallLogPhotoViews photoViews;
    public final TextView dayGroupLabel;
    public final View primaryActionView;
    public final ImageView primaryActionButton;
    public View actionsView;
    public View callAction;
    public View createContactAction;
    public View addToContactAction;
    public View sendMessageAction;
    public View detailsAction;
    public View deleteAction;
    private View.OnClickListener clickListener;
    public final CardView cardView;
    /**
     * Both builders are rebuilt on every delete click. deleteIds holds comma-separated row ids for
     * deleteByIds, and deleteNumbers holds the row's single number for deleteByNumber. The popup
     * handlers read them, so they always hold whatever the last delete click gathered.
     */
    private StringBuilder deleteIds;
    private StringBuilder deleteNumbers;

    private CallLogViewHolder(Context context,
                              OnClickListener actionListener,
                              PhoneAccountLabeler phoneAccountLabeler,
                              CallLogListItemHelper descriptionHelper,
                              View rootView,
                              QuickContactBadge quickContactBadge,
                              View primaryActionView,
                              CallLogPhotoViews photoViews,
                              CardView cardView,
                              TextView dayGroupLabel,
                              ImageView primaryActionButton) {
        super(rootView);
        this.context = context;
        this.clickListener = actionListener;
        this.descriptionHelper = descriptionHelper;
        this.rootView = rootView;
        this.quickContactBadge = quickContactBadge;
        this.primaryActionView = primaryActionView;
        this.photoViews = photoViews;
        this.cardView = cardView;
        this.dayGroupLabel = dayGroupLabel;
        this.primaryActionButton = primaryActionButton;
        // Flattens the card by removing its elevation and giving it a transparent background.
        CardView view = rootView.findViewById(R.id.call_log_row);
        view.setCardElevation(0);
        view = rootView.findViewById(R.id.call_log_row);
        view.setCardBackgroundColor(context.getResources().getColor(R.color.transparent));
        TextView nameView = (TextView) rootView.findViewById(R.id.name);
        TextView callTypeTextView = (TextView) rootView.findViewById(R.id.call_location_and_date);
        this.primaryActionButton.setImageResource(R.drawable.ic_dial_gray);
        this.primaryActionButton.setColorFilter(context.getResources().getColor(R.color.call_log_list_item_primary_action_icon_tint));
        context.getResources();
        this.photoSize = context.getResources().getDimensionPixelSize(R.dimen.contact_photo_size);
        // setElegantTextHeight exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.photoViews.nameView.setElegantTextHeight(false);
            this.photoViews.dateView.setElegantTextHeight(false);
        }
        // Taps on the dial button are handled by onClick here, while taps on the rest of the row
        // go to the listener supplied by the adapter.
        this.primaryActionButton.setOnClickListener(this);
        this.primaryActionView.setOnClickListener(this.clickListener);
    }

    /**
     * Runs after inflateActions has filled the action view fields. Each call tags the details
     * action with a provider built from the current callId and callIds, and re-finds deleteAction
     * to install a fresh click listener.
     */
    private void setupActions() {
        callAction.setVisibility(View.GONE);
        detailsAction.setVisibility(View.VISIBLE);
        detailsAction.setTag(CallIntentProvider.forCallLogs(callId,
                callIds));
        deleteAction = actionsView.findViewById(R.id.delete_action);
        deleteAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Cursor nameCursor;
                deleteIds = new StringBuilder();
                deleteNumbers = new StringBuilder();
                // Runs its queries synchronously inside the click handler, one per call URI. Only
                // the first number read is kept, while every URI adds its id; for call URIs ending
                // in 12 and 15, the ids become "12,15".
                for (Uri uri : getCallUris()) {
                    nameCursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (nameCursor != null) {
                        while (nameCursor.moveToNext()) {
                            // The calls of a row share one number: it is taken once.
                            if (deleteNumbers.length() != 0) {
                                break;
                            }
                            String number = nameCursor.getString(nameCursor.getColumnIndexOrThrow(Calls.NUMBER));
                            deleteNumbers.append(number);
                        }
                        nameCursor.close();
                    }
                    if (deleteIds.length() != 0) {
                        deleteIds.append(",");
                    }
                    deleteIds.append(ContentUris.parseId(uri));
                }
                final PopupWindow window = createDeletePopup(context);
                if (window != null) {
                    // Places the popup relative to the delete button at x = screen width - 170dp
                    // and y = -122dp. On a 1080-pixel-wide screen at density 2 that is x = 740 and
                    // y = -244 pixels, which lifts the popup above the button.
                    window.showAsDropDown(deleteAction,
                            getScreenWidth(context) - (dpToPx(context, 170f) * 1),
                            dpToPx(context, 122f) * -1);
                } else {
                    // Without a popup, the rows are deleted by id straight away.
                    CallLogActions.deleteByIds(CallLogViewHolder.this.context, CallLogViewHolder.this.deleteIds.toString(), deleteCallback);
                }

            }
        });
        // Create-contact appears only for an encoded (not yet saved) contact URI; add-to-contact is
        // hidden in both cases.
        if (contactInfo != null && com.android.contacts.common.util.UriUtils.isEncodedContactUri(contactInfo.lookupUri)) {
            this.createContactAction.setVisibility(View.VISIBLE);
            this.addToContactAction.setVisibility(View.GONE);
        } else {
            this.createContactAction.setVisibility(View.GONE);
            this.addToContactAction.setVisibility(View.GONE);
        }
        this.sendMessageAction.setTag(CallIntentProvider.forSms(number));
        descriptionHelper.setActionContentDescriptions(this);
    }

    /**
     * Looks up every child view the constructor needs, so the layout must contain all of these
     * ids.
     */
    public static CallLogViewHolder newViewHolder(View view,
                                                  Context context,
                                                  OnClickListener actionListener, PhoneAccountLabeler phoneAccountSmsLabeler, CallLogListItemHelper callLogActionsHelper) {
        return new CallLogViewHolder(context,
                actionListener,
                phoneAccountSmsLabeler,
                callLogActionsHelper,
                view,
                (QuickContactBadge) view.findViewById(R.id.quick_contact_photo),
                view.findViewById(R.id.primary_action_view),
                CallLogPhotoViews.fromView(view),
                (CardView) view.findViewById(R.id.call_log_row),
                (TextView) view.findViewById(R.id.call_log_day_group_label),
                (ImageView) view.findViewById(R.id.primary_action_button));
    }

    /**
     * Offers three choices: delete only this row's calls by id, delete every call with the same
     * number, or cancel. The window is focusable and outside-touchable with a transparent
     * background, so a tap outside closes it. Each choice dismisses the window after starting its
     * delete.
     */
    private PopupWindow createDeletePopup(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.calllog_delete_popupwindow_menu, null);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Drawable drawable = new ColorDrawable(context.getResources().getColor(android.R.color.transparent));
        window.setBackgroundDrawable(drawable);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        TextView deleteOneCallLog = layout.findViewById(R.id.delete_one_calllog);
        deleteOneCallLog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CallLogActions.deleteByIds(CallLogViewHolder.this.context, CallLogViewHolder.this.deleteIds.toString(), deleteCallback);
                window.dismiss();
            }
        });

        TextView deleteAllCallLogSame = layout.findViewById(R.id.delete_all_same_calllog);
        deleteAllCallLogSame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CallLogActions.deleteByNumber(CallLogViewHolder.this.context, CallLogViewHolder.this.deleteNumbers.toString(),deleteCallback);
                window.dismiss();
            }
        });
        TextView cancel = layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
            }
        });
        return window;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; 170dp at density 2.625 is
     * 446.25 + 0.5, which gives 446.
     */
    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * When callIds is null, the row stands for callId alone; otherwise there is one URI per entry
     * of callIds, and callId is not added. For callIds {7, 9} the result is CALL_LOG_URI/7 and
     * CALL_LOG_URI/9.
     */
    private Uri[] getCallUris() {
        Uri uri = ContentUris.withAppendedId(CallLogManager.CALL_LOG_URI, callId);
        if (callIds == null) {
            return new Uri[]{uri};
        }
        int numIds = callIds == null ? 0 : callIds.length;
        Uri[] result = new Uri[numIds];
        for (int i = 0; i < numIds; i++) {
            result[i] = ContentUris.withAppendedId(CallLogManager.CALL_LOG_URI, callIds[i]);
        }
        return result;
    }

    private int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Runs after either delete finishes and announces the deletion with a broadcast on the action
     * pref_key_delete_calllog_broadcast, reaching any receiver registered for it.
     */
    private CallLogActions.CallLogActionCallback deleteCallback = new CallLogActions.CallLogActionCallback() {
        @Override
        public void onDeleted() {
            Intent localCallIntent = new Intent("pref_key_delete_calllog_broadcast");
            context.sendBroadcast(localCallIntent);
        }

        @Override
        public void onDetailsLoaded(CallLogEntry[] details) {

        }
    };

    /**
     * The dial button shows only for numbers that isValidNumber accepts; otherwise its tag is
     * cleared and it is hidden. The tag, icon and visibility are reset on every call because
     * RecyclerView reuses the holder for other rows.
     */
    private void bindPrimaryAction(boolean bind) {
        this.actionMode = 1;
        if (PhoneNumberUtils2.isValidNumber(this.number, 1)) {
            this.primaryActionButton.setTag(CallIntentProvider.forNumber(this.number));
            this.primaryActionButton.setContentDescription(TextUtils.expandTemplate(this.context.getString(R.string.description_call_action), this.displayName));
            this.primaryActionButton.setImageResource(R.drawable.ic_dial_gray);
            this.primaryActionButton.setColorFilter(this.context.getResources().getColor(R.color.call_log_list_item_primary_action_icon_tint));
            this.primaryActionButton.setVisibility(View.VISIBLE);
            return;
        }
        this.primaryActionButton.setTag(null);
        this.primaryActionButton.setVisibility(View.GONE);
    }

    /**
     * ViewStub.inflate replaces the stub in the hierarchy, so the stub is found only on the first
     * call. Later calls keep the existing action views and only rerun setupActions.
     */
    public void inflateActions() {
        ViewStub stub = this.rootView.findViewById(R.id.call_log_entry_actions_stub);
        if (stub != null) {
            actionsView = stub.inflate();
            ((ImageView) actionsView.findViewById(R.id.call_action_img)).setImageResource(R.drawable.ic_dial_gray);
            ((ImageView) actionsView.findViewById(R.id.create_new_contact_action_img)).setImageResource(R.drawable.ic_contact_gray);
            ((ImageView) actionsView.findViewById(R.id.send_message_action_img)).setImageResource(R.drawable.ic_con_message);
            ((ImageView) actionsView.findViewById(R.id.details_action_img)).setImageResource(R.drawable.ic_con_detail);
            ((ImageView) actionsView.findViewById(R.id.delete_action_img)).setImageResource(R.drawable.ic_trash_gray);
            callAction = actionsView.findViewById(R.id.call_action);
            createContactAction = actionsView.findViewById(R.id.create_new_contact_action);
            addToContactAction = actionsView.findViewById(R.id.add_to_existing_contact_action);
            sendMessageAction = actionsView.findViewById(R.id.send_message_action);
            detailsAction = actionsView.findViewById(R.id.details_action);
            callAction.setOnClickListener(this);
            createContactAction.setOnClickListener(this);
            addToContactAction.setOnClickListener(this);
            sendMessageAction.setOnClickListener(this);
            detailsAction.setOnClickListener(this);
        }
        setupActions();
    }

    /**
     * Voicemail rows request type 2 and all others type 1. A nonzero photoId is loaded by id, and
     * otherwise a non-null photoUri is loaded by URI at photoSize. With neither, loadFromId
     * receives id 0 together with the request carrying the number and lookup key.
     */
    public void loadPhoto(long photoId, Uri photoUri, Uri contactUri, String number, boolean isVoicemail) {
        int uriType = isVoicemail?2:1;
        String lookupKey = contactUri != null ? ContactInfoLookup.lookupKeyFromUri(contactUri) : null;
        ContactPhotoLoader.ContactPhotoRequest request = new ContactPhotoLoader.ContactPhotoRequest(number, lookupKey, uriType, true);
        if (photoId != 0) {
            ContactPhotoLoader.get(context).loadFromId(quickContactBadge, photoId, false, true, request);
        } else if (photoUri != null) {
            ContactPhotoLoader.get(context).loadFromUri(quickContactBadge, photoUri, photoSize, false, true, request);
        } else {
            ContactPhotoLoader.get(context).loadFromId(quickContactBadge, photoId, false, true, request);
        }
    }
    /**
     * Showing the actions also sets alpha back to 1. Hiding touches actionsView only if it was
     * ever inflated. The primary button is rebound in both cases.
     */
    public void setActionsVisible(boolean visible) {
        if (visible) {
            inflateActions();
            actionsView.setVisibility(View.VISIBLE);
            actionsView.setAlpha(1.0f);
        } else if (actionsView != null) {
            actionsView.setVisibility(View.GONE);
        }
        bindPrimaryAction(visible);
    }

    /**
     * Buttons with fixed behavior are matched by id. Every other view falls through to its tag,
     * which must be a CallIntentProvider or null; the details action therefore opens the intent
     * built in setupActions, and an untagged view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.create_new_contact_action) {
            ArrayList<String> numbers = new ArrayList<>();
            numbers.add(number);
            context.startActivity(ContactEditActivity.createIntent(context, 0, numbers, "", 2));
        } else if (view.getId() == R.id.primary_action_button) {
            AnalyticsTracker.logEvent(context, "click_call_record_dial");
            // The number is normalized before the dialer opens.
            CallUtils.openDialForNumber(context, PhoneNumberUtils2.normalizeNumber(number));
        } else if (view.getId() == R.id.send_message_action) {
            Intent smsIntent = MessageUtils.createComposeIntent(context, number);
            if (smsIntent != null) {
                IntentLauncher.launchIntent(context, smsIntent);
            }
        } else {
            CallIntentProvider provider = (CallIntentProvider)view.getTag();

            if(provider != null) {
                final Intent intent = provider.createIntent(this.context);
                if (intent != null) {
                    IntentLauncher.launchIntent(this.context, intent);
                }
            }
        }
    }
}
