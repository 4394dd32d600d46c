/*
 * Backs a list of a contact's phone numbers, one row per number, each showing a fixed label, the
 * number formatted for display, and dial and message buttons. Rows are inflated once and then
 * reused through a holder stored as the view tag. Each bind rewires both buttons to the row's
 * position, so a click reads the number at that position when it happens.
 */
package com.prinono.callfree.modules.contact.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AnalyticsTracker;
import com.prinono.callfree.modules.dial.helper.IntentLauncher;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

public class ContactNumberAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<String> numbers;
	private String currentNumber;
	

	/**
	 * A null list becomes a one-entry list holding an empty string, so the list still shows a
	 * single row. A non-null list is stored as given, so later changes to it show up once the
	 * adapter is notified.
	 */
	public ContactNumberAdapter(Activity activity, ArrayList<String> numbers) {
		this.activity = activity;
		if (numbers == null) {
			this.numbers = new ArrayList<>();
			this.numbers.add("");
		} else {
			this.numbers = numbers;
		}
		
	}

	@Override
	public int getCount() {
		return numbers.size();
	}

	@Override
	public Object getItem(int position) {
		return numbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Set on every bind, so it holds the number of the row bound last, not of any particular
		// row.
		currentNumber = numbers.get(position);

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.activity_contact_detail_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.valueView = (TextView) convertView.findViewById(R.id.contact_detail_item_value);
			viewHolder.keyView = (TextView) convertView.findViewById(R.id.contact_detail_item_key);
			viewHolder.dialButton = (ImageView) convertView.findViewById(R.id.contact_detail_item_dial);
			viewHolder.smsButton = (ImageView) convertView.findViewById(R.id.contact_detail_item_send_message);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// All four views are forced visible on each bind, whatever state a reused row view was
		// left in.
		viewHolder.valueView.setVisibility(View.VISIBLE);
		viewHolder.keyView.setVisibility(View.VISIBLE);
		viewHolder.dialButton.setVisibility(View.VISIBLE);
		viewHolder.smsButton.setVisibility(View.VISIBLE);

		viewHolder.keyView.setText(activity.getResources().getString(R.string.contact_edit_number_key));
		viewHolder.valueView.setText(PhoneNumberUtils2.formatForDisplay(currentNumber));

		viewHolder.dialButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity != null) {
					AnalyticsTracker.logEvent(activity, "click_contacts_edit_tocall");
					// Reads the list at click time instead of using the currentNumber field, which
					// by then may hold another row's number.
					final String phoneNumber = numbers.get(position);
					CallUtils.openDialForNumber(activity, phoneNumber);
				}
			}
		});

		viewHolder.smsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsTracker.logEvent(activity, "click_contacts_edit_tosms");
				// When the helper returns a null intent, no compose screen is opened.
				Intent i = MessageUtils.createComposeIntent(activity, numbers.get(position));
				if (i != null) {
					IntentLauncher.launchIntent(activity, i);
				}
			}
		});

		return convertView;
	}

	private static class ViewHolder {
		TextView valueView;
		TextView keyView;
		ImageView dialButton;
		ImageView smsButton;

	}

}
