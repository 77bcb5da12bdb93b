/*
 * Lists public accounts that the user can subscribe to. onCreate builds the views, registers with
 * EventBus, attaches a PublicAccountPresenter created with "unSubscribe" and starts its search.
 * Results arrive as a sticky SearchResultEvent on the main thread; the handler fills the adapter
 * and shows or hides the empty-state layout. onDestroy unregisters from EventBus and detaches the
 * presenter, so no further results reach this activity.
 */
package com.renlelia.gzb.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.PublicAccountAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.PublicAccountPresenter;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddSubPublicAccountActivity extends BaseActivity{

    private GzbToolBar mGzbToolBar;
    private RecyclerView mSubAccountList;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private PublicAccountAdapter<PublicAccount> mAdapter;
    private PublicAccountPresenter mAccountPresenter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_sub_public_account);
        initViews();
        initToolBar();
        setListeners();

        // Registration comes before startSearch so the result event has a subscriber. Because the
        // subscription is sticky, a result posted before registration is still delivered when the
        // activity registers.
        EventBus.getDefault().register(this);
        mAccountPresenter = new PublicAccountPresenter(this, "unSubscribe");
        mAccountPresenter.onActivityAttached(this);
        mAccountPresenter.startSearch();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
    }

    @Override
    protected void initViews() {
        mEmptyLayout = (RelativeLayout) getViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(R.id.empty_textView);
        mEmptyTextView.setText(getString(R.string.sub_account_empty_tips));
        mSubAccountList = (RecyclerView) getViewById(R.id.sub_public_account_list);
        // setupRecyView assigns mAdapter here, so the adapter exists before any search event can
        // arrive.
        setupRecyView();
    }

    @Override
    protected void initToolBar() {
        mGzbToolBar = (GzbToolBar) getViewById(R.id.toolbar);
        setSupportActionBar(mGzbToolBar);
        mGzbToolBar.setTitle(getString(R.string.add_sub_account));
        mGzbToolBar.setRightLayoutVisibility(View.GONE);
        mGzbToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupRecyView(){
        mSubAccountList = (RecyclerView) getViewById(R.id.sub_public_account_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mSubAccountList.setLayoutManager(llm);
        mSubAccountList.setHasFixedSize(true);
        // Item animations are turned off, so a new result list is shown without change animations.
        mSubAccountList.setItemAnimator(null);

        // The adapter starts with null data; setAccounts supplies the list when the search event
        // arrives.
        mAdapter = new PublicAccountAdapter<PublicAccount>(this, null);
        mSubAccountList.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Event delivery stops first through unregister; then the presenter is detached from this
        // activity and the reference is dropped.
        mAccountPresenter.onActivityDetached(this);
        mAccountPresenter = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSearchSubscribeAccountFinishEvent(PublicAccountPresenter.SearchResultEvent event){
        List<PublicAccount> accountList = event.accounts;

        // A null or empty list from the event shows the empty-state layout, and any non-empty list
        // hides it.
        mAdapter.setAccounts(accountList);
        if(mEmptyLayout != null){
            mEmptyLayout.setVisibility(CollectionUtils.isEmpty(accountList) ? View.VISIBLE : View.GONE);
        }

    }

}
