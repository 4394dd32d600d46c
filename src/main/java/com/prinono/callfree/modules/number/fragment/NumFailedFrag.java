/*
 * Builds a screen from num_failed_layout with two buttons and a hint that shows the current user's
 * dollar balance in the primary color. onCreateView inflates the layout and hands it to
 * initialRes, which wires the shared click listener and colors the balance through
 * addColorForText. updateTitle expects the fragment to be attached to an AppCompatActivity.
 */
package com.prinono.callfree.modules.number.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.credit.GetCreditActivity;
import com.prinono.callfree.modules.number.NumberFragment;
import com.textfun.text.free.call.R;

public class NumFailedFrag extends NumberFragment {
    private FragmentListener mFragmentListener;

    public NumFailedFrag() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.num_failed_layout, container, false);
        initialRes(v);
        return v;
    }

    @Override
    public void onBackPressed() {

    }

    private void initialRes(View v) {
        v.findViewById(R.id.num_failed_free).setOnClickListener(mViewListener);
        v.findViewById(R.id.num_failed_purch).setOnClickListener(mViewListener);
        TextView hint = (TextView) v.findViewById(R.id.num_failed_hint);
        CommonUser user = CommonUser.getCurrentUser();
        // With no current user the hint keeps the text the layout gives it.
        if (user != null) {
            String credit = String.valueOf(user.getDollars());
            String desc = getString(R.string.number_failed_hint, credit);
            SpannableString des = new SpannableString(desc);
            // Colors the first place the balance digits appear in the formatted string, e.g. a
            // balance of 25 in "You have 25 dollars" gives the span 9 to 11.
            addColorForText(des, desc, credit, getResources().getColor(
                    R.color.primary_color));
            hint.setText(des);
        }
    }

    public void addColorForText(SpannableString des, String text,
                                String sub, int color) {
        // sub must occur in text, since indexOf returns -1 otherwise and setSpan rejects a
        // negative start.
        int startIndex = text.indexOf(sub);
        int lenth = sub.length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the span uncolored.
        des.setSpan(colorSpan, startIndex, startIndex + lenth,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private OnClickListener mViewListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons open GetCreditActivity, and any other view id does nothing.
            if (v.getId() == R.id.num_failed_free) {
                Intent i = new Intent(getActivity(), GetCreditActivity.class);
                startActivity(i);
            }
            if (v.getId() == R.id.num_failed_purch) {
                Intent i = new Intent(getActivity(), GetCreditActivity.class);
                startActivity(i);
            }
        }
    };

    @Override
    public void setListener(FragmentListener l) {
        mFragmentListener = l;
    }

    @Override
    public void updateTitle() {
        // Throws if the fragment is detached or its host is not an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(getString(R.string.number_failed_label));
    }
}
