/*
 * Reuses the parent adapter's row views for the navigation drawer and then hides each row's
 * divider. The parent's getView must leave a ViewHolder as the row's tag, because the cast below
 * reads it back.
 */
package com.prinono.callfree.modules.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.prinono.callfree.modules.entity.NavDrawerItem;

import java.util.List;

public class NavDrawerAdapter2 extends NavDrawerAdapter {
    public NavDrawerAdapter2(Context context, List<NavDrawerItem> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        int id = (int) getItemId(position);
        // Ids 9, 11 and 12 and the default branch all take the same action, so the divider ends up
        // hidden on every row whatever its id.
        switch (id) {
            case 9:
                viewHolder.divider.setVisibility(View.GONE);
                break;
            case 11:
                viewHolder.divider.setVisibility(View.GONE);
                break;
            case 12:
                viewHolder.divider.setVisibility(View.GONE);
                break;
            default:
                viewHolder.divider.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }
}
