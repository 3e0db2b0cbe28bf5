package com.miletec.carcloud.ui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once each time the last visible item comes within visibleThreshold of the end,
 * then waits for the item count to grow before it can fire again.
 */
public abstract class BottomRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    RecyclerView.LayoutManager mLayoutManager;

    public BottomRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }


    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        // Layout managers other than LinearLayoutManager leave this at 0, so loading is then
        // requested only while the list holds fewer than five items.
        int lastVisibleItemPosition = 0;

        if ( mLayoutManager instanceof LinearLayoutManager )
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();

        // If the total item count has dropped below the previous one, assume
        // the list is invalidated and should be reset back to initial state
        if (totalItemCount < this.previousTotalItemCount) {
            // A shrink resets paging; only an empty list re-arms loading here.
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (this.loading && (totalItemCount > this.previousTotalItemCount)) {
            // loading starts as true, so the first growth above zero ends the initial wait without
            // calling onLoadMore.
            this.loading = false;
            this.previousTotalItemCount = totalItemCount;
        }
        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!this.loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            // Incremented before the call, so the first request gets startingPageIndex + 1.
            this.currentPage++;
            onLoadMore(this.currentPage, totalItemCount);
            this.loading = true;
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount);
}
