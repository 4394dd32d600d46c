/*
 * Draws second-group rows with NavDrawerAdapter's row view, then sets each row's divider through
 * the view holder stored in the view tag, keyed by the item id at that position.
 */
package com.prinono.callfree.modules.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.prinono.callfree.modules.entity.NavDrawerItem;

import java.util.List;

/**
 * Tools adapter to inflate second group list items.
 */

public class ToolsAdapter extends NavDrawerAdapter {
    public ToolsAdapter(Context context, List<NavDrawerItem> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ViewHolder holder = (NavDrawerAdapter.ViewHolder) view.getTag();

        // Compares the position's item id against 6, the first entry of ProfileFragment's
        // SECOND_GROUP_IDS.
        int id = (int) getItemId(position);
        if (id == 6) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        return view;
    }
}
