/*
 * Shows outgoing message rates, one row per entry with an operator name and a price. setRates
 * copies the given entries into the adapter's own list and refreshes, and getView reuses rows
 * through a view holder to fill the two text fields.
 */
package com.prinono.callfree.modules.msglist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinono.callfree.dao.data.MsgRateItem;
import com.prinono.callfree.util.CallUtils;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

public class OutgoingRateAdapter extends BaseAdapter{
	private Context context;
	
	private ArrayList<MsgRateItem> rates;
	
	public OutgoingRateAdapter(Context activity) {
		rates = new ArrayList();
		this.context = activity;
	}

	/**
	 * A null argument simply leaves the list empty.
	 */
	public void setRates(ArrayList<MsgRateItem> rates) {
		this.rates.clear();
		if(rates!=null){
			this.rates.addAll(rates);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rates.size();
	}

	@Override
	public Object getItem(int position) {
		return rates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RateViewHolder holder = null;
		View v;
		if (convertView == null) {
			holder = new RateViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.out_msg_rate_item, parent,false);
			holder.operatorView = v.findViewById(R.id.msg_out_operator);
			holder.priceView = v.findViewById(R.id.msg_out_price);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (RateViewHolder) v.getTag();
		}
		// With an empty description both views keep whatever text the reused row held.
		if(position<rates.size()&&rates.get(position)!=null){
			String des = rates.get(position).description;
			if(!TextUtils.isEmpty(des)){
				// The operator is the last dash-separated part, so "A-B-C" shows "C"; "abc-"
				// splits to just ["abc"], so the whole description is shown.
				if(des.contains("-")){
					String[] desArray = des.split("-");
					if(desArray.length>=2){
						holder.operatorView.setText(desArray[desArray.length-1]);
					}else{
						holder.operatorView.setText(des);
					}
				}else{
					holder.operatorView.setText(des);
				}
				// The price goes through CallUtils.formatCentsPrecise and into the unit_msg_rate
				// string.
				holder.priceView.setText(context.getResources().getString(R.string.unit_msg_rate,
						CallUtils.formatCentsPrecise(context,rates.get(position).price,true)));
			}
		}
		return v;
	}
	
	class RateViewHolder{
		TextView operatorView;
		TextView priceView;
	}

}
