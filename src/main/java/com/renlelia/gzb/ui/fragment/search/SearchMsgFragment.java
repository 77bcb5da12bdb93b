/*
 * Shows message search results like the file search view, switching the empty text between a
 * no-result tip and a message-search prompt. It also exposes helpers that let a host turn on the
 * adapter's selection mode, add items to the selection and read back the selected message keys.
 * mResultListView is assigned in onCreateView, so those helpers need the view to be created first.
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
import com.renlelia.gzb.search2.MessageSearchEngine;

import java.util.ArrayList;
import java.util.LinkedList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchMsgFragment extends BaseFragment {

    public static final String TAG = "SearchMsgFragment";
    private RecyclerView mResultListView;
    private GlobalSearchPresenter mGlobalSearchPresenter;

    public static SearchMsgFragment newInstance() {
        return new SearchMsgFragment();
    }

    public SearchMsgFragment setPresenter(GlobalSearchPresenter presenter) {
        mGlobalSearchPresenter = presenter;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_msg_result_list, container, false);
        setupList(root);
        return root;
    }

    private void setupList(View root) {
        RecyclerView resultListView = (RecyclerView) getViewById(root, android.R.id.list);
        // Stored so the result handler and the selection helpers can reach the adapter.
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
        TextView emptyTextView = getViewById(getView(), android.R.id.empty);
        emptyTextView.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(GlobalSearchPresenter.SearchResultEvent event) {
        TextView emptyTextView = getViewById(getView(), android.R.id.empty);

        // An empty keyword shows the message-search prompt; otherwise the no-result tip appears
        // only when there are no results.
        if (!TextUtils.isEmpty(event.keyword)) {
            if (event.results != null && event.results.size() > 0) {
                emptyTextView.setText(null);
                emptyTextView.setVisibility(View.GONE);
            } else {
                emptyTextView.setText(getResources().getText(R.string.tip_search_empty_upshot));
                emptyTextView.setVisibility(View.VISIBLE);
            }
        } else {
            emptyTextView.setText(getResources().getText(R.string.tip_search_msg));
            emptyTextView.setVisibility(View.VISIBLE);
        }

        // The spinner is hidden, then the list gets a copy of the results, or an empty list when
        // the results are null.
        setProgressBarVisible(View.GONE);

        ((SearchResultAdapter) mResultListView.getAdapter()).setItems(event.results == null ? new LinkedList() : new LinkedList(event.results));

    }

    /**
     * Only selected items that are MessageSearchResult count; other selected row types are
     * skipped. Each key is turned into a String with String.valueOf. The result is empty, never
     * null, when nothing matches or there is no adapter.
     */
    public ArrayList<String> getSelectedMsgIds() {
        ArrayList<String> mids = new ArrayList<>(7);
        SearchResultAdapter adapter = (SearchResultAdapter) mResultListView.getAdapter();
        if (adapter != null) {
            for (Object o : adapter.getSelectedItems()) {
                if (o instanceof MessageSearchEngine.MessageSearchResult) {
                    mids.add(String.valueOf(((MessageSearchEngine.MessageSearchResult) o).getKey()));
                }
            }
        }
        return mids;
    }

    /**
     * Both flags are passed to the adapter unchanged; nothing happens when there is no adapter.
     */
    public void setCheckMode(boolean fristAlso, boolean enable) {
        SearchResultAdapter adapter = (SearchResultAdapter) mResultListView.getAdapter();
        if (adapter != null) {
            adapter.setSelectionMode(fristAlso, enable);
        }
    }

    /**
     * The object goes straight to the adapter's select method, whatever its type.
     */
    public void addToSelected(Object result) {
        SearchResultAdapter adapter = (SearchResultAdapter) mResultListView.getAdapter();
        if (adapter != null) {
            adapter.select(result);
        }
    }

    /**
     * Returns whatever the adapter reports as its search keyword, and null only when there is no
     * adapter.
     */
    public String getJumpToMsgId() {
        SearchResultAdapter adapter = (SearchResultAdapter) mResultListView.getAdapter();

        if (adapter != null) {
            return adapter.getSearchKeyword();
        }

        return null;
    }

}
