/*
 * Lets the user choose how a number is picked, either at random or by area, and forwards that
 * choice to the host listener. A tap copies this fragment's arguments into a new Bundle, adds
 * "pick_type" (1 for random, 0 for area) and calls goTarget with target 2. Taps before setListener
 * is called are ignored.
 */
package com.prinono.callfree.modules.number.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prinono.callfree.modules.number.NumberFragment;
import com.textfun.text.free.call.R;

public class NumTypeFrag extends NumberFragment {
    private FragmentListener mFragmentListener;
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mFragmentListener != null){
                // The copy carries forward the arguments the host gave this fragment, so the
                // values from the earlier step reach the next one unchanged.
                Bundle arg = new Bundle(getArguments());
                // Only the two buttons registered in onCreateView use this listener, so one of the
                // two cases always sets "pick_type".
                switch(v.getId()){
                    case R.id.number_type_random:
                        arg.putInt("pick_type",1);
                        break;
                    case R.id.number_type_area:
                        arg.putInt("pick_type",0);
                        break;
                }
                mFragmentListener.goTarget(2,arg);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.num_type_layout,container,false);
        root.findViewById(R.id.number_type_random).setOnClickListener(mListener);
        root.findViewById(R.id.number_type_area).setOnClickListener(mListener);
        return root;
    }

    @Override
    public void setListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.number_type_label));
        }
    }
}
