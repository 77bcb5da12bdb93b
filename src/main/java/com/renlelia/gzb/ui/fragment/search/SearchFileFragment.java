/*
 * Shows file search results, driven by sticky EventBus events on the main thread. A
 * SearchKeywordEvent shows the spinner and hides the empty text. A SearchResultEvent picks the
 * empty text for the case at hand, hides the spinner and replaces the list. The adapter is built
 * without a presenter.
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
import com.renlelia.gzb.presenter.GlobalSearchPresenter;

import java.util.LinkedList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFileFragment extends BaseFragment {

    public static final String TAG = "SearchFileFragment";
    private RecyclerView mResultListView;
    private GlobalSearchPresenter mGlobalSearchPresenter;

    public static SearchFileFragment newInstance() {
        return new SearchFileFragment();
    }

    public SearchFileFragment setPresenter(GlobalSearchPresenter presenter) {
        mGlobalSearchPresenter = presenter;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_file_result_list, container, false);
        setupList(root);
        return root;
    }

    private void setupList(View root) {
        RecyclerView resultListView = (RecyclerView) getViewById(root, android.R.id.list);
        // Stored so the result handler can reach the adapter later.
        mResultListView = resultListView;

        LinearLayoutManager layoutManager = new LinearLayoutManager(resultListView.getContext());
        resultListView.setLayoutManager(layoutManager);
        resultListView.setHasFixedSize(true);
        resultListView.setItemAnimator(null);

        SearchResultAdapter adapter = new SearchResultAdapter();
        resultListView.setAdapter(adapter);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();

    }

    private void setProgressBarVisible(int visible) {
        View progressBar = getViewById(getView(), R.id.progress_loading);
        if (progressBar != null) {
            progressBar.setVisibility(visible);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSearchBeginEvent(GlobalSearchPresenter.SearchKeywordEvent event) {
        setProgressBarVisible(View.VISIBLE);
        // The empty text stays hidden while a search runs and is shown again only by the result
        // handler.
        TextView emptyTextView = getViewById(getView(), android.R.id.empty);
        emptyTextView.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(GlobalSearchPresenter.SearchResultEvent event) {
        TextView emptyTextView = getViewById(getView(), android.R.id.empty);

        // Three cases: an empty keyword shows the file-search prompt; a keyword with results
        // clears and hides the text; a keyword with no results shows the no-result tip.
        if (!TextUtils.isEmpty(event.keyword)) {
            if (event.results != null && event.results.size() > 0) {
                emptyTextView.setText(null);
                emptyTextView.setVisibility(View.GONE);
            } else {
                emptyTextView.setText(getResources().getText(R.string.tip_search_empty_upshot));
                emptyTextView.setVisibility(View.VISIBLE);
            }
        } else {
            emptyTextView.setText(getResources().getText(R.string.tip_search_file));
            emptyTextView.setVisibility(View.VISIBLE);
        }

        // The spinner is hidden in every case. The list then gets a copy of the results, or an
        // empty list when the results are null, so the sticky event's list is never shared.
        setProgressBarVisible(View.GONE);

        ((SearchResultAdapter) mResultListView.getAdapter()).setItems(event.results != null ? new LinkedList(event.results) : new LinkedList());

    }

}
