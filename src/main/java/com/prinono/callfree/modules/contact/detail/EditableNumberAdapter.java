package com.prinono.callfree.modules.contact.detail;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.textfun.text.free.call.R;

import java.util.ArrayList;

/**
 * Editable list of phone numbers whose edits are written back into the backing list.
 */
public class EditableNumberAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<String> numbers;
	private String currentText;

	/**
	 * A null list becomes a single blank entry, giving one empty field to type into.
	 */
	public EditableNumberAdapter(Activity activity, ArrayList<String> numbers) {
		this.activity = activity;
		if (numbers == null) {
			this.numbers = new ArrayList<>();
			this.numbers.add("");
		} else {
			this.numbers = numbers;
		}
	}

	/**
	 * Returns the live backing list, including whatever the user typed into the fields.
	 */
	public ArrayList<String> getNumbers() {
		return numbers;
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
		currentText = numbers.get(position);

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.activity_contact_detail_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.editText = (EditText) convertView.findViewById(R.id.contact_detail_item_edit_text);
			convertView.setTag(viewHolder);

			// One watcher per row view, added once. It writes to the position the row shows now,
			// so a recycled row does not write into the row it showed before.
			final ViewHolder boundHolder = viewHolder;
			viewHolder.editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Write the edited text back into the list at this row's position
					numbers.set(boundHolder.position, boundHolder.editText.getText().toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.position = position;

		viewHolder.editText.setVisibility(View.VISIBLE);

		// An empty entry gets the hint text instead of a value; a recycled row drops its old text.
		if (!TextUtils.isEmpty(currentText)) {
			viewHolder.editText.setText(currentText);
		} else {
			viewHolder.editText.setText("");
			viewHolder.editText.setHint(activity.getResources().getString(R.string.contact_edit_number_hint));
		}

		// Phone input type, so the keyboard offers digits and dial symbols.
		viewHolder.editText.setInputType(InputType.TYPE_CLASS_PHONE);

		return convertView;
	}

	private static class ViewHolder {
		EditText editText;
		int position;
	}

}
