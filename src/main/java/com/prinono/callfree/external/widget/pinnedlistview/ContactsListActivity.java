/*
 * Shows the device's phone contacts in a pinned-header list, with search and single or multiple
 * selection. In onCreate a worker thread loads contacts through the contacts provider and keeps
 * one entry per distinct number. sortContacts sorts them and posts a message to the main-thread
 * handler, and the handler pushes the list into ContactAdapter. ContactAdapter binds rows and
 * builds the alphabet sections, and it loads photos through a small task pool backed by
 * ImageCache. The search field reuses the same handler to delay filtering of allContacts. A single
 * tap returns a result with the number, and multi-select tracks checked positions.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.dao.providers.CursorUtils;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.util.BitmapUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactsListActivity extends BaseActivity {

	private LayoutInflater inflater;
	private ContactAdapter adapter;
	private ProgressBar loadingBar;
	private PinnedListView listView;
	/**
	 * Message code that sortContacts sends and handleMessage matches to signal that loading has
	 * finished.
	 */
	private static int loadCompleteWhat;
	private Toolbar toolbar;
	protected ActionBar actionBar;
	private EditText searchEditText;
	/**
	 * Full sorted list kept so that search can filter from it and restore it when the query is
	 * cleared.
	 */
	private ArrayList<ExcludedContact> allContacts;
	private Context context;
	private LinearLayout pickerButtonLayout;
	private boolean multiSelect;

	private boolean fromDialpad;
	/** Tags the delayed search runnables so a new edit removes only those. */
	private final Object searchToken = new Object();
	/**
	 * Filled by sortContacts on the loader thread and read by the handler; the adapter copies it,
	 * so later changes to this list do not show until updateContacts is called again.
	 */
	private ArrayList<ExcludedContact> contacts = new ArrayList<ExcludedContact>();
	/**
	 * Built during activity construction, so it uses the main looper, and the adapter is updated
	 * on the UI thread. Returning false lets the default Handler processing run as well.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			if (msg.what == loadCompleteWhat) {
				loadingBar.setVisibility(View.GONE);
				adapter.updateContacts(contacts);
			}
			return false;
		}
	});

	/**
	 * Sorts by the uppercased first character and breaks ties with a case-sensitive full-name
	 * compare, so "Adam" sorts before "anna" ('A' is less than 'a'), and "Bob" after "alice" ('B'
	 * minus 'A' is 1).
	 */
	private void sortContacts(ArrayList<ExcludedContact> contacts2) {

		Collections.sort(contacts2, new Comparator<ExcludedContact>() {

			@Override
			public int compare(ExcludedContact left, ExcludedContact right) {
				int result = 0;
				// An empty or null name counts as a space, which sorts before letters and digits.
				char leftChar = TextUtils.isEmpty(left.name) ? ' ' : left.name.charAt(0);
				char rightChar = TextUtils.isEmpty(right.name) ? ' ' : right.name.charAt(0);
				result = Character.toUpperCase(leftChar) - Character.toUpperCase(rightChar);
				if (result == 0) {
					// When either name is null there is no tiebreak, and the first-character
					// difference of 0 is returned.
					if (left.name != null && right.name != null) {
						return left.name.compareTo(right.name);
					}
				}
				return result;
			}

		});
		// Publishes the sorted result to the shared list and to a fresh allContacts, then signals
		// the main thread; the adapter is not touched from this thread.
		contacts.clear();
		contacts.addAll(contacts2);
		allContacts = new ArrayList<ExcludedContact>();
		allContacts.clear();
		allContacts.addAll(contacts2);
		Message msg = Message.obtain();
		msg.what = loadCompleteWhat;
		handler.sendMessage(msg);
	}

	/**
	 * Adapter over its own copy of the contacts. Positions index both that list and checkedStates,
	 * and the section indexer is rebuilt from the names each time the list is replaced.
	 */
	private class ContactAdapter extends SearchablePinnedHeaderAdapter<ExcludedContact> {

		private ArrayList<ExcludedContact> selectedContacts;
		private ArrayList<ExcludedContact> contacts = new ArrayList<ExcludedContact>();;
		/**
		 * One pool shared by all rows for photo tasks; onDestroy cancels every task in it through
		 * cancelImageLoading.
		 */
		private final AsyncTaskThreadPool imageLoader = new AsyncTaskThreadPool(1, 2, 10);
		/**
		 * Pixel size used both to load the photo and to crop it into a square thumbnail.
		 */
		private final int photoSize;
		/**
		 * Checked flag per list position; its length is fixed when the adapter is constructed, so
		 * any position passed to toggleChecked must be below it.
		 */
		private boolean[] checkedStates;
		private boolean multiSelect;

		public ContactAdapter(ArrayList<ExcludedContact> contacts,
				boolean multiSelect) {
			this.contacts.clear();
			if (contacts != null) {
				this.contacts.addAll(contacts);
			}
			this.photoSize = getResources().getDimensionPixelSize(R.dimen.list_item__contact_imageview_size);
			checkedStates = new boolean[contacts.size()];
			this.multiSelect = multiSelect;
		}

		/**
		 * Names in list order, so that index i of the indexer matches row i; a null list gives an
		 * empty array.
		 */
		private String[] extractNames(List<ExcludedContact> list) {
			ArrayList<String> result = new ArrayList<String>();
			if (list != null) {
				for (ExcludedContact contact : list) {
					result.add(contact.name);
				}
			}
			return result.toArray(new String[result.size()]);
		}

		/**
		 * A null section at this position is logged and shown as an empty title instead of failing
		 * the row.
		 */
		@Override
		public CharSequence getSectionName(int position) {
			CharSequence value = "";
			try {
				value = ContactsListActivity.this.getSectionName(getSections(), position);
			} catch (NullAdapterException e) {
				e.printStackTrace();
			}
			return value;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated once and its child views are cached in a
			// ViewHolder tag, so later binds only look up the holder.
			ViewHolder holder = null;
			View itemView;
			if (convertView == null) {
				holder = new ViewHolder();
				itemView = inflater.inflate(R.layout.listview_item, parent, false);
				holder.photo = (CircularContactView) itemView.findViewById(R.id.listview_item__friendPhotoImageView);
				holder.photo.getTextView().setTextColor(Color.WHITE);
				holder.nameView = (TextView) itemView.findViewById(R.id.listview_item_contact_name);
				holder.phoneView = (TextView) itemView.findViewById(R.id.listview_item_contact_phone);
				holder.headerView = (TextView) itemView.findViewById(R.id.header_text);
				holder.indicator = (ImageView) itemView.findViewById(R.id.pick_contact_indicator);
				itemView.setTag(holder);
			} else {
				itemView = convertView;
				holder = (ViewHolder) itemView.getTag();
			}

			final ExcludedContact contact = (ExcludedContact) getItem(position);
			if (contact == null) {
				return itemView;
			}
			String name = contact.name;
			String address = contact.number;

			holder.nameView.setText(name);
			holder.phoneView.setText(address);
			holder.headerView.setTextColor(getResources().getColor(R.color.header_text_color));

			// The selection indicator is shown only in multi-select mode, where it switches
			// between the selected and unselected circle for this position.
			if (multiSelect) {
				holder.indicator.setVisibility(View.VISIBLE);
				if (checkedStates[position]) {
					holder.indicator.setImageResource(R.drawable.ic_selected_circle_small);
				} else {
					holder.indicator.setImageResource(R.drawable.ic_selected_circle_white_small);
				}
			} else {
				holder.indicator.setVisibility(View.GONE);
			}

			// Photo
			boolean photoExists = !(TextUtils.isEmpty(contact.photoUri));
			// A recycled holder may still have a photo task from its previous row; cancelling it
			// stops a late result from overwriting this row's photo.
			AsyncTaskEx<Void, Void, Bitmap> task = holder.imageTask;
			if (task != null && !task.isCancelled()) {
				holder.imageTask.cancel(true);
			}
			// The cache is keyed by photo URI; a hit skips background work.
			Bitmap photo = photoExists ? ImageCache.INSTANCE.get(contact.photoUri) : null;
			if (photo != null) {
				holder.photo.setImageBitmap(photo);
			} else if (photoExists) {
				final ViewHolder m = holder;
				m.imageTask = new AsyncTaskEx<Void, Void, Bitmap>() {
					@Override
					public Bitmap doInBackground(Void... params) {
						if (isCancelled()) {
							return null;
						}
						// If the photo loads, it is cropped to a photoSize square; otherwise the
						// default head bitmap is returned instead.
						Bitmap contactPhoto = ContactPhotoLoader.loadPhoto(context, contact.photoUri, photoSize);
						if (contactPhoto != null) {
							return ThumbnailUtils.extractThumbnail(contactPhoto, photoSize, photoSize);
						}
						return BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.ic_default_head_big));
					}

					@Override
					public void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						// A null result is neither cached nor shown.
						if (result == null) {
							return;
						}
						// The cache is filled before the image is set, so later binds of any row
						// with the same URI hit the cache.
						ImageCache.INSTANCE.put(contact.photoUri, result);
						m.photo.setImageBitmap(result);
					}
				};
				(imageLoader).execute(m.imageTask);
			} else {
				// Contacts without a photo URI get a drawable generated from their name once; its
				// PNG bytes are stored on the contact, so later binds skip generation and
				// getPhotoDrawable builds the image from those bytes.
				Drawable drawable = getResources().getDrawable(R.drawable.ic_default_head_big);
				if (contact.getPhotoBytes() == null) {
					drawable = CallUtils.loadHeadDrawable(contact.name, getResources());
					contact.setPhotoBytes(BitmapUtils.toPngBytes(BitmapUtils.drawableToBitmap(drawable)));
					if (drawable == null) {
						drawable = getResources().getDrawable(R.drawable.ic_default_head_big);
					}
				}
				drawable = contact.getPhotoDrawable(ContactsListActivity.this, drawable);
				holder.photo.setImageBitmap(BitmapUtils.drawableToBitmap(drawable));
			}

			// Header
			bindSectionHeader(holder.headerView, null, position);
			return itemView;
		}

		/**
		 * Returns the live list, not a copy, for the base adapter's search and section logic.
		 */
		@Override
		public ArrayList<ExcludedContact> getItems() {
			return contacts;
		}

		@Override
		public boolean matches(ExcludedContact contact, CharSequence constraint) {
			// Empty constraint matches every contact; otherwise a case-insensitive substring test
			// on the name in the default locale, so "ann" matches "Joanna", and a contact with an
			// empty name never matches.
			if (TextUtils.isEmpty(constraint)) {
				return true;
			}
			String name = contact.name;
			if (!TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
				return true;
			}
			return false;
		}

		/**
		 * Shallow clone: the list is new, but the contact objects are shared with the adapter.
		 */
		public ArrayList<ExcludedContact> getContactsCopy() {
			return (ArrayList<ExcludedContact>) this.contacts.clone();
		}

		/**
		 * Rebuilds the selection from checkedStates in position order; it relies on updateContacts
		 * having created selectedContacts.
		 */
		public ArrayList<ExcludedContact> getSelectedContacts() {
			selectedContacts.clear();
			for (int i = 0; i < checkedStates.length; i++) {
				if (checkedStates[i]) {
					selectedContacts.add(contacts.get(i));
				} else {
					selectedContacts.remove(contacts.get(i));
				}
			}
			return selectedContacts;
		}

		/**
		 * Replaces the data with a copy of the given list (null leaves it empty), resets the
		 * selection list, rebuilds the sections from the new names, and redraws.
		 */
		public void updateContacts(ArrayList<ExcludedContact> contacts) {
			this.contacts.clear();
			if (contacts != null) {
				this.contacts.addAll(contacts);
			}
			selectedContacts = new ArrayList<ExcludedContact>();
			setSectionIndexer(new StringArrayAlphabetIndexer(extractNames(this.contacts),
					true));
			notifyDataSetChanged();
		}

		public void toggleChecked(int index) {
			checkedStates[index] = !checkedStates[index];
			notifyDataSetChanged();
		}

	}

	/**
	 * Keeps the row's last photo task so that a recycled row can cancel it.
	 */
	private static class ViewHolder {
		public CircularContactView photo;
		TextView nameView;
		TextView phoneView;
		TextView headerView;
		ImageView indicator;
		public AsyncTaskEx<Void, Void, Bitmap> imageTask;
	}

	/**
	 * Returns an empty list without the read-contacts permission. Otherwise it runs one phone
	 * query per contact row and makes one ExcludedContact per phone number, skipping rows with an
	 * empty name or number.
	 */
	public static ArrayList<ExcludedContact> loadContacts(Context context, String selection) {

		ArrayList<ExcludedContact> contacts = new ArrayList<ExcludedContact>();
		ContentResolver cr = context.getContentResolver();
		Cursor pCur = null;
		Cursor cur = null;
		List<String> names = new ArrayList<String>();
		List<String> phones = new ArrayList<String>();

		if (PermissionUtils.hasReadContactsPermission(context)) {
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		}

		if (cur != null && cur.moveToFirst()) {
			do {
				String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				String photoUri = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
				// Restricts the phone query to the numbers of the current contact row by its id.
				String selections = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id;

				pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selections, null, null);
				while (pCur != null && pCur.moveToNext()) {
					String phone = CursorUtils.getString(pCur, ContactsContract.CommonDataKinds.Phone.NUMBER);
					if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(name)) {
						continue;
					}
					ExcludedContact contact = new ExcludedContact();
					contact.name = name;
					// Removes all whitespace, so "12 34 56" is stored as "123456" and matches the
					// same number written without spaces.
					contact.number = phone.replaceAll("\\s*", "");
					contact.photoUri = photoUri;
					// Skip numbers that were already added
					if (phones.size() > 0) {
						int index = phones.indexOf(contact.number);
						if (index != -1 && TextUtils.equals(phones.get(index), contact.number)) {
							continue;
						}
					}
					names.add(name);
					phones.add(contact.number);
					contacts.add(contact);
				}

				// Each contact's phone cursor is closed before moving to the next contact.
				if (pCur != null) {
					pCur.close();
				}
			} while (cur.moveToNext());
			cur.close();
		}

		return contacts;
	}

	/**
	 * Returns the resource id that the theme attribute points to, not a color value; an attribute
	 * id of 0 is returned as 0 without a lookup.
	 */
	public static int resolveThemeColor(Activity activity, int res) {
		if (res == 0) {
			return 0;
		}

		TypedValue result = new TypedValue();
		activity.getTheme().resolveAttribute(res, result, true);
		return result.resourceId;
	}

	/**
	 * Uses the list position directly as the index into the sections array and casts the entry to
	 * AlphabetSection.
	 */
	private CharSequence getSectionName(Object[] sections, int position) throws NullAdapterException {
		if (sections[position] == null) {
			throw new NullAdapterException();
		}
		return ((StringArrayAlphabetIndexer.AlphabetSection) sections[position]).getTitle();
	}

	private void cancelImageLoading() throws NullAdapterException {
		if (adapter == null) {
			throw new NullAdapterException();
		}
		adapter.imageLoader.cancelAllTasks(true);
	}

	/**
	 * Checked exception signalling a missing adapter or section, caught and logged by its callers.
	 */
	class NullAdapterException extends Exception {
		public NullAdapterException() {

		}

		@Override
		public String toString() {
			return super.toString();
		}
	}

	/**
	 * Makes the toolbar the action bar with a custom layout and an up arrow but no title, then
	 * wires the search field.
	 */
	private void setupActionBarAndSearch() {
		toolbar = (Toolbar) findViewById(R.id.setting_app_bar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		searchEditText = (EditText) findViewById(R.id.et_search_contact);

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence text, int start, int before, int count) {
				// Clears the pending search, not the load-complete message. Only the last edit
				// within 500 ms is applied.
				handler.removeCallbacksAndMessages(searchToken);
				// The filter runs on the main thread, 500 ms after the last edit. Empty text
				// restores allContacts; otherwise it keeps contacts whose name contains the text
				// ignoring case, or whose number contains it as typed, so "55" matches a number
				// with 55 anywhere in it. Contacts with an empty name or number are always left
				// out.
				handler.postAtTime(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(text)) {
							adapter.updateContacts(allContacts);
						} else {
							ArrayList<ExcludedContact> filterContacts = new ArrayList<>();
							if (allContacts != null && allContacts.size() > 0) {
								for (ExcludedContact excludedContact : allContacts) {
									if (excludedContact == null || TextUtils.isEmpty(excludedContact.name) ||
											TextUtils.isEmpty(excludedContact.number)) {
										continue;
									}
									String name = excludedContact.name;
									String phoneNum =  excludedContact.number;
									if (name.toUpperCase().contains(text.toString().toUpperCase())
											|| phoneNum.contains(text.toString())) {
										filterContacts.add(excludedContact);
									}
								}
							}
							adapter.updateContacts(filterContacts);
						}
					}
				}, searchToken, SystemClock.uptimeMillis() + 500);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * Only VISIBLE and GONE are applied; any other value leaves the bar unchanged.
	 */
	public void setPickerBarVisibility(int visibility) {
		if (visibility == View.VISIBLE) {
			pickerButtonLayout.setVisibility(View.VISIBLE);
		} else if (visibility == View.GONE) {
			pickerButtonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The content view must be set before setupActionBarAndSearch and the findViewById calls. The
	 * adapter starts with the still-empty shared list and is filled when the loader thread's
	 * message arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		setContentView(R.layout.contacts_layout);
		context = this;

		setupActionBarAndSearch();

		loadingBar = (ProgressBar) findViewById(R.id.loading_img);
		listView = (PinnedListView) findViewById(android.R.id.list);

		adapter = new ContactAdapter(contacts, multiSelect);

		// The theme background resolves to a resource id, which is then turned into a color for
		// the pinned header.
		int backgroundId = resolveThemeColor(this, android.R.attr.colorBackground);
		int backgroundColor = getResources().getColor(backgroundId);
		adapter.setPinnedHeaderBackgroundColor(backgroundColor);
		adapter.setPinnedHeaderTextColor(getResources().getColor(R.color.header_text_color));
		listView.setPinnedHeaderView(inflater.inflate(R.layout.pinned_header_listview_side_header, listView, false));
		listView.setAdapter(adapter);
		// The adapter also gets the scroll events.
		listView.setOnScrollListener(adapter);
		listView.setEnableHeaderTransparencyChanges(false);
		pickerButtonLayout = (LinearLayout) findViewById(R.id.pick_contact_cancel_ok_layout);
		TextView cancelButton = (TextView) findViewById(R.id.cancel);
		TextView okButton = (TextView) findViewById(R.id.ok);
		// Cancel closes the screen without setting a result.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Multi-select toggles the row and shows the picker bar while at least one row is checked.
		// Single select returns RESULT_OK with the launching intent and adds the number extra only
		// when the screen was opened from the dialpad. It then hides the keyboard and closes.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (multiSelect) {
					adapter.toggleChecked(pos);
					ArrayList<ExcludedContact> selectedContacts = adapter.getSelectedContacts();
					if (selectedContacts.size() > 0) {
						setPickerBarVisibility(View.VISIBLE);
					} else {
						setPickerBarVisibility(View.GONE);
					}
				} else {
					if (adapter != null && adapter.getContactsCopy() != null && adapter.getContactsCopy().size() > 0) {
						ExcludedContact contact = adapter.getContactsCopy().get(pos);
						if (contact != null) {
							String number = contact.number;
							Intent resultIntent = ContactsListActivity.this.getIntent();
							if (fromDialpad) {
								resultIntent.putExtra("number", number);
							}
							setResult(Activity.RESULT_OK, resultIntent);
						}
						InputMethodManager inputMethodManager = (InputMethodManager) ContactsListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(ContactsListActivity.this.getWindow().getDecorView().getWindowToken(), 0);
					}
					finish();
				}

			}

		});

		// Contacts load off the main thread because loadContacts runs a separate query for every
		// contact; sortContacts then hands the result to the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<ExcludedContact> contacts = loadContacts(context, "");
				sortContacts(contacts);
			}
		}).start();

		fromDialpad = getIntent().getBooleanExtra("from_dialpad_to_contacts_list", false);
		// When opened from the dialpad the screen always works in single-select mode, because a
		// tap must return one number.
		if (fromDialpad) {
			multiSelect = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending photo tasks so that none of them updates the rows of a destroyed
		// activity.
		if (adapter != null) {
			try {
				cancelImageLoading();
			} catch (NullAdapterException e) {
				e.printStackTrace();
			}
		}
	}

}
