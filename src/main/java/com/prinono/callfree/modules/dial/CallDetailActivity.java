/*
 * Shows the details of one or more call log entries: the caller's name or number, its label, the
 * phone account, a photo badge and a history list, plus a call-back button and a menu to delete
 * the entries. The entries come from the intent, either as a data URI or as an array of call log
 * IDs, and refresh reloads them on every resume. Loaded results arrive in callLogListener. It
 * fills the header from the first entry, decides whether calling back and reporting are offered,
 * and hands all entries to the history adapter. Deleting reports back through the same listener,
 * which closes the screen when it is done.
 */
package com.prinono.callfree.modules.dial;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.contacts.common.calls.ContactPhotoLoader;
import app.util.AnalyticsTracker;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.dial.adapter.CallDetailsAdapter;
import com.prinono.callfree.modules.dial.adapter.CallLogActions;
import com.prinono.callfree.modules.dial.adapter.CallLogEntry;
import com.prinono.callfree.modules.dial.adapter.CallTypeLabels;
import com.prinono.callfree.modules.dial.adapter.ContactInfoLookup;
import com.prinono.callfree.modules.dial.adapter.PhoneAccountUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import lib.base.calls.setup.CallsSetup;

public class CallDetailActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener {
	/**
	 * Cached in onCreate and used by the listener's getLabel to build phone type labels.
	 */
	Resources resources;
	LayoutInflater inflater;

	private Context context;
	private QuickContactBadge contactBadge;
	private TextView callerNameView;
	private TextView callerNumberView;
	private TextView accountLabelView;
	private ImageView callBackButton;

	private CallTypeLabels callTypeLabels;
	private ContactInfoLookup callLogHelper;
	private ContactPhotoLoader photoLoader;

	/**
	 * False until details load; onPrepareOptionsMenu reads it to show or hide the report item.
	 */
	private boolean canReport;

