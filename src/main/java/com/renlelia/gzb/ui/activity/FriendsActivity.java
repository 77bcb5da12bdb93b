/*
 * Shows a list of friend vcards with an empty-state view, and swaps that list for search results
 * while the search box holds text. FriendListPresenter's data reaches the screen as a sticky
 * FriendListEvent on the default EventBus. Typed text goes to GlobalSearchPresenter, and its
 * SearchResultEvent comes back to onEvent on the main thread. Three views share the screen: the
 * friend list, the search list and the search-empty layout. The text watcher and onEvent are the
 * only places that switch between them. onCreate must build the views before registering on the
 * bus, because a sticky event can be delivered during registration.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.VcardListAdapter;
import com.renlelia.gzb.adapter.search.SearchResultAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.GlobalSearchPresenter;
import com.renlelia.gzb.presenter.FriendListPresenter;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.GzbClearEditText;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendsActivity extends BaseActivity {

    private static final String TAG = "MyFriendActivity";

    /*config*/
    public static final String EXTRA_TITLE = "extra_title";

    private RecyclerView mFriendListView;
    private VcardListAdapter mFriendAdapter;

    private FriendListPresenter mPresenter;

    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private RecyclerView mSearchList;
    private RelativeLayout mSearchEmpty;
    private GzbClearEditText mGzbClearEditText;

    /**
     * The process-wide default bus, registered in onCreate and unregistered in onDestroy; it
     * carries both the friend list event and the search result event this activity subscribes to.
     */
    private EventBus mEventBus;
    private SearchResultAdapter mSearchResultListAdapter;
    /**
     * Created with the same default bus the activity registers on, and used only from the text
     * watcher to start searches.
     */
    private GlobalSearchPresenter mGlobalSearchPresenter;

    //region LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        initToolBar();
        // setListeners attaches to mGzbClearEditText, which initViews looks up, so initViews has
        // to run first.
        initViews();
        setListeners();

        mEventBus = EventBus.getDefault();
        // Registration comes after initViews because the sticky FriendListEvent subscriber can run
        // during this call and writes to mFriendAdapter and mEmptyLayout.
        mEventBus.register(FriendsActivity.this);

        mPresenter = new FriendListPresenter(FriendsActivity.this);
        // The presenter is attached only after the activity is registered, so any FriendListEvent
        // it posts has a subscriber ready.
        mPresenter.onAttach(FriendsActivity.this);

        mGlobalSearchPresenter = new GlobalSearchPresenter(this, mEventBus);
        mGlobalSearchPresenter.attachView(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Hides the soft keyboard whenever the screen leaves the foreground, not only on finish.
        KeyBoardUtils.hideKeyboard(this);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Both presenters are detached and dropped before the bus registration is removed;
        // unregistering last keeps the activity subscribed until the presenters let go of it.
        mPresenter.onDetach(FriendsActivity.this);
        mPresenter = null;

        mGlobalSearchPresenter.detachView(this);
        mGlobalSearchPresenter = null;

        // After this, events posted to the default bus are no longer delivered to the destroyed
        // activity's views.
        mEventBus.unregister(FriendsActivity.this);
    }

    @Override
    protected void initToolBar() {

        GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);

        toolBar.setTitle(getResources().getString(R.string.my_friend));

        // The toolbar's left area acts as a back button by finishing the activity.
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendsActivity.this.finish();
            }
        });

        // The extra is checked after the default title is set, so it wins only when present.
        if (hasTitleExtra(getIntent())) {
            toolBar.setTitle(getTitleExtra(getIntent()));
        }
    }

    @Override
    protected void initOnService() {

    }

    @Override
    protected void initViews() {

        mEmptyLayout = (RelativeLayout) getViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(R.id.empty_textView);
        // The empty layout's text is fixed here; LoadFriendListFinishEvent only toggles its
        // visibility.
        mEmptyTextView.setText(getResources().getString(R.string.no_friends));

        setUpFriendList();
        setUpSearchList();
    }

    //region events

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void LoadFriendListFinishEvent(FriendListPresenter.FriendListEvent event) {
        // Because the subscription is sticky, this runs with the last posted list as soon as the
        // activity registers, and again for every later post. The new list replaces the adapter's
        // data, and the empty layout is shown only when the list is empty.
        List<Vcard> friends = event.friends;
        mFriendAdapter.setVcards(friends);
        // Guards the empty layout before toggling it; with views built before registration it has
        // already been looked up.
        if (mEmptyLayout != null) {
            mEmptyLayout.setVisibility(CollectionUtils.isEmpty(friends) ? View.VISIBLE : View.GONE);
        }
    }

    //endregion

    private void setUpSearchList() {

        mSearchList = (RecyclerView) getViewById(R.id.search_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(FriendsActivity.this);
        mSearchList.setLayoutManager(layoutManager);
        mSearchList.setHasFixedSize(true);
        // No item animator, so replacing the search results redraws rows without change
        // animations.
        mSearchList.setItemAnimator(null);

        mSearchResultListAdapter = new SearchResultAdapter();
        mSearchList.setAdapter(mSearchResultListAdapter);

        mGzbClearEditText = (GzbClearEditText) getViewById(R.id.search_edit);
        mSearchEmpty = (RelativeLayout) getViewById(R.id.search_empty_layout);
    }

    public void setUpFriendList() {
        mFriendListView = (RecyclerView) getViewById(R.id.friend_list_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(FriendsActivity.this);
        mFriendListView.setLayoutManager(layoutManager);
        mFriendListView.setHasFixedSize(true);
        mFriendListView.setItemAnimator(null);

        mFriendAdapter = new VcardListAdapter(FriendsActivity.this);
        // An empty list is installed before the first FriendListEvent arrives, so the adapter has
        // data to bind from the start.
        mFriendAdapter.setVcards(Collections.<Vcard>emptyList());
        mFriendListView.setAdapter(mFriendAdapter);
    }

    @Override
    protected void setListeners() {
        mGzbClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box returns to the friend list without running a search; both
                // search views are hidden.
                if (TextUtils.isEmpty(s)) {
                    mFriendListView.setVisibility(View.VISIBLE);
                    mSearchList.setVisibility(View.GONE);
                    mSearchEmpty.setVisibility(View.GONE);
                } else {
                    // Any non-empty text searches with type 8, even a single character. Visibility
                    // is not changed here; onEvent decides it when the results arrive.
                    mGlobalSearchPresenter.search(8, s.toString());
                }
            }
        });
    }

    //endregion

    //region 搜索结果
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalSearchPresenter.SearchResultEvent event) {

        // event.results is logged here before the null check below, so a null result list is
        // logged as "null".
        Logger.i(TAG, String.valueOf(event.results));
        // Example: 3 results show the search list and fill it; null or 0 results show the
        // search-empty layout instead. The friend list is hidden in both branches.
        if (event.results != null && event.results.size() > 0) {
            mSearchEmpty.setVisibility(View.GONE);
            mFriendListView.setVisibility(View.GONE);
            mSearchList.setVisibility(View.VISIBLE);
            // The results are copied into a new LinkedList before being handed to the adapter.
            LinkedList items = new LinkedList<>(event.results);
            mSearchResultListAdapter.setItems(items);

        } else {
            mSearchEmpty.setVisibility(View.VISIBLE);
            mFriendListView.setVisibility(View.GONE);
            mSearchList.setVisibility(View.GONE);
        }
    }
    //endregion

    //region Extra
    protected boolean hasTitleExtra(Intent intent) {
        // Tells initToolBar whether to override the default title.
        return intent.hasExtra(EXTRA_TITLE);
    }

    protected CharSequence getTitleExtra(Intent intent) {
        // Returns whatever CharSequence was stored under EXTRA_TITLE.
        return intent.getCharSequenceExtra(EXTRA_TITLE);
    }
    //endregion

}
