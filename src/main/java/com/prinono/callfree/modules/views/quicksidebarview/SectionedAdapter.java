/*
 * Holds the parsed rows for a RecyclerView and leaves view holders to subclasses, which read the
 * rows through getItem. setItems parses each string once into a SectionItem and refreshes the
 * whole list.
 */
package com.prinono.callfree.modules.views.quicksidebarview;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over country entries written as "flag#section#name#area code", each
 * row in its index-letter section.
 */
public abstract class SectionedAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** One parsed entry. */
    public static class SectionItem {
        private final String flagUnicode;
        private final String section;
        private final String countryName;
        private final String areaCode;

        SectionItem(String entry) {
            // The -1 limit keeps empty trailing fields, and any field past the end becomes empty.
            // So "x#C#Canada" gives section "C", name "Canada" and area code "". A fifth field is
            // ignored.
            String[] split = entry.split("#", -1);
            flagUnicode = split.length > 0 ? split[0] : "";
            section = split.length > 1 ? split[1] : "";
            countryName = split.length > 2 ? split[2] : "";
            areaCode = split.length > 3 ? split[3] : "";
        }

        public String getFlagUnicode() {
            return flagUnicode;
        }

        public String getSection() {
            return section;
        }

        public String getCountryName() {
            return countryName;
        }

        public String getAreaCode() {
            return areaCode;
        }
    }

    private final List<SectionItem> items = new ArrayList<>();

    /** Replaces the rows with the given entries. */
    public void setItems(List<String> entries) {
        items.clear();
        // A null list leaves the adapter empty, the same as clearItems.
        if (entries != null) {
            for (String entry : entries) {
                items.add(new SectionItem(entry));
            }
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public SectionItem getItem(int position) {
        // Throws for a position outside 0 to getItemCount() - 1.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
