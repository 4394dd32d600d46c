/*
 * A ListView adapter for the profile drawer rows, holding its own copy of the NavDrawerItem list.
 * Each row shows an icon and a title, and the tips and value fields are hidden on every bind. A
 * label to the right is looked up through the item's id, not its list position, by indexing a
 * string array of preference keys. Inflated rows store a ViewHolder as their tag. This lets
 * recycled rows and subclasses such as the call adapter reach the same child views without
 * repeating findViewById.
 */
package com.prinono.callfree.modules.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinono.callfree.modules.entity.NavDrawerItem;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView in person center
 */
public class NavDrawerAdapter extends BaseAdapter {
    LayoutInflater inflater;
    String[] prefKeys;
    Context context;

    /**
     * Always non-null. The constructor and updateItems copy the caller's elements into this list,
     * so later changes to the caller's list do not show here.
     */
    private List<NavDrawerItem> items = new ArrayList<>();

    public NavDrawerAdapter(Context context,List<NavDrawerItem> items){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items.clear();
        this.items.addAll(items);
        // Indexed by item id, so ids must be below the array length to get a label.
        prefKeys = this.context.getResources().getStringArray(R.array.nav_drawer_pref_key);
    }

    /**
     * Only swaps the contents. The ListView shows them once it re-queries the adapter, for example
     * after notifyDataSetChanged.
     */
    public  void updateItems(List<NavDrawerItem> items){
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public View getView(int position, View convertView,ViewGroup parent){
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.navigation_drawer_item,parent,false);
            holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.image);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.newVersion = (TextView)convertView.findViewById(R.id.new_version);
            holder.value = (TextView)convertView.findViewById(R.id.value);
            holder.tips = (TextView)convertView.findViewById(R.id.tips);
            holder.divider = convertView.findViewById(R.id.divide_bottom);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NavDrawerItem item = (NavDrawerItem) getItem(position);
        if(item.getImgDrawable() != null){
            holder.icon.setImageDrawable(item.getImgDrawable());
        }
        holder.title.setText(item.getTitle());
        // Reset on every bind because a recycled row may still show a value set earlier for
        // another item, for example by the call adapter.
        holder.tips.setVisibility(View.GONE);
        holder.value.setVisibility(View.GONE);

        int id = (int) getItemId(position);
        // Example: for id 3 with five keys, the code reads pref_left_profile_ followed by
        // prefKeys[3]. If true, the label shows the new-version text. If false but the title
        // equals the pro item title, it shows the remove-ads text. Otherwise the label is visible
        // but empty. Ids at or past the array length stay INVISIBLE, keeping their space in the
        // layout.
        holder.newVersion.setText("");
        holder.newVersion.setVisibility(View.INVISIBLE);
        if(id < prefKeys.length){
            if(SettingsStore.getInstance().getBoolean("pref_left_profile_" + prefKeys[id],
                    false)){
                holder.newVersion.setText(context.getResources().getString(R.string.nve_about_new_version_tips));
            }else if (TextUtils.equals(item.getTitle(), context.getResources().getString(R.string.profile_item_pro))) {
                holder.newVersion.setText(context.getResources().getString(R.string.remove_ads));
            }
            holder.newVersion.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
    /**
     * Non-static and package-visible, so the subclass in this package can read the fields from the
     * view's tag.
     */
    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView newVersion;
        TextView value;
        TextView tips;
        View divider;
    }

}
