/*
 * On every scroll, decides whether the list is close enough to its end to ask for the next page,
 * and hands the new page number to onLoadMore.
 */
package com.renlelia.gzb.view.recyclerview;

import android.support.v7.widget.RecyclerView;

/**
 * ScrollListener for listening list scrolling and calling onLoadMore() callback.
 *
 */
public abstract class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

    int visibleCount, firstVisiblePosition, totalCount;
    PositionHelper positionHelper;
    /**
     * Starts true and is cleared once the item count reaches previousTotal; with previousTotal at
     * 0 this happens on the first scroll.
     */
    private boolean loading = true;
    // The minimum amount of items to have below your current scroll position before loading more.
    // 在刷新数据的最后两个item时就开始加载更多
    private int visibleThreshold = 2;

    private int previousTotal = 0;

    private int currentPage = 1;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        positionHelper = PositionHelper.create(recyclerView);
        visibleCount = recyclerView.getChildCount();
        totalCount = positionHelper.getItemCount();
        firstVisiblePosition = positionHelper.findFirstVisiblePosition();

        if (loading) {
            if (totalCount >= previousTotal) {
                loading = false;
            }
        }
        // Fires when the items beyond the visible window number at most firstVisible + 2: with 20
        // items, 8 visible and first visible 10, 12 ≤ 12, so page 2 is requested.
        if (!loading && (totalCount - visibleCount) <= (firstVisiblePosition + visibleThreshold)) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage);
        }
    }

    public abstract void onLoadMore(int currentPage);

    public void setPreviousTotal(int previousTotal) {
        this.previousTotal = previousTotal;
    }

}
