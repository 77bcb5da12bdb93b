/*
 * Lists three display languages (simplified Chinese, traditional Chinese and US English) and
 * passes the one the user picks to the host activity as a Locale. The adapter is built when the
 * view is created, with the language saved in preferences marked as current. The host is told when
 * the fragment attaches and detaches and must implement the nested interface.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.LanguageSwitchListAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 功能描述: 切换语言
 */
public class LanguageSwitchListFragment extends BaseFragment implements LanguageSwitchListAdapter.OnSwitchLanguageListener {

    public static final String TAG = "LanguageSwitchListFragment";

    private RecyclerView mLanguageRecyclerView;

    /**
     * Set in onAttach and cleared in onDetach; selection callbacks are dropped while it is null.
     */
    private IOnFragmentInteractionListener mListener;

    public LanguageSwitchListFragment() {
    }

    public static LanguageSwitchListFragment newInstance() {
        LanguageSwitchListFragment fragment = new LanguageSwitchListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void initViews() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            // Registers this fragment with the host; onDetach reports the matching detach.
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDetachFragment(this);
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    protected void onFirstUserVisible() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gzb_fragment_language_switch_list, container, false);
        setupLanguageList(view);
        return view;
    }

    private void setupLanguageList(View view) {
        mLanguageRecyclerView = (RecyclerView) getViewById(view, R.id.ryv_language_list);
        mLanguageRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLanguageRecyclerView.setHasFixedSize(true);
        // Without an item animator, moving the mark to another row updates with no animation.
        mLanguageRecyclerView.setItemAnimator(null);
        Context context = view.getContext();
        mLanguageRecyclerView.setAdapter(createLanguageAdapter(context));
    }

    @NonNull
    private LanguageSwitchListAdapter createLanguageAdapter(Context context) {
        LanguageSwitchListAdapter adapter = new LanguageSwitchListAdapter(context);

        // Capacity 3 matches the three entries added below.
        List<LanguageSwitchListAdapter.LanguageEntity> languageEntityList = new ArrayList<>(3);
        // Entry for the saved language; it is used only to find a match in the list and is never
        // added to it.
        LanguageSwitchListAdapter.LanguageEntity defaultLanguage = new LanguageSwitchListAdapter.LanguageEntity(
                SharePreHelper.getLanguageFromPreference(context),"DEFAULT_LANGUAGE",null);


        LanguageSwitchListAdapter.LanguageEntity simplifiedChinese = new LanguageSwitchListAdapter.LanguageEntity(
                Locale.SIMPLIFIED_CHINESE, "简体中文", null);
        LanguageSwitchListAdapter.LanguageEntity traditionalChinese = new LanguageSwitchListAdapter.LanguageEntity(
                Locale.TRADITIONAL_CHINESE, "繁體中文", null);
        LanguageSwitchListAdapter.LanguageEntity english = new LanguageSwitchListAdapter.LanguageEntity(
                Locale.US, "English", null);
        languageEntityList.add(simplifiedChinese);
        languageEntityList.add(traditionalChinese);
        languageEntityList.add(english);
        // contains relies on LanguageEntity's equals; when the saved language matches none of the
        // three, simplified Chinese is marked.
        adapter.setEntries(languageEntityList, languageEntityList.contains(defaultLanguage) ? defaultLanguage : simplifiedChinese);
        // Listening starts after the stored language is marked, so marking it is not taken as a switch.
        adapter.setOnSwitchLanguageListener(this);
        return adapter;
    }

    @Override
    public void onSelectLanguage(LanguageSwitchListAdapter.LanguageEntity entry) {
        // Called by the adapter when a row is chosen; only the entry's Locale is passed on, and
        // what to do with it is up to the host.
        Logger.i(TAG, "#onSelectLanguage: " + entry);
        if (null != mListener) {
            mListener.passPreferredLanguage(entry.getLocale());
        }
    }

    /**
     * Adds the language callback to the base attach and detach callbacks.
     */
    public interface IOnFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void passPreferredLanguage(Locale preferredLanguage);
    }

}
