package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.PublicAccountAdapter2;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.PublicAccountListPresenter;
import com.renlelia.gzb.presenter.PublicAccountPresenter;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * List of public accounts, opened from the contact page.
 * <ul>
 * <li>subtype "brostCast" with a "tid": the broadcast accounts of that company;</li>
 * <li>subtype "subscribe": the system accounts and the ones the user subscribed to, with a
 * toolbar button to subscribe to more.</li>
 * </ul>
 * A row opens the chat with the account, its avatar opens the account card.
 */
public class PublicAccountActivity extends BaseActivity {

    public static final String EXTRA_SUBTYPE = "subtype";
    public static final String EXTRA_TID = "tid";
    public static final String EXTRA_TITLE = "extra_title";

    public static final String SUBTYPE_BROADCAST = "brostCast";
    public static final String SUBTYPE_SUBSCRIBE = "subscribe";

    private String mSubtype;
    private String mTid;

    private RecyclerView mAccountList;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private PublicAccountAdapter2 mAdapter;

    private PublicAccountListPresenter mListPresenter;
    private PublicAccountPresenter mSubscribePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_account);
        mSubtype = getIntent().getStringExtra(EXTRA_SUBTYPE);
        if (TextUtils.isEmpty(mSubtype)) {
            mSubtype = SUBTYPE_SUBSCRIBE;
        }
        mTid = getIntent().getStringExtra(EXTRA_TID);
        initToolBar();
        initViews();

        // Registered before loading, because the presenters post their lists once, not sticky.
        EventBus.getDefault().register(this);
        if (SUBTYPE_BROADCAST.equals(mSubtype)) {
            mListPresenter = new PublicAccountListPresenter(this, mTid == null ? "" : mTid);
            mListPresenter.startObserving(this);
        } else {
            mSubscribePresenter = new PublicAccountPresenter(this, SUBTYPE_SUBSCRIBE);
            mSubscribePresenter.onActivityAttached(this);
            mSubscribePresenter.reloadAccounts();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListPresenter != null) {
            mListPresenter.stopObserving(this);
            mListPresenter = null;
        }
        if (mSubscribePresenter != null) {
            mSubscribePresenter.onActivityDetached(this);
            mSubscribePresenter = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            toolBar.setTitle(R.string.public_account);
        } else {
            toolBar.setTitle(title);
        }
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (SUBTYPE_SUBSCRIBE.equals(mSubtype)) {
            toolBar.setRightLayoutVisibility(View.VISIBLE);
            toolBar.setRightImageResource(R.drawable.gzb_toolbar_add);
            toolBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PublicAccountActivity.this, AddSubPublicAccountActivity.class));
                }
            });
        } else {
            toolBar.setRightLayoutVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        mEmptyLayout = (RelativeLayout) getViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(R.id.empty_textView);
        mEmptyTextView.setText(getString(SUBTYPE_SUBSCRIBE.equals(mSubtype)
                ? R.string.sub_account_empty_tips : R.string.public_account_empty_tips));
        mAccountList = (RecyclerView) getViewById(R.id.public_account_list);
        mAccountList.setLayoutManager(new LinearLayoutManager(this));
        mAccountList.setHasFixedSize(true);
        mAccountList.setItemAnimator(null);
        mAdapter = new PublicAccountAdapter2(this);
        mAccountList.setAdapter(mAdapter);
    }

    private void showAccounts(List<PublicAccount> accounts) {
        // The adapter clears the list it held before, so it gets its own copy.
        mAdapter.setData(accounts == null ? new ArrayList<PublicAccount>() : new ArrayList<>(accounts));
        mEmptyLayout.setVisibility(CollectionUtils.isEmpty(accounts) ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PublicAccountListPresenter.PublicAccountsEvent event) {
        if (SUBTYPE_BROADCAST.equals(mSubtype)) {
            showAccounts(event.accounts);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PublicAccountPresenter.AccountListEvent event) {
        if (SUBTYPE_SUBSCRIBE.equals(mSubtype)) {
            showAccounts(event.accounts);
        }
    }
}
