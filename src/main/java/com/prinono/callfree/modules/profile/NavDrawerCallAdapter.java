/*
 * Reuses the drawer adapter's row binding and then adds per-row extras. It fetches the same
 * ViewHolder from the returned view's tag. Row id 2 shows the current user's call number, or
 * "anonymous" when anonymous calling is on. Row id 13 shows a "new" text with an arrow icon while
 * the new_recording preference is set. The bottom divider is set to GONE for every row.
 */
package com.prinono.callfree.modules.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.entity.NavDrawerItem;
import com.prinono.callfree.modules.common.CallSettings;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.List;

/**
 * ListView in person center
 */
public class NavDrawerCallAdapter extends NavDrawerAdapter {

    public NavDrawerCallAdapter(Context context, List<NavDrawerItem> items) {
        super(context, items);
    }

    /**
     * Defaults to false when the preference was never stored.
     */
    private boolean isNewRecordingEnabled() {
        return SettingsStore.getInstance().getBoolean("new_recording", false);
    }

    public View getView(int position,View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
    
        // Relies on the base getView having set a ViewHolder tag when it inflated the row.
        ViewHolder holder = (ViewHolder) view.getTag();
        int id = (int) getItemId(position);
        if (id == 2) {
            String callNum = CommonUser.getCurrentUser().getCallNum(context);
            // The anonymous setting takes precedence over the stored number.
            if(CallUtils.isAnonymousCall(context)){
                callNum = "anonymous";
            }
            holder.value.setVisibility(View.VISIBLE);
            holder.value.setText(callNum);
            holder.value.setTextColor(context.getResources().getColor(R.color.primary_color));
        } else if (id == 13 && isNewRecordingEnabled()) {
            holder.value.setVisibility(View.VISIBLE);
            holder.value.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    context.getResources().getDrawable(R.drawable.ic_mine_record_arrow),
                    null, null, null);
            holder.value.setText(R.string.new_text);
            holder.value.setTextColor(context.getResources().getColor(R.color.subsidiary_2));
        }

        //hide divider line when call settings gone.
        boolean showCallSettings = CallSettings.isCallSettingsEnabled(context);
        //set first and second divide
        if(id == 0 || id == 1 || (id == 3 && !showCallSettings)){
            // Both branches set GONE, so the id and call-settings test do not change the outcome.
            holder.divider.setVisibility(View.GONE);
        }else{
            holder.divider.setVisibility(View.GONE);
        }
        return view;
    }
}
