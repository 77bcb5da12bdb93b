/*
 * Adds an optional footer row after an adapter's content. Content comes through the four abstract
 * content methods, from a subclass or from the anonymous wrapper that wrap builds around any
 * existing adapter. While loadMore is set, the final RecyclerView methods add one extra last
 * position whose view type is footerViewType and route it to a FooterViewHolder holding the footer
 * view. setLoadMoreEnabled toggles that row and refreshes the whole list, and the wrapper forwards
 * change notifications from the wrapped adapter to itself.
 */
package com.renlelia.gzb.view.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 *
 * 默认情况下，recyclerview不能为adapter设置header和footer。
 * 该类提供一种方法，用于加载更多时为adapter提供footerView。
 * 保留ViewHolder的泛型
 */
public abstract class LoadMoreAdapter<LVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {

    // begin number of viewHolderTypes with loading types. change it if you have many viewHolderTypes
    private final int footerViewType = 101;
    /**
     * When true, the footer takes the last position; it starts false, so no footer shows until
     * setLoadMoreEnabled(true) is called.
     */
    private boolean loadMore;
    /**
     * A single view instance, handed to every FooterViewHolder this adapter creates.
     */
    private View footerView;

    public LoadMoreAdapter(View footerView) {
        this.footerView = footerView;
    }

    /**
     * Create a wrap of an adapter.
     *
     * @param adapter The base adapter.
     * @return <code>adapter</code> itself if it is already an instance of LoadMoreAdapter, otherwise a wrap of it
     */
    public static LoadMoreAdapter wrap(final RecyclerView.Adapter adapter, View footerView) {
        return adapter instanceof LoadMoreAdapter ?
                (LoadMoreAdapter) adapter : new LoadMoreAdapter(footerView) {
            {
                // Changes notified on the wrapped adapter are passed on, so the list shows them.
                // The footer comes after the content, so content positions are the same here.
                adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onItemRangeChanged(int positionStart, int itemCount) {
                        notifyItemRangeChanged(positionStart, itemCount);
                    }

                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        notifyItemRangeInserted(positionStart, itemCount);
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        notifyItemRangeRemoved(positionStart, itemCount);
                    }

                    @Override
                    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                        notifyItemMoved(fromPosition, toPosition);
                    }
                });
            }

            @Override
            public int getContentViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public int getContentCount() {
                return adapter.getItemCount();
            }

            @Override
            public RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
                return adapter.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void bindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
                adapter.onBindViewHolder(holder, position);
            }
        };
    }

    /**
     * Content view types must differ from footerViewType (101) while loadMore is set, or
     * onCreateViewHolder hands back a footer holder for them.
     */
    public abstract int getContentViewType(int position);

    public abstract LVH createContentViewHolder(ViewGroup parent, int viewType);

    public abstract void bindContentViewHolder(LVH holder, int position);

    public abstract int getContentCount();

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer type is honoured only while loadMore is set; otherwise type 101 goes to
        // createContentViewHolder like any other type.
        return loadMore && viewType == footerViewType ? new FooterViewHolder(footerView) :
                createContentViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer shows the fixed footer view, so there is nothing to bind.
        if (loadMore && getItemViewType(position) == footerViewType) {
            // nothing to do
        } else {
            // The cast assumes every non-footer holder came from createContentViewHolder.
            bindContentViewHolder((LVH) holder, position);
        }
    }

    /**
     * Method for making LoadMore Visible or not.
     *
     * @param loadMore to enable loadMore view
     */
    public void setLoadMoreEnabled(boolean loadMore) {
        this.loadMore = loadMore;
        // A full refresh is used because both the item count and the type of the last position
        // change.
        notifyDataSetChanged();
    }

    public boolean isLoadMoreEnabled() {
        return loadMore;
    }

    @Override
    public final int getItemViewType(int position) {
        // With 20 content items and loadMore on, getItemCount is 21 and position 20 gets
        // footerViewType; positions 0 to 19 are asked of getContentViewType.
        return loadMore && position == getItemCount() - 1 ? footerViewType : getContentViewType(position);
    }

    @Override
    public final int getItemCount() {
        // An empty content list with loadMore set still has one row, the footer.
        return loadMore ? getContentCount() + 1 : getContentCount();
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);

            // RecyclerView.LayoutParams make the footer as wide as the list and only as tall as
            // its content.
            ViewGroup.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
        }
    }

}