	/**
	 * Set from the first loaded entry, and null when that entry has no number. The call-back
	 * button dials whatever value it holds at click time.
	 */
	protected String callerNumber;
	private boolean callable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.call_detail);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		toolbar.setTitle(getResources().getString(R.string.app_name));
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_nav_back));
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resources = getResources();

		callTypeLabels = new CallTypeLabels(getResources());
		contactBadge = (QuickContactBadge) findViewById(R.id.quick_contact_photo);
		callerNameView = (TextView) findViewById(R.id.caller_name);
		callerNumberView = (TextView) findViewById(R.id.caller_number);
		accountLabelView = (TextView) findViewById(R.id.phone_account_label);

		// CallsSetup.init runs here, before getCurrentCountryIso is called on it further down.
		CallsSetup.init(this);
		photoLoader = ContactPhotoLoader.get(this);

		callBackButton = (ImageView) findViewById(R.id.call_back_button);
		callBackButton.setImageResource(R.drawable.ic_dial_gray);
		callBackButton.setColorFilter(context.getResources().getColor(R.color.call_log_list_item_primary_action_icon_tint));
		toolbar.getNavigationIcon().clearColorFilter();
		callBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.logEvent(CallDetailActivity.this, "tf_make_call_from_log_detail");
				CallUtils.openDialForNumber(CallDetailActivity.this, callerNumber);
			}
		});

		callLogHelper = new ContactInfoLookup(this, CallsSetup.getCurrentCountryIso(this));

		if (getIntent().getBooleanExtra("EXTRA_FROM_NOTIFICATION", false)) {
			// Opened from a notification: close any system dialogs
			sendCloseDialogs();
		}
	}

	private void sendCloseDialogs() {
		Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(closeDialogsIntent);
	}

	/**
	 * A data URI in the intent wins and gives a one-element array. Otherwise each ID in the long
	 * array extra is appended to the call log URI. With no extra, the result is an empty array.
	 */
	private Uri[] getCallUris() {
		Uri data = getIntent().getData();
		if (data != null) {
			return new Uri[]{data};
		}
		long[] ids = getIntent().getLongArrayExtra("EXTRA_CALL_LOG_IDS");
		final int numIds = ids == null ? 0 : ids.length;
		Uri[] uris = new Uri[numIds];
		for (int index = 0; index < numIds; ++index) {
			uris[index] = ContentUris.withAppendedId(CallLogManager.CALL_LOG_URI, ids[index]);
		}
		return uris;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.call_details_options, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Joins the IDs of all shown entries with commas and asks for them to be deleted; for
		// example, IDs 5 and 9 give "5,9". The listener's onDeleted then closes the screen.
		if (item.getItemId() == R.id.menu_remove_from_call_log) {
			final StringBuilder callIds = new StringBuilder();
			for (Uri callUri : getCallUris()) {
				if (callIds.length() != 0) {
					callIds.append(",");
				}
				callIds.append(ContentUris.parseId(callUri));
			}

			CallLogActions.deleteByIds(this, callIds.toString(), callLogListener);

		}
		// Returns true for every item, so items other than delete are consumed here without any
		// action.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_remove_from_call_log).getIcon().clearColorFilter();
		menu.findItem(R.id.menu_remove_from_call_log).getIcon().clearColorFilter();
		menu.findItem(R.id.menu_remove_from_call_log).setOnMenuItemClickListener(this);
		// The edit-number item is always hidden. The report item follows canReport, which the
		// details callback sets before calling invalidateOptionsMenu so that this method runs
		// again.
		menu.findItem(R.id.menu_edit_number_before_call).setVisible(false).setOnMenuItemClickListener(this);
		menu.findItem(R.id.menu_report).setVisible(canReport).setOnMenuItemClickListener(this);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the entries each time the screen comes back to the foreground, not only once
		// after onCreate.
		refresh();
	}

	public void refresh() {
		CallLogActions.loadCallDetails(this, getCallUris(), callLogListener);
	}

	/**
	 * This field initializer runs before onCreate, but its callbacks use views and helpers that
	 * onCreate sets up.
	 */
	private CallLogActions.CallLogActionCallback callLogListener = new CallLogActions.CallLogActionCallback() {

		@Override
		public void onDetailsLoaded(CallLogEntry[] result) {
			// With no usable first entry, the screen shows an error toast and closes instead of
			// rendering.
			if (result == null || result.length == 0 || result[0] == null) {
				ToastHelper.makeText(context, R.string.toast_call_detail_error,
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			final CallLogEntry callLogEntry = result[0];

			callerNumber = TextUtils.isEmpty(callLogEntry.number) ? null : callLogEntry.number.toString();
			final int numberType = callLogEntry.numberType;
			final Uri dataUri = callLogEntry.lookupUri;
			final Uri photoUri = callLogEntry.photoUri;
			final PhoneAccountHandle phoneAccountHandle = callLogEntry.phoneAccount;

			final boolean canPlaceCallsTo = PhoneNumberUtils2.isCallable(callerNumber, numberType);
			final boolean isSpecialNumber = PhoneNumberUtils2.isSpecialNumber(callerNumber);
			final CharSequence callTypeOrLabel = getLabel(callLogEntry);
			final CharSequence displayNumber = callLogEntry.formattedNumber.toString();

			// 顶部的姓名（联系人）和电话号码
			if (!TextUtils.isEmpty(callLogEntry.name)) {
				// A named caller shows the name on top, with label and number below. An unnamed
				// caller shows the number on top and only the label below, or hides that second
				// line when there is no label.
				callerNameView.setText(callLogEntry.name);
				callerNumberView.setText(callTypeOrLabel + " " + displayNumber);
			} else {
				callerNameView.setText(displayNumber);
				if (!TextUtils.isEmpty(callTypeOrLabel)) {
					callerNumberView.setText(callTypeOrLabel);
					callerNumberView.setVisibility(View.VISIBLE);
				} else {
					callerNumberView.setVisibility(View.GONE);
				}
			}

			// The call-back button appears only when the number is callable for its number type.
			callBackButton.setVisibility(canPlaceCallsTo ? View.VISIBLE : View.GONE);

			final String accountLabel = PhoneAccountUtils.getAccountLabel(context, phoneAccountHandle);

			if (!TextUtils.isEmpty(accountLabel) ) {
				accountLabelView.setText(accountLabel);
				accountLabelView.setVisibility(View.VISIBLE);
			} else {
				accountLabelView.setVisibility(View.GONE);
			}

			callable = canPlaceCallsTo && !isSpecialNumber;

			// Setting canReport alone does not update the menu; invalidateOptionsMenu below makes
			// onPrepareOptionsMenu read it.
			canReport = callLogHelper.isReportable(callLogEntry.normalizedNumber, callLogEntry.countryIso);

			invalidateOptionsMenu();

			//历史通话记录
			final ListView historyList = (ListView) findViewById(R.id.history);
			// The history list gets the whole result array, while the header uses only the first
			// entry.
			historyList.setAdapter(new CallDetailsAdapter(context, inflater, callTypeLabels, result));

			String lookupKey = null;
			if (dataUri != null) {
				lookupKey = ContactInfoLookup.lookupKeyFromUri(dataUri);
			}
			// 2 for voicemail numbers, 1 otherwise
			final int presentation = callLogHelper.isVoicemailNumber(callLogEntry.normalizedNumber) ? 2 : 1;
			// Falls back to the formatted number when there is no contact name, for use in the
			// photo request.
			final String name = TextUtils.isEmpty(callLogEntry.name) ? callLogEntry.formattedNumber : callLogEntry.name.toString();

			// The lookup key is passed in the number slot of queryDetails. It stays null when the
			// entry has no lookup URI.
			queryDetails(dataUri, photoUri, name, lookupKey, presentation);

			findViewById(R.id.call_detail).setVisibility(View.VISIBLE);
		}

		@Override
		public void onDeleted() {
			finish();
		}

		// Unnamed callers use the entry's stored label; named contacts get the phone type label
		// built from type and label.
		private CharSequence getLabel(CallLogEntry callLogEntry) {
			if (TextUtils.isEmpty(callLogEntry.name)) {
				return callLogEntry.label;
			}
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, callLogEntry.type, callLogEntry.label);
		}
	};

	/**
	 * Builds a photo request from the name, lookup key and presentation value, then loads the
	 * badge image from photoUri through the shared photo loader.
	 */
	private void queryDetails(Uri callUri, Uri photoUri, String name, String number, int presentation) {
		ContactPhotoLoader.ContactPhotoRequest request = new ContactPhotoLoader.ContactPhotoRequest(name, number, presentation, true);
		photoLoader.loadFromUri(contactBadge, photoUri, -1, false, true, request);
	}
}
