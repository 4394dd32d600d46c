// Stand-in for com.timehop.stickyheadersrecyclerview (sticky-headers-recyclerview): the library on
// Maven Central is built against android.support RecyclerView, not AndroidX. Only the members the
// app calls.
package com.timehop.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by a RecyclerView adapter whose rows fall into sections; rows with the same header
 * id share one header, drawn above the first row of each run.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * A negative id gets a header here too; the library draws no header for an id below zero.
     */
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
