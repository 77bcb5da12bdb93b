/*
 * Attaches load-more behaviour to a RecyclerView. getInstance keeps one instance per RecyclerView
 * in a static list of weak references, and each instance wraps the view's adapter in a
 * LoadMoreAdapter and adds a LoadMoreScrollListener. When scrolling nears the end, the listener
 * posts a callback that calls LoadMoreListener.onLoadMore and shows the footer. The caller calls
 * finishLoading to hide it again.
 */
package com.renlelia.gzb.view.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * recyclerview通过设置footerView实现加载更多view的效果
 */
public class Endless {

    private static ArrayList<WeakReference<Endless>> instances;
    private final LoadMoreScrollListener scrollListener;
    private RecyclerView recyclerView;
    private LoadMoreListener loadMoreListener;
    private View footerView;
    private LoadMoreAdapter adapter;
    private boolean loadMoreEnabled = true;

    private Endless(final RecyclerView view, View footerView) {
        this.recyclerView = view;
        this.footerView = footerView;

        RecyclerView.Adapter anAdapter = view.getAdapter();
        // An adapter that is already a LoadMoreAdapter is left in place here; getInstance fills
        // the adapter field for that case.
        if (!(anAdapter instanceof LoadMoreAdapter)) {
            setAdapter(anAdapter);
        }

        scrollListener = new LoadMoreScrollListener() {
            @Override
            public void onLoadMore(final int page) {
                // deliver the callback later through the view's message queue
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The footer flag also works as a busy flag: while the footer is shown,
                        // further scroll triggers are dropped, so onLoadMore is not delivered
                        // again until finishLoading clears it.
                        if (loadMoreEnabled && loadMoreListener != null && !adapter.isLoadMoreEnabled()) {
                            loadMoreListener.onLoadMore(page);
                            adapter.setLoadMoreEnabled(true);
                        }
                    }
                });
            }
        };
        view.addOnScrollListener(scrollListener);
    }

    public static Endless getInstance(final RecyclerView view, View footerView) {
        Endless endless;
        if (instances == null) {
            instances = new ArrayList<>();
        } else {
            // find previous instance first
            for (int i = 0; i < instances.size(); i++) {
                endless = instances.get(i).get();
                // Entries whose instance was collected are pruned during the search; i is stepped
                // back so the element shifted into slot i is not skipped.
                if (endless == null || endless.getRecyclerView() == null) {
                    instances.remove(i);
                    i--;
                } else if (endless.getRecyclerView().equals(view)) {
                    // An existing instance is returned as is, so the footerView passed in this
                    // call is not used.
                    return endless;
                }
            }
        }
        endless = new Endless(view, footerView);
        instances.add(new WeakReference<>(endless));

        // After the constructor the view's adapter is already a LoadMoreAdapter, so wrap returns
        // it unchanged; this step mainly sets the adapter field when the constructor skipped
        // setAdapter.
        RecyclerView.Adapter anAdapter = view.getAdapter();
        if (anAdapter != null) {
            endless.setAdapter(anAdapter);
        }
        return endless;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Forwarded to the scroll listener, which stays blocked after a trigger until the item count
     * reaches this value.
     */
    public void setPreviousTotal(int previousTotal) {
        scrollListener.setPreviousTotal(previousTotal);
    }

    public void finishLoading() {
        adapter.setLoadMoreEnabled(false);
    }

    public void setAdapter(RecyclerView.Adapter anAdapter) {
        if (anAdapter instanceof LoadMoreAdapter)
            recyclerView.setAdapter(anAdapter);
        // wrap returns a LoadMoreAdapter unchanged, so the field below always holds the recycler's
        // current adapter.
        recyclerView.setAdapter(LoadMoreAdapter.wrap(anAdapter, footerView));
        adapter = (LoadMoreAdapter) recyclerView.getAdapter();
    }

    public interface LoadMoreListener {
        void onLoadMore(int page);
    }

}
