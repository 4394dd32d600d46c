/*
 * Draws recommended-app rows on top of NavDrawerAdapter's row view. It takes that adapter's
 * ViewHolder from the view tag and sets the divider, an optional detail line and an icon loaded
 * from a URI.
 */
package com.prinono.callfree.modules.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.prinono.callfree.modules.entity.NavDrawerItem;
import com.prinono.callfree.util.ImageLoader;
import com.textfun.text.free.call.R;

import java.util.List;

/**
 * Recommend adapter to inflate recommend group list items.
 */

public class RecommendAdapter extends NavDrawerAdapter {

    public RecommendAdapter(Context context, List<NavDrawerItem> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Relies on the base getView having stored a NavDrawerAdapter.ViewHolder as the view's
        // tag.
        ViewHolder holder = (NavDrawerAdapter.ViewHolder) view.getTag();
        NavDrawerItem item = (NavDrawerItem) getItem(position);
        if (item.isLast()) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        // Hides the tips line when the item has no detail, so a reused row does not keep a
        // previous app's text.
        if (!TextUtils.isEmpty(item.getDetail())) {
            holder.tips.setText(item.getDetail());
            holder.tips.setVisibility(View.VISIBLE);
        } else {
            holder.tips.setVisibility(View.GONE);
        }

        // The same placeholder drawable is passed for loading and for errors. With no icon URI,
        // the icon stays as the base adapter set it.
        if (!TextUtils.isEmpty(item.getIconUri())) {
            ImageLoader.loadImage(context, item.getIconUri(), holder.icon, R.drawable.ic_nav_app_deault, R.drawable.ic_nav_app_deault);
        }

        return view;
    }
}
