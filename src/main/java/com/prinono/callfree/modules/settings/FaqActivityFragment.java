/*
 * Shows a list of FAQ entries whose answers expand and collapse on tap. onCreate builds one
 * FaqItem per title from two parallel string arrays. onCreateView attaches a FaqAdapter over that
 * list, and the item click listener flips the tapped item's expanded flag and asks the adapter to
 * redraw. The expanded state lives in the FaqItem objects rather than in the row views, so it
 * survives row recycling and scrolling.
 */
package com.prinono.callfree.modules.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

public class FaqActivityFragment extends Fragment {

  /**
   * Shared by the click listener and the adapter; an index in this list equals the list row
   * position.
   */
  private List<FaqItem> faqItems = new ArrayList<>();
  private FaqAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String[] titleArray = getResources().getStringArray(R.array.faq_title_array);
    String[] contentArray = getResources().getStringArray(R.array.faq_content_array);
    // Cleared before filling so the list holds exactly one entry per title even if onCreate runs
    // again on this instance.
    faqItems.clear();
    // Titles and contents are paired by index; contentArray needs at least as many entries as
    // titleArray or the lookup throws ArrayIndexOutOfBoundsException, and any extra contents are
    // ignored.
    for (int i = 0; i < titleArray.length; i++) {
      FaqItem item = new FaqItem();
      item.setTitle(titleArray[i]);
      item.setContent(contentArray[i]);
      item.setExpanded(false);
      faqItems.add(item);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_faq, container, false);
    adapter = new FaqAdapter();
    ListView listView = (ListView) view.findViewById(R.id.faq_content_list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      // The position maps straight onto faqItems, and notifyDataSetChanged makes getView reapply
      // the visibility of each visible row.
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        FaqItem faqItem = faqItems.get(position);
        faqItem.setExpanded(!faqItem.isExpanded());
        adapter.notifyDataSetChanged();
      }
    });
    return view;
  }

  /**
   * Holds one question, its answer and whether the answer is shown; each item starts collapsed.
   */
  private class FaqItem {

    String title;
    String content;
    boolean expanded = false;

    public String getContent() {
      return content;
    }

    public String getTitle() {
      return title;
    }

    public boolean isExpanded() {
      return expanded;
    }

    public void setContent(String content) {
      this.content = content;
    }

    public void setExpanded(boolean expanded) {
      this.expanded = expanded;
    }

    public void setTitle(String title) {
      this.title = title;
    }
  }

  /**
   * Caches a row's child views in the view tag so recycled rows skip findViewById.
   */
  private static class FaqViewHolder {

    TextView titleView;
    TextView contentView;
    View shownLayout;
    View hiddenIcon;
  }

  private class FaqAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return faqItems.size();
    }

    @Override
    public Object getItem(int position) {
      return faqItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

      FaqViewHolder holder = null;
      if (view == null) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.faq_item, null);
        holder = new FaqViewHolder();
        holder.titleView = (TextView) view.findViewById(R.id.faq_content_title);
        holder.contentView = (TextView) view.findViewById(R.id.faq_content);
        holder.shownLayout = view.findViewById(R.id.faq_shown_layout);
        holder.hiddenIcon = view.findViewById(R.id.faq_content_hidden_icon);
        view.setTag(holder);
      } else {
        holder = (FaqViewHolder) view.getTag();
      }

      FaqItem faqItem = faqItems.get(position);
      boolean expanded = faqItem.isExpanded();
      holder.titleView.setText(faqItem.getTitle());
      holder.contentView.setText(faqItem.getContent());
      if (expanded) {
        holder.shownLayout.setVisibility(View.VISIBLE);
        holder.hiddenIcon.setVisibility(View.GONE);
        holder.contentView.setVisibility(View.VISIBLE);
      } else {
        holder.shownLayout.setVisibility(View.GONE);
        holder.hiddenIcon.setVisibility(View.VISIBLE);
        holder.contentView.setVisibility(View.GONE);
      }

      return view;
    }
  }
}
