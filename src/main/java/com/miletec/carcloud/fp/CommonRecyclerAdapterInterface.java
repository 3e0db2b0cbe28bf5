/*
 * Callbacks that the host fragment of CommonRecyclerViewItemAdapter must implement to bind item
 * views, release them on detach and handle clicks.
 */
package com.miletec.carcloud.fp;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public interface CommonRecyclerAdapterInterface {
    void onBindContentsOnUIView(CommonRecyclerViewItemAdapter.ItemViewHolder ui, int position);
    void onDetachedContentsOnUIView(RecyclerView.ViewHolder ui);
    void onContentsItemClick(JSONObject rowData);
    void onMoreViewClick();
}
