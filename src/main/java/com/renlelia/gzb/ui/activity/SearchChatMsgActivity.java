/*
 * Searches the messages of one conversation, given as a GzbId in the "CHATWITH" extra. Each edit
 * of the search box goes to a GlobalSearchPresenter, which works on a private EventBus that the
 * SearchMsgFragment is registered on while the screen is resumed. There are two start modes: plain
 * browsing, and returning a result. In result mode, messages the caller preselected are handed
 * over through the static sPreSelected list and moved into the fragment in onResume. Pressing back
 * in result mode returns the fragment's jump-to message id as RESULT_OK, or RESULT_CANCELED when
 * it has none.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.gzbId.GzbId;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.GlobalSearchPresenter;
import com.renlelia.gzb.ui.fragment.search.SearchMsgFragment;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.GzbClearEditText;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 聊天界面查询聊天记录
 */
public class SearchChatMsgActivity extends BaseActivity {

    private final static String TAG = "SearchChatMsgActivity";

    private final static String RESULT_SELECTED_MSG_IDS = "RESULT_SELECTED_MSG_IDS";

    private final static String RESULT_SELECTED_MSG_ID = "RESULT_SELECTED_MSG_ID";

    /**
     * Static hand-off list that lives across the screen boundary.
     * startActivityForResultAndSelected fills it and onResume empties it, but only when the screen
     * was started in result mode.
     */
    private final static List<BaseMessage> sPreSelected = new LinkedList<>();

    private SearchMsgFragment mSearchMsgFragment;
    private GlobalSearchPresenter mGlobalSearchPresenter;
    private EventBus mScopedEventBus;

    public static void startActivity(Activity activity, GzbId chatWith) {
        Intent intent = new Intent(activity, SearchChatMsgActivity.class);
        intent.putExtra("CHATWITH", chatWith);
        intent.putExtra("IS_RETURN_SELECT_MSG", false);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * The preselected messages are added after the start call and are only read later, in the new
     * screen's onResume. A null or empty list adds nothing.
     */
    public static void startActivityForResultAndSelected(Activity activity, GzbId chatWith,
                                                         List<BaseMessage> selected, int requestCode) {
        Intent intent = new Intent(activity, SearchChatMsgActivity.class);
        intent.putExtra("CHATWITH", chatWith);
        intent.putExtra("IS_RETURN_SELECT_MSG", true);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);

        if (selected != null && !selected.isEmpty()) {
            sPreSelected.addAll(selected);
        }
    }

    public static List<String> parseResult(Intent data) {
        return data.getStringArrayListExtra(RESULT_SELECTED_MSG_IDS);
    }

    /**
     * Reads the message id that onBackPressed puts into a RESULT_OK result.
     */
    public static String parseResult2(Intent data) {
        return data.getStringExtra(RESULT_SELECTED_MSG_ID);
    }

    @Override
    protected void initViews() {
        // A bus built per screen keeps these search results away from subscribers on other
        // screens. The presenter is given this bus, and the fragment subscribes to it between
        // onResume and onPause.
        mScopedEventBus = EventBus.builder().build();
        mGlobalSearchPresenter = new GlobalSearchPresenter(this, mScopedEventBus);
        // After a recreation the fragment manager may already hold the fragment, so it is reused
        // and only given the new presenter. Otherwise a fresh one is added;
        // commitAllowingStateLoss lets the add go through even after state has been saved.
        mSearchMsgFragment = (SearchMsgFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (mSearchMsgFragment != null) {
            mSearchMsgFragment.setPresenter(mGlobalSearchPresenter);
        } else {
            mSearchMsgFragment = SearchMsgFragment.newInstance().setPresenter(mGlobalSearchPresenter);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    mSearchMsgFragment).commitAllowingStateLoss();
        }
        mGlobalSearchPresenter.attachView(this);

        ((GzbClearEditText)getViewById(R.id.search_edit))
                .addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The conversation is read from the intent on every edit, so without a CHATWITH
                // extra typing does nothing. Otherwise the full untrimmed text is searched,
                // including an empty string.
                GzbId chatWith = (GzbId) getIntent().getParcelableExtra("CHATWITH");
                if (chatWith != null) {
                    mGlobalSearchPresenter.searchMessages(String.valueOf(s), chatWith);
                }
            }
        });

        // The cancel button is handled by this activity's onClick, which treats it like back.
        getViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_chat_msg);

        initToolBar();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment receives bus events only while the screen is resumed; onPause unregisters
        // it.
        mScopedEventBus.register(mSearchMsgFragment);

        // Result mode only. The preselected messages are moved into the fragment once and null
        // entries are skipped. The list is then cleared so a later resume does not add them again,
        // and the fragment is switched into check mode.
        if (mSearchMsgFragment != null && getIntent().getBooleanExtra("IS_RETURN_SELECT_MSG", false)) {
            for (BaseMessage msg : sPreSelected) {
                if (msg != null) {
                    mSearchMsgFragment.addToSelected(msg);
                }
            }
            sPreSelected.clear();
            mSearchMsgFragment.setCheckMode(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScopedEventBus.unregister(mSearchMsgFragment);

        // Teardown runs only when the screen is really finishing, not on every pause. Calling
        // overridePendingTransition here applies the fade to the closing animation.
        if (isFinishing()) {
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            mGlobalSearchPresenter.detachView(this);
            KeyBoardUtils.hideKeyboard(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.cancel_btn:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In result mode, a non-empty jump-to id becomes RESULT_OK carrying that id; a null or
        // empty id gives RESULT_CANCELED. In plain mode no result is set.
        if (mSearchMsgFragment != null && getIntent().getBooleanExtra("IS_RETURN_SELECT_MSG", false)) {
            if (!TextUtils.isEmpty(mSearchMsgFragment.getJumpToMsgId())) {
                Intent data = new Intent();
                data.putExtra(RESULT_SELECTED_MSG_ID, mSearchMsgFragment.getJumpToMsgId());
                setResult(Activity.RESULT_OK, data);

            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
