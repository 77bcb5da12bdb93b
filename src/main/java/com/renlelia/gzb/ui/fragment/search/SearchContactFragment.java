/*
 * Shows contact search results from a GlobalSearchPresenter, updated by sticky EventBus events on
 * the main thread. setPresenter must be called before the view is created, because setupList hands
 * the presenter to the adapter and the result handler calls it. A non-empty local result is shown
 * with the keyword appended and, when enabled, a SearchMoreMsg row. An empty local result starts
 * another presenter search, whose GlobalSearchResultEvent fills the list the same way.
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
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchContactFragment extends BaseFragment {

    public static final String TAG = "SearchContactFragment";
    private RecyclerView mResultListView;
    private GlobalSearchPresenter mGlobalSearchPresenter;
    /**
     * True by default; when true, each result list ends with a SearchMoreMsg row carrying the
     * keyword.
     */
    private boolean mSearchMoreMessages = true;

    public static SearchContactFragment newInstance() {
        return new SearchContactFragment();
    }

    /**
     * Returns this so it can be chained onto newInstance().
     */
    public SearchContactFragment setPresenter(GlobalSearchPresenter presenter) {
        mGlobalSearchPresenter = presenter;
        return this;
    }

    public void setSearchMoreMessages(boolean searchOrNot) {
        mSearchMoreMessages = searchOrNot;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is set up from the new root because getView() is still null inside
        // onCreateView.
        View root = inflater.inflate(R.layout.fragment_search_contact_result_list, container, false);
        setupList(root);
        return root;
    }

    private void setupList(View root) {
        RecyclerView resultListView = (RecyclerView) getViewById(root, android.R.id.list);
        mResultListView = resultListView;

        LinearLayoutManager layoutManager = new LinearLayoutManager(resultListView.getContext());
        resultListView.setLayoutManager(layoutManager);
        resultListView.setHasFixedSize(true);
        resultListView.setItemAnimator(null);

        // This adapter holds the presenter, so a presenter set after this point never reaches it.
        SearchResultAdapter adapter = new SearchResultAdapter(mGlobalSearchPresenter);
        resultListView.setAdapter(adapter);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();

    }

    /**
     * Looks the progress bar up on each call and does nothing if it is not found.
     */
    private void setProgressBarVisible(int visible) {
        View progressBar = getViewById(getView(), R.id.progress_loading);
        if (progressBar != null) {
            progressBar.setVisibility(visible);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(GlobalSearchPresenter.SearchResultEvent event) {
        // Sticky events can arrive when there is no view, so the handler returns early in that
        // case.
        if(getView() == null) return;
        // In the fallback branch the spinner is left showing and the list is not touched until the
        // follow-up search answers.
        if (event.results == null || event.results.isEmpty()) {
            // nothing found locally, fall back to a global search
            mGlobalSearchPresenter.search(249, String.valueOf(event.keyword));
        } else {
            setProgressBarVisible(View.GONE);
            SearchResultAdapter adapter = (SearchResultAdapter) mResultListView.getAdapter();
            // Copies the results into a new list so the appended rows never change the sticky
            // event's own list. Example: results [A, B] with keyword "li" become [A, B, "li",
            // SearchMoreMsg("li")].
            List items = new LinkedList<>(event.results);
            items.add(event.keyword);
            if(mSearchMoreMessages) items.add(new SearchMoreMsg(event.keyword));
            adapter.setItems(items);
        }

        // The empty text is hidden in both branches.
        TextView emptyTextView = getViewById(getView(), android.R.id.empty);
        emptyTextView.setVisibility(View.GONE);
    }


    /**
     * A failure with a non-empty keyword leaves the screen unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(GlobalSearchPresenter.SearchFailedEvent event) {
        // An empty keyword clears the last results.
        if (getView() != null && TextUtils.isEmpty(event.keyword)) {
            ((SearchResultAdapter) mResultListView.getAdapter()).setItems(new LinkedList<>());
            setProgressBarVisible(View.GONE);
            getViewById(getView(), android.R.id.empty).setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSearchBeginEvent(GlobalSearchPresenter.SearchKeywordEvent event) {
        // Only the spinner changes; the list and empty text wait for a result event.
        setProgressBarVisible(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(GlobalSearchPresenter.GlobalSearchResultEvent event) {
        if(getView() == null) return;
        SearchResultAdapter adapter = (SearchResultAdapter) mResultListView.getAdapter();
        // Null results become an empty list, so the list always has at least the keyword row.
        // Example: null results with mSearchMoreMessages true give [keyword,
        // SearchMoreMsg(keyword)].
        List items = event.results == null ? new LinkedList<>() : new LinkedList<>(event.results);
        items.add(event.keyword);
        if(mSearchMoreMessages) items.add(new SearchMoreMsg(event.keyword));
        adapter.setItems(items);

        TextView emptyTextView = getViewById(getView(), android.R.id.empty);
        setProgressBarVisible(View.GONE);

        // With no results the empty text is shown above the keyword row.
        if (event.results != null && event.results.size() > 0) {
            emptyTextView.setVisibility(View.GONE);
        } else {
            emptyTextView.setText(getResources().getText(R.string.tip_search_empty_upshot));
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row marker that carries the searched keyword. Its constructor is package-private, so only
     * this package creates it.
     */
    public static class SearchMoreMsg {
        private CharSequence mKeyWord;

        SearchMoreMsg(CharSequence keyword) {
            mKeyWord = keyword;
        }

        public CharSequence getKeyWord() {
            return mKeyWord;
        }
    }
}
