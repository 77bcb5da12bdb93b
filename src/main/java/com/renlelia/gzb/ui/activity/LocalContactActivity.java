/*
 * Shows the local contacts in a list grouped by first letter, with a side letter bar, and swaps to
 * a search result list while the search box has text. onCreate builds the toolbar, views and
 * listeners, creates a private EventBus, passes it to GlobalSearchPresenter, and then starts
 * LocalContactsPresenter loading. Loaded contacts arrive as a sticky event.
 * generateSectionAndLetter turns them into Pair2 rows tagged with a section letter and fills
 * mAlphaIndexer, so the letter bar can scroll to the first row of each letter. Search results
 * arrive as a separate event and decide which of the contact list, the result list or the
 * no-result page is visible.
 */
package com.renlelia.gzb.ui.activity;

import android.annotation.SuppressLint;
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

import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.LocalContactAdapter;
import com.renlelia.gzb.adapter.search.SearchResultAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.GlobalSearchPresenter;
import com.renlelia.gzb.presenter.LocalContactsPresenter;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.GzbClearEditText;
import com.renlelia.gzb.view.GzbLetterListView;
import com.renlelia.gzb.view.Pair2;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalContactActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Intent extra key; when present, its CharSequence replaces the default toolbar title in
     * initToolBar.
     */
    public static final String EXTRA_TITLE = "extra_title";
    private static final String TAG = "LocalContactActivity";
    private RecyclerView mLocalContactsListView;
    private LocalContactAdapter mLocalContactAdapter;
    private List<LocalContact> mLocalContacts = new ArrayList<>();

    // 搜索结果列表
    private RecyclerView mSearchList;
    private SearchResultAdapter mSearchResultListAdapter;
    // 搜索 无结果页
    private RelativeLayout mSearchEmpty;

    private GzbClearEditText mGzbClearEditText;

    private EventBus mEventBus;

    private TextView mEmptyTextView;
    private LocalContactsPresenter mPresenter;
    private GlobalSearchPresenter mGlobalSearchPresenter;

    // 侧边字母管理
    protected GzbLetterListView mLetterListView; // 右侧字母选择器
    /**
     * Section letters in the order they are first met while walking the contact list; cleared and
     * rebuilt on every load.
     */
    protected List<String> mLetterList = new ArrayList<String>();// 所有字符的头

    /**
     * Maps a section letter to the index of the first contact with it; for pinyin "Alice", "Amy",
     * "Bob" it holds {"A"=0, "B"=2}.
     */
    protected HashMap<String, Integer> mAlphaIndexer = new HashMap<String, Integer>();// 根据首字母索引到联系人的位置

    /**
     * Holds one Pair2 per contact in the same order, so a contact's index in the loaded list is
     * also its index here.
     */
    private List<Pair2> mLocalContactSectionList;
    //通讯录列表布局
    private RelativeLayout mContactListRl;
    //空数据的展示
    private RelativeLayout mEmptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_contact);

        initToolBar();
        initViews();
        setListeners();

        // Registered before either presenter exists and before loadAllContacts runs, so a result
        // posted to this bus while loading is not lost.
        mEventBus = EventBus.builder().build();
        mEventBus.register(this);

        mGlobalSearchPresenter = new GlobalSearchPresenter(this, mEventBus);
        mGlobalSearchPresenter.attachView(this);

        // Load data
        mPresenter = new LocalContactsPresenter(this);
        mPresenter.attachActivity(this);
        mPresenter.loadAllContacts();
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyBoardUtils.hideKeyboard(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Presenters are detached and dropped, and the bus is unregistered, so no event reaches
        // this activity after it is destroyed.
        mGlobalSearchPresenter.detachView(this);
        mGlobalSearchPresenter = null;

        mPresenter.detachActivity(this);
        mPresenter = null;

        mEventBus.unregister(this);
    }

    /**
     * Sticky, so registering also delivers the last such event already posted to this bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void LoadLocalContactsFinishEvent(LocalContactsPresenter.LocalContactsEvent2 event){
        Logger.d(TAG, "LoadLocalContactsFinishEvent: " +event.contacts.size());
        // The rows and the letter index must be rebuilt before setItems, because setItems reads
        // the freshly assigned mLocalContactSectionList.
        generateSectionAndLetter(event.contacts);
        mLocalContactAdapter.setItems(mLocalContactSectionList);

        //检索小于10 个的话不显示字母检索列表
        if(mLocalContactSectionList.size() < 10){
            if(mLetterListView != null){
                mLetterListView.setVisibility(View.GONE);
            }
        }else{
            if(mLetterListView != null){
                mLetterListView.setVisibility(View.VISIBLE);
            }
        }

        if(mLocalContactSectionList.size() == 0){
            mEmptyLayout.setVisibility(View.VISIBLE);
        }else{
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        // Both lists are set up here, before setListeners runs, because the listeners use
        // mGzbClearEditText, mSearchList, mLetterListView and mContactListRl.
        setUpLocalContactList();
        setUpSearchList();
        mLetterListView = (GzbLetterListView) getViewById(R.id.letter_list);
        mLetterListView.init(this);
        mContactListRl = (RelativeLayout) getViewById(R.id.section_list_layout);
        mEmptyLayout = (RelativeLayout) getViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(R.id.empty_textView);
        mEmptyTextView.setText(R.string.no_local_contact);
    }


    private void setUpSearchList() {
        mSearchList = (RecyclerView) getViewById(R.id.search_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mSearchList.setLayoutManager(layoutManager);
        mSearchList.setHasFixedSize(true);
        mSearchList.setItemAnimator(null);
        mSearchResultListAdapter = new SearchResultAdapter();
        mSearchList.setAdapter(mSearchResultListAdapter);

        mGzbClearEditText = (GzbClearEditText) getViewById(R.id.search_edit);
        mSearchEmpty = (RelativeLayout) getViewById(R.id.search_empty_layout);
    }



    public void setUpLocalContactList(){
        mLocalContactsListView = (RecyclerView) getViewById(R.id.contact_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mLocalContactsListView.setLayoutManager(layoutManager);
        mLocalContactsListView.setHasFixedSize(true);
        mLocalContactsListView.setItemAnimator(null);
        mLocalContactAdapter = new LocalContactAdapter(this);
        // Starts empty so the adapter is attached before any data arrives; the real rows come in
        // LoadLocalContactsFinishEvent.
        mLocalContactAdapter.setItems(Collections.EMPTY_LIST);
        mLocalContactsListView.setAdapter(mLocalContactAdapter);
    }

    @Override
    protected void setListeners() {

        mGzbClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box restores the contact list and hides both search views. Any
                // non-empty text, even spaces, starts a search whose outcome is handled in
                // onEvent.
                if (TextUtils.isEmpty(editable)) {
                    mContactListRl.setVisibility(View.VISIBLE);
                    mSearchList.setVisibility(View.GONE);
                    mSearchEmpty.setVisibility(View.GONE);
                } else {
                    mGlobalSearchPresenter.search(32, editable.toString());
                }
            }
        });

        mLetterListView.setOnTouchLetterChangedListener(new GzbLetterListView.OnTouchLetterChangedListener() {
            @Override
            public void onTouchLetterChanged(String s) {
                // Letters with no contacts have no entry in the index, so touching them leaves the
                // list where it is.
                if (mAlphaIndexer.get(s) != null) {
                    int position = mAlphaIndexer.get(s);
                    mLocalContactsListView.scrollToPosition(position);
                }
            }
        });

    }

    @SuppressLint("DefaultLocale")
    public void generateSectionAndLetter(List<LocalContact> contacts){

        char currentLetter = '\0';

        mLocalContactSectionList = new ArrayList<Pair2>();
        mAlphaIndexer.clear();
        mLetterList.clear();

        for(int i = 0; i < contacts.size(); i++){
            char letter = '\0';
            Pair2 localContactSection;
            LocalContact contact = contacts.get(i);

            // A contact whose upper-cased, trimmed pinyin does not start with A–Z goes to the '#'
            // section; this includes empty pinyin. Only the first contact of a run records '#' in
            // the index and letter list.
            if (!contact.getPinYin().toUpperCase().trim().matches("^[A-Z]+.*$")) {
                if(currentLetter !=  '#'){
                    letter = '#';
                    mAlphaIndexer.put(String.valueOf(letter), i);
                    mLetterList.add(letter + "");

                    currentLetter = letter;
                }
                localContactSection = new Pair2(contact,currentLetter + "");
            }
            else {
                // Otherwise the section letter is the first character of the upper-cased pinyin;
                // for example, "bob" gives 'B'.
                letter = contact.getPinYin().equals("") ?
                        ' ' : contact.getPinYin().toUpperCase().charAt(0);
                localContactSection = new Pair2(contact,currentLetter + "");

                // A letter different from the previous row's letter opens a new section at index
                // i.
                if (letter != currentLetter) {
                    mAlphaIndexer.put(letter + "", i);
                    mLetterList.add(letter + "");

                    currentLetter = letter;
                }
                // The row is tagged after currentLetter is updated, so the first contact of a
                // section already carries its own letter.
                localContactSection = new Pair2(contact, currentLetter + "");

            }
            mLocalContactSectionList.add(localContactSection);
        }
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolbar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        this.setSupportActionBar(toolbar);

        toolbar.setTitle(getResources().getString(R.string.local_contacts));

        toolbar.setRightLayoutVisibility(View.GONE);

        toolbar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // This runs after the resource title is set, so the extra wins whenever it is present.
        if (this.hasTitleExtra(this.getIntent())) {
            toolbar.setTitle(this.getTitleExtra(this.getIntent()));
        }
    }

    protected boolean hasTitleExtra(Intent intent) {
        return intent.hasExtra(EXTRA_TITLE);
    }

    protected CharSequence getTitleExtra(Intent intent) {
        return intent.getCharSequenceExtra(EXTRA_TITLE);
    }

    @Override
    protected void initOnService() {

    }


    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.tab_back:
                finish();
                break;

            default:
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalSearchPresenter.SearchResultEvent event) {
        Logger.i(TAG, String.valueOf(event.results));

        // Null or empty results show the no-result page and also hide the contact list, which
        // comes back only when the search text is cleared.
        if (event.results != null && event.results.size() > 0) {
            // 搜索无结果页不可见
            mSearchEmpty.setVisibility(View.GONE);

            mContactListRl.setVisibility(View.GONE);
            mSearchList.setVisibility(View.VISIBLE);

            // 搜索结果提交给列表
            LinkedList results = new LinkedList<>(event.results);

            mSearchResultListAdapter.setItems(results);

        } else {
            mSearchEmpty.setVisibility(View.VISIBLE);
            mContactListRl.setVisibility(View.GONE);
            mSearchList.setVisibility(View.GONE);
        }
    }
}
