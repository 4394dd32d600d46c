/*
 * Shows a list of country names from the num_coun_list string array. When a row is tapped, its
 * position goes to the host listener as "country_number" and the listener's goTarget is called
 * with target 1. A tap does nothing until setListener has supplied a listener. Positions 0 and 1
 * also log one analytics event each. The inner adapter binds each array entry to a row and reuses
 * rows through a ViewHolder tag. updateTitle sets the action bar title when the host calls it.
 */
package com.prinono.callfree.modules.number.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.number.NumberFragment;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

public class NumCountryFrag extends NumberFragment {
    /**
     * Null until setListener runs; row taps are ignored while it is null.
     */
    private FragmentListener mListener;
    private void initialRes(View root){
        ListView listView = root.findViewById(R.id.num_coun_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mListener != null){
                    Bundle arg = new Bundle();
                    // The raw list position is passed, so the order of entries in the
                    // num_coun_list array decides what each index means to the next step.
                    arg.putInt("country_number", position);

                    // Only the first two rows log an event; taps on any later row still go to the
                    // listener, with no event.
                    if (position == 0) {
                        AnalyticsTracker.logEvent(getActivity(), "tf_get_number_usa");
                    } else if (position == 1) {
                        AnalyticsTracker.logEvent(getActivity(), "tf_get_number_ca");
                    }

                    mListener.goTarget(1,arg);
                }
            }
        });
        String[] countryName = getResources().getStringArray(R.array.num_coun_list);
        CountryAdapter countryAdapter = new CountryAdapter(countryName);
        listView.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();
        CommonUser.getCurrentUser();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.num_country_layout,container,false);
        initialRes(root);
        return root;
    }

    @Override
    public void setListener(FragmentListener listener) {
        mListener = listener;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void updateTitle() {
        // The cast needs the fragment to be attached to an AppCompatActivity; if that activity has
        // no support action bar, the title is left unchanged.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.number_country_label));
        }
    }

    private class CountryAdapter extends BaseAdapter{
        String[] sArrays;


        public CountryAdapter(String[] strings) {
            this.sArrays = strings;
        }

        @Override
        public int getCount() {
            return sArrays.length;
        }

        @Override
        public Object getItem(int position) {
            return sArrays[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is the string's hashCode, so two rows with equal text get the same id.
            return sArrays[position].hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;
            // With no recycled row, a new row is inflated and its TextView is cached in a
            // ViewHolder tag; recycled rows read the tag back, so findViewById runs once per row
            // view.
            if(view == null){
                view = getActivity().getLayoutInflater().inflate(R.layout.number_country_item,parent,false);
                holder = new ViewHolder();
                holder.countryName = (TextView) view.findViewById(R.id.country_name);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            holder.countryName.setText(sArrays[position]);
            return view;
        }
    }

    private static class ViewHolder{
        TextView countryName;
    }
}
