/*
 * Shows a list of credit records fetched from the server, each row giving a date, a credit amount
 * and a coin amount. Loading starts in onCreate. The success callback appends the returned items
 * to the shared records list, then posts a message to a handler that notifies the adapter. The
 * list's empty view first shows the loading text. It later shows a no-record or failure text, or
 * is hidden once items arrive.
 */
package com.prinono.callfree.modules.credit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.net.sign.RequestSigner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.modules.entity.CreditRecord;
import com.prinono.callfree.modules.entity.CreditRecordItem;
import com.prinono.callfree.util.CallUtils;
import com.textfun.text.free.call.R;

import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值记录
 */
public class RechargeRecordActivityFragment extends Fragment {

	/**
	 * Obtained as a shared instance in onCreate and released in onDestroy.
	 */
	private RequestSigner recordManager;
	private RecordHandler handler;

	private RecordAdapter adapter;
	private ListView recordList;
	/**
	 * Backing list read by the adapter; only the load callback and the handler change it.
	 */
	private List<CreditRecordItem> records = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recordManager = RequestSigner.getInstance();
		handler = new RecordHandler();

		loadRecords();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_deposit_record, container, false);

		recordList = (ListView) view.findViewById(R.id.record_list);
		adapter = new RecordAdapter();
		recordList.setAdapter(adapter);

		TextView emptyView = (TextView) view.findViewById(R.id.record_null);
		recordList.setEmptyView(emptyView);

		emptyView.setText(getString(R.string.loading));
		emptyView.setVisibility(View.VISIBLE);

		return view;
	}

	@Override
	public void onDestroy() {
		recordManager.release(getContext(), true);
		super.onDestroy();
	}

	private class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.credit_record_item, null, false);
				viewHolder.dateView = (TextView) convertView.findViewById(R.id.record_time);
				viewHolder.creditView = (TextView) convertView.findViewById(R.id.record_credit);
				viewHolder.coinsView = (TextView) convertView.findViewById(R.id.record_coins);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CreditRecordItem item = records.get(position);
			// Coins arrive in hundredths: 250 becomes 2.5, which is printed as "2.50" before being
			// formatted.
			double coins = (Double.valueOf(item.getCoins()) / 100);

			viewHolder.dateView.setText(item.getDate_created());
			viewHolder.creditView.setText(CallUtils.formatCentsPrecise(getContext(), Double.valueOf(item.getCredit()), true));
			viewHolder.coinsView.setText(CallUtils.formatCentsFromString(getContext(), String.format("%.2f", coins), true));
			return convertView;
		}
	}

	private static class ViewHolder {
		TextView dateView;
		TextView creditView;
		TextView coinsView;
	}

	/**
	 * Handles message 100 by refreshing the list, and 101 by clearing the records first and then
	 * refreshing. Both act only while the fragment is attached.
	 */
	private class RecordHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100: // update
					if (isAdded()) {
						adapter.notifyDataSetChanged();
					}
					break;
				case 101: // clear
					if (isAdded()) {
						records.clear();
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	}

	public void loadRecords() {
		ApiRequests.postLoginInfo(new ApiCallback(new ResultCallback() {
			@Override
			public void onSuccess(String result) {
				if (!isAdded()) {
					return;
				}

				// A null result leaves the empty view showing the loading text.
				if (result != null) {
					String json = new String(result);
					Gson gson = new Gson();
					CreditRecord response = gson.fromJson(json, new TypeToken<CreditRecord>() {
					}.getType());

					// Items are shown only when the response's result is "true" and it holds at
					// least one record. Any other parsed reply, including an empty record list,
					// shows the no-record text.
					if (response != null && response.getResult().equals("true") && response.getRecord() != null && response.getRecord().size() > 0) {
						records.addAll(response.getRecord());
						handler.sendEmptyMessage(100);
						recordList.getEmptyView().setVisibility(View.GONE);
					}  else {
						((TextView) recordList.getEmptyView()).setText(getString(R.string.recharge_record_no_record));
					}
				}
			}

			@Override
			public void onFault(String errMsg, Throwable t) {
				if (isAdded()) {
					ApiRequests.showErrorDialog(getActivity(), 2);
					((TextView)(recordList.getEmptyView())).setText(getString(R.string.load_failed));
				}
			}
		}));
	}
}
