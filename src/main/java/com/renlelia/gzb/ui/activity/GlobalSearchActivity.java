/*
 * Runs a search screen with three tabs, contacts, messages and files, each a fragment sharing one
 * GlobalSearchPresenter. The presenter is wired to a private EventBus instance, and only the
 * fragment on screen is registered on it, so search results reach just the visible tab. The
 * launching intent picks the starting tab and an optional keyword, which is filled in and searched
 * at once. After that, the text watcher sends a search type chosen by the current fragment.
 * Teardown of the bus, fragment and presenter happens in onPause when the activity is finishing.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.syvitec.utils.StringUtils2;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.GlobalSearchPresenter;
import com.renlelia.gzb.ui.fragment.search.SearchContactFragment;
import com.renlelia.gzb.ui.fragment.search.SearchFileFragment;
import com.renlelia.gzb.ui.fragment.search.SearchMsgFragment;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.GzbClearEditText;

import org.greenrobot.eventbus.EventBus;

public class GlobalSearchActivity extends BaseActivity {

    private static final String TAG = "GlobalSearchActivity";
    private static final String KEY_WORD = "SEARCH_KEY_WORD";
    /**
     * Tab codes carried in the "fragment_tag" extra. FRAGMENT_TAG is static, so the value read in
     * initViews is shared by every instance of this class.
     */
    public static int TAG_SEARCH_CONTACT = 0;
    public static int TAG_SEARCH_MESSAGE = 1;
    public static int TAG_SEARCH_FILE = 2;
    public static int FRAGMENT_TAG = TAG_SEARCH_CONTACT;
    private GzbClearEditText mEditQuery;

    private SearchContactFragment mSearchContactFragment;
    private SearchMsgFragment mSearchMsgFragment;
    private SearchFileFragment mSearchFileFragment;
    private CharSequence mKeyword;

    private Fragment mCurrentFragment;

    /**
     * Built per activity, separate from the default bus, so search events from this screen's
     * presenter stay within this screen.
     */
    private EventBus mScopedEventBus;
    private GlobalSearchPresenter mGlobalSearchPresenter;

    public static void startActivity(Activity activity) {
        startActivity(activity, TAG_SEARCH_CONTACT);
    }

    public static void startActivity(Activity activity, int fragmentTag) {
        startActivity(activity, fragmentTag, null);
    }

    /**
     * The keyword may be null. The one-argument and two-argument overloads default to the contact
     * tab and no keyword.
     */
    public static void startActivity(Activity activity, int fragmentTag, CharSequence keyword) {
        Intent intent = new Intent(activity, GlobalSearchActivity.class);
        intent.putExtra("fragment_tag", fragmentTag);
        intent.putExtra(KEY_WORD, keyword);

        activity.startActivity(intent);
    }
    //region LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);
        initViews();
        // setListeners runs after initViews, so the setText calls made while choosing the first
        // tab do not fire the text watcher; those tabs start their own search instead.
        setListeners();
    }

    @Override
    protected void initViews() {
        mScopedEventBus = EventBus.builder().build();
        mGlobalSearchPresenter = new GlobalSearchPresenter(this, mScopedEventBus);

        // All three fragments receive the same presenter that searches through mScopedEventBus.
        mSearchContactFragment = SearchContactFragment.newInstance().setPresenter(mGlobalSearchPresenter);
        mSearchContactFragment.setSearchMoreMessages(false);

        mSearchMsgFragment = SearchMsgFragment.newInstance().setPresenter(mGlobalSearchPresenter);
        mSearchFileFragment = SearchFileFragment.newInstance().setPresenter(mGlobalSearchPresenter);

        mGlobalSearchPresenter.attachView(this);
        mEditQuery = (GzbClearEditText) getViewById(R.id.search_edit);

        if (getIntent() != null) {
            // A tag other than the file or message code falls to the contact branch below; for
            // example a tag of 5 opens contacts.
            FRAGMENT_TAG = getIntent().getIntExtra("fragment_tag", TAG_SEARCH_CONTACT);
            mKeyword = getIntent().getCharSequenceExtra(KEY_WORD);
        } else {
            FRAGMENT_TAG = TAG_SEARCH_CONTACT;
        }
        if (FRAGMENT_TAG == TAG_SEARCH_FILE) {
            gotoSearchFile();
        } else if (FRAGMENT_TAG == TAG_SEARCH_MESSAGE) {
            gotoSearchMsg();
        } else {
            gotoSearchContact();
        }
    }

    @Override
    public void setListeners() {
        mEditQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int searchType = 0;
                Fragment cf = mCurrentFragment;
                // A search starts only when the trimmed query measures at least 2 by
                // getChineseAwareLength. Shorter input, including clearing the box, leaves the
                // current results as they are.
                if (StringUtils2.getChineseAwareLength(s.toString().trim()) >= 2) {
                    if (mGlobalSearchPresenter != null) {
                        // The search type follows the fragment on screen: contacts 249, messages
                        // 2, files 4. If none matches, the type stays 0.
                        if (mSearchContactFragment.equals(cf)) {
                            searchType = 249;
                        } else if (mSearchMsgFragment.equals(cf)) {
                            searchType = 2;
                        } else if (mSearchFileFragment.equals(cf)) {
                            searchType = 4;
                        }
                        mGlobalSearchPresenter.search(searchType, String.valueOf(s));
                    }
                }
            }
        });
        // Both buttons route to onClick, which treats them the same as the system back action.
        getViewById(R.id.cancel_btn).setOnClickListener(this);
        getViewById(R.id.btn_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    private void gotoSearchFile() {
        // The file tab always starts with an empty box and ignores the keyword from the intent.
        mEditQuery.setText(null);
        mEditQuery.setHint(getText(R.string.hint_search_file));
        switchSearchPattern(mSearchFileFragment);
    }

    private void gotoSearchMsg() {
        gotoSearchMsg(null);
    }

    public void gotoSearchMsg(CharSequence query) {

        // A keyword from the intent is put in the box with the cursor at its end. Otherwise the
        // box is cleared.
        if (!(mKeyword == null)) {
            mEditQuery.setText(mKeyword);
            mEditQuery.setSelection(mEditQuery.getText().length());
        } else {
            mEditQuery.setText(null);
        }
        mEditQuery.setHint(getText(R.string.hint_search_keyword));
        switchSearchPattern(mSearchMsgFragment);
        // This explicit search does not apply the watcher's minimum-length check; any non-empty
        // keyword is searched with type 2.
        if (!TextUtils.isEmpty(mKeyword)) {
            mGlobalSearchPresenter.search(2, String.valueOf(mKeyword));

        }
    }

    private void gotoSearchContact() {
        if (!(mKeyword == null)) {
            mEditQuery.setText(mKeyword);
            mEditQuery.setSelection(mEditQuery.getText().length());
        } else {
            mEditQuery.setText(null);
        }

        mEditQuery.setHint(getText(R.string.hint_search_contacts));
        // The fragment is switched, and so registered on the bus, before the search starts, so it
        // is subscribed when results are posted.
        switchSearchPattern(mSearchContactFragment);
        if (!TextUtils.isEmpty(mKeyword)) {
            mGlobalSearchPresenter.search(249, String.valueOf(mKeyword));
        }
    }


    private void switchSearchPattern(Fragment to) {
        if (to != null) {
            // Asking for the fragment already shown does nothing, so it is not registered twice or
            // replaced.
            if (!to.equals(mCurrentFragment)) {
                if (mCurrentFragment != null) {
                    // Only one fragment is registered at a time. The outgoing one is unregistered
                    // before the new one is registered.
                    mScopedEventBus.unregister(mCurrentFragment);
                }
                mScopedEventBus.register(to);
                // commitAllowingStateLoss lets this run from onPause, when the state may already
                // be saved.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, to)
                        .commitAllowingStateLoss();
                mCurrentFragment = to;
            }
        } else {
            // Passing null tears down the current tab: unregister it, remove it from the container
            // and clear the reference.
            if (mCurrentFragment != null) {
                mScopedEventBus.unregister(mCurrentFragment);
                getSupportFragmentManager().beginTransaction().remove(mCurrentFragment).commitAllowingStateLoss();
                mCurrentFragment = null;
            }
        }
    }

    @Override
    protected void initToolBar() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Cleanup runs only when the activity is finishing; a pause for any other reason keeps the
        // fragment registered and the presenter attached.
        if (isFinishing()) {
            if (mScopedEventBus != null) {
                mScopedEventBus.unregister(this);
                // Unregisters and removes the visible fragment through the null branch of
                // switchSearchPattern.
                switchSearchPattern(null);
            }
            if (mGlobalSearchPresenter != null) {
                mGlobalSearchPresenter.detachView(this);
            }
            KeyBoardUtils.hideKeyboard(this);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    //endregion
}
