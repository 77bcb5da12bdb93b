/*
 * Global search entry. Contact search runs in a SearchContactFragment driven by a
 * GlobalSearchPresenter on a private EventBus, while a panel leads to message, file and cloud
 * search. onCreate calls initViews, which builds the bus, presenter, fragment and views, before
 * setListeners, which needs those views. The cloud button first fetches a URL from the IM client
 * and opens it in a web view. Finishing tears down the fragment, presenter and keyboard in
 * onPause.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.StringUtils2;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.GlobalSearchPresenter;
import com.renlelia.gzb.ui.fragment.search.SearchContactFragment;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.GzbClearEditText;

import org.greenrobot.eventbus.EventBus;

/**
 * 全局搜索入口
 * 主要是提供了查询功能的入口, 内部是靠{@link SearchContactFragment}, 以{@link GlobalSearchPresenter}的方式实现
 */
public class SearchEntryActivity extends BaseActivity {
    private GlobalSearchPresenter mSearchPresenter;
    private SearchContactFragment mSearchFragment;
    private EventBus mScopedEventBus;

    private GzbClearEditText mEditQuery;

    private View mSearchPatternSwitchPanel;

    public static void startActivity(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, SearchEntryActivity.class);
        fromActivity.startActivity(intent);
        fromActivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_entry);

        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initToolBar() {}

    @Override
    protected void initViews() {
        // A bus built per screen keeps contact results local to this screen and its fragment.
        mScopedEventBus = EventBus.builder().build();

        mSearchPresenter = new GlobalSearchPresenter(this, mScopedEventBus);
        mSearchPresenter.attachView(this);

        mSearchPatternSwitchPanel = getViewById(R.id.search_pattern_switch_panel);
        mEditQuery = (GzbClearEditText) getViewById(R.id.search_edit);

        // replace, not add, so a fragment restored into the container is swapped for a new one
        // bound to this presenter. The fragment is subscribed through the presenter rather than
        // directly on the bus.
        mSearchFragment = SearchContactFragment.newInstance().setPresenter(mSearchPresenter);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mSearchFragment).commitAllowingStateLoss();
        mSearchPresenter.registerSubscriber(mSearchFragment);

        // Starting state: contact-search hint shown and the pattern panel visible until a search
        // starts.
        mEditQuery.setHint(getText(R.string.hint_search_contacts));
        mSearchPatternSwitchPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListeners() {
        mEditQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                String trimText = text.toString().trim();
                // Searches start at a length of 2, counted by getChineseAwareLength; a length of 1
                // leaves the last results in place, an empty box clears them and shows the panel.
                int length = StringUtils2.getChineseAwareLength(trimText);
                // The empty case searches with the empty trimmed text and shows the panel again.
                // The other case searches with the raw text, spaces included, and hides the panel.
                if (TextUtils.isEmpty(trimText)) {
                    mSearchPatternSwitchPanel.setVisibility(View.VISIBLE);
                    mSearchPresenter.search(249, trimText);
                } else if (length >= 2) {
                    mSearchPatternSwitchPanel.setVisibility(View.GONE);
                    mSearchPresenter.search(249, String.valueOf(text));
                }
            }
        });

        // All four buttons route to this activity's onClick.
        getViewById(R.id.cancel_btn).setOnClickListener(this);
        mSearchPatternSwitchPanel.findViewById(R.id.search_msg).setOnClickListener(this);
        mSearchPatternSwitchPanel.findViewById(R.id.search_file).setOnClickListener(this);
        mSearchPatternSwitchPanel.findViewById(R.id.search_cloud).setOnClickListener(this);
    }

    /***
     * 跳转到全局搜索--消息
     */
    public void gotoSearchMsg() {
        GlobalSearchActivity.startActivity(this, GlobalSearchActivity.TAG_SEARCH_MESSAGE);
    }

    /***
     * 跳转到全局搜索--文件
     */
    private void gotoSearchFile() {
        GlobalSearchActivity.startActivity(this, GlobalSearchActivity.TAG_SEARCH_FILE);
    }

    /***
     * 跳转到全局搜索--云端
     */
    private void gotoSearchCloud() {
        // The request is asynchronous. An empty URL, or a screen that finished while waiting,
        // drops the result, and errors are ignored. The bundle opens the web view without sharing
        // and with its toolbar hidden.
        GzbIMClient.getInstance().simpleServiceModule()
                .getWebSearchUrl("", "ext.utils", "search", 
                    new IResult<String, GzbErrorCode>() {
                    @Override
                    public void onSuccess(String result) {
                        if (!TextUtils.isEmpty(result) && !isFinishing()) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("web_url", result);
                            bundle.putBoolean("with_share", false);
                            bundle.putBoolean("is_hide_toolbar", true);
                            SearchEntryActivity.this.startActivity(
                                    IntentUtils.openWebView(SearchEntryActivity.this, AppWebViewActivity.class, bundle));
                        }
                    }

                    @Override
                    public void onError(GzbErrorCode errorCode) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel uses the normal back handling, which finishes the screen; onPause then tears
            // things down.
            case R.id.cancel_btn:
                onBackPressed();
                break;
            case R.id.search_msg:
                gotoSearchMsg();
                break;
            case R.id.search_cloud:
                gotoSearchCloud();
                break;
            case R.id.search_file:
                gotoSearchFile();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a finishing screen is torn down. The fragment is removed only when the bus was
        // built, and the presenter is detached and the keyboard hidden in either case.
        if (isFinishing()) {
            if (mScopedEventBus != null) {
                mScopedEventBus.unregister(this);

                if (mSearchFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(mSearchFragment).commitAllowingStateLoss();
                }
            }
            if (mSearchPresenter != null) {
                mSearchPresenter.detachView(this);
            }
            KeyBoardUtils.hideKeyboard(this);
        }
    }
}
