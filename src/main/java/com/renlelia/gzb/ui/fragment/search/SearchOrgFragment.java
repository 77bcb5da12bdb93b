/*
 * Shows the result list of an organization contact search and keeps its loading indicator and hint
 * text in step with the search. The view is a RecyclerView backed by a SearchResultAdapter, and
 * two sticky EventBus handlers from OrgContactPresenter drive it on the main thread. A keyword
 * event shows the progress bar and hides the hint. A result event hides the progress bar, picks
 * the hint from the keyword and result count, and replaces the adapter's items. Both handlers find
 * views through getView(), which Android only makes non-null after onCreateView has returned.
 */
package com.renlelia.gzb.ui.fragment.search;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.search.SearchResultAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.presenter.OrgContactPresenter;

import java.util.LinkedList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchOrgFragment extends BaseFragment {

    public static final String TAG = "SearchOrgFragment";

    /**
     * 新建{@link SearchOrgFragment}，并把参数tid与gid存入arguments
     *
     * @param tid tid
     * @param gid gid
     * @return SearchOrgFragment
     */
    public static SearchOrgFragment newInstance(String tid, String gid) {
        SearchOrgFragment searchOrgFragment = new SearchOrgFragment();

        // The ids go into the arguments bundle, which Android keeps when it recreates the
        // fragment; plain fields would be lost.
        Bundle args = new Bundle();
        args.putString("tid", tid);
        args.putString("gid", gid);
        searchOrgFragment.setArguments(args);

        return searchOrgFragment;
    }

    /* layout */
    private RecyclerView mResultListView;

    @Override
    protected void initViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_org_result_list, container, false);
        setupList(view);
        return view;
    }

    /**
     * set up list UI
     */
    private void setupList(View v) {
        mResultListView = getViewById(v, android.R.id.list);

        RecyclerView rv = this.mResultListView;
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        // The list's own size does not depend on its contents, so item changes skip relayout of
        // the RecyclerView itself.
        rv.setHasFixedSize(true);
        // With no item animator, each full setItems replacement redraws at once without change
        // animations.
        rv.setItemAnimator(null);
        rv.setAdapter(new SearchResultAdapter());
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
    }

    /**
     * Show or hide progress bar
     */
    private void setProgressBarVisible(int visible) {
        View v = getViewById(this.getView(), R.id.progress_loading);
        // Does nothing when the layout has no progress view with this id.
        if (v != null) {
            v.setVisibility(visible);
        }
    }

    /**
     * Notifications of search begin
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSearchBeginEvent(OrgContactPresenter.OrgSearchKeywordEvent evt) {
        setProgressBarVisible(View.VISIBLE);
        // The hint text is hidden while a search runs and is shown again by the result handler if
        // needed.
        TextView tv = getViewById(this.getView(), android.R.id.empty);
        tv.setVisibility(View.GONE);
    }

    /**
     * Notifications of search result
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(OrgContactPresenter.OrgSearchResultEvent evt) {
        // show hint which kind of contact user should search
        TextView tv = getViewById(this.getView(), android.R.id.empty);
        // Three outcomes: a keyword with no results shows the empty-result tip, a keyword with
        // results clears and hides the hint, and an empty keyword shows the search prompt whatever
        // the results are.
        if (!TextUtils.isEmpty(evt.keyword)) {
            if (evt.results == null || evt.results.size() == 0) {
                tv.setText(getResources().getText(R.string.tip_search_empty_upshot));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setText(null);
                tv.setVisibility(View.GONE);
            }
        } else {
            tv.setText(getResources().getText(R.string.tip_search_org));
            tv.setVisibility(View.VISIBLE);
        }

        setProgressBarVisible(View.GONE);

        // show contact result
        SearchResultAdapter adapter = (SearchResultAdapter) mResultListView.getAdapter();
        // The adapter gets its own LinkedList copy of the results, and null results clear the list
        // instead of leaving old items.
        if (evt.results != null) {
            adapter.setItems(new LinkedList<>(evt.results));
        } else {
            adapter.setItems(new LinkedList<>());
        }
    }
}
