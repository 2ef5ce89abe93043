// Stand-in for sticky-headers-recyclerview's StickyRecyclerHeadersAdapter
// (com.timehop.stickyheadersrecyclerview), on androidx's RecyclerView: what a list adapter gives
// for its section headers.
package com.timehop.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Unlike the library's interface, this one declares no getItemCount().
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {
    /** Rows with the same id share one header; a negative id means the row has no header. */
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);
}
