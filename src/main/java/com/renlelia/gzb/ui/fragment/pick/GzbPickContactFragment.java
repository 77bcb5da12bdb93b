/*
 * Shows a list of pickable entries in a RecyclerView whose data comes from a PickPresenter
 * supplied through setLoadDataPresenter. onActivityCreated does the setup in order: it reads the
 * pick type, count limits and empty-text tip from the arguments, builds the list and empty views,
 * registers with EventBus, then attaches itself to the presenter and asks it to reload. Loaded
 * items reach the fragment as a PickResult event on the main thread. That event hides the loading
 * indicator, switches between the list and the empty layout, and hands the items to the adapter.
 * The host activity must implement IPickMemberListener; it receives selection callbacks through
 * the adapter and is notified on detach.
 */
package com.renlelia.gzb.ui.fragment.pick;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.pick.PickListAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IPickMemberListener;
import com.renlelia.gzb.listener.IPickRefreshListener;
import com.renlelia.gzb.presenter.pick.PickPresenter;
import com.renlelia.gzb.presenter.pick.PickResult;
import com.renlelia.gzb.view.ProgressLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbPickContactFragment extends BaseFragment implements IPickRefreshListener {

    private static final String TAG = GzbPickContactFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private PickListAdapter mPickMemberAdapter = null;
    private ProgressLayout mProgressLayout;

    private IPickMemberListener mPickMemberListener;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;

    /**
     * These defaults match the fallbacks used in onActivityCreated, so a fragment without
     * arguments behaves as if built with these values.
     */
    private int mPickType = 2;
    private int mMaxCnt = Integer.MAX_VALUE;
    private int mMinCnt = -1;
    private String mTips = "";

    /**
     * The settings are stored in the argument Bundle so they survive fragment re-creation. They
     * are read back only in onActivityCreated, so the fields hold their defaults before then.
     */
    public static GzbPickContactFragment newInstance(int type, int maxCount, int minCount, String tip) {
        GzbPickContactFragment fragment = new GzbPickContactFragment();
        Bundle args = new Bundle();
        args.putInt("pick_type", type);
        args.putInt("pick_max_count", maxCount);
        args.putInt("pick_min_count", minCount);
        args.putString("empty_tips", tip);
        fragment.setArguments(args);
        return fragment;
    }

    private PickPresenter mLoadDataPresenter = null;

    /**
     * Call this before onActivityCreated, which is the only place the presenter is attached and
     * reloaded. If it is never set, nothing starts a load and the loading indicator stays up until
     * a PickResult arrives.
     */
    public void setLoadDataPresenter(PickPresenter loadDataPresenter) {
        this.mLoadDataPresenter = loadDataPresenter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment fails at attach time because both the adapter and onDetach use the host as
        // the listener.
        if (context instanceof IPickMemberListener) {
            mPickMemberListener = (IPickMemberListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PickMemberListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The loading indicator shown here is cleared only by onLoadDataFinishedEvent.
        View view = inflater.inflate(R.layout.fragment_recycler_view, null);
        mProgressLayout = getViewById(view, R.id.progress_layout);
        mProgressLayout.showLoading();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mPickType = getArguments().getInt("pick_type", 2);
            mMaxCnt = getArguments().getInt("pick_max_count", Integer.MAX_VALUE);
            mMinCnt = getArguments().getInt("pick_min_count", -1);
            mTips = getArguments().getString("empty_tips", "");
        }

        Logger.d(TAG, "onActivityCreated, mPickType: " + mPickType + ", mMaxCnt: " + mMaxCnt);
        // Views and the adapter are created before registering because a sticky PickResult can be
        // delivered during register(), and its handler uses them.
        initViews();

        EventBus.getDefault().register(this);

        if (mLoadDataPresenter != null) {
            // The presenter is attached before reload so it already has this fragment as its view
            // when loading starts.
            mLoadDataPresenter.attachView(this);
            mLoadDataPresenter.reload();
        }

    }

    @Override
    protected void initViews() {
        mRecyclerView = getViewById(getView(), R.id.recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The adapter starts with no items; they arrive later through replaceItems.
        mPickMemberAdapter = new PickListAdapter(getActivity(), null, mPickType, mMaxCnt);
        mPickMemberAdapter.setMemberListener(mPickMemberListener);


        mRecyclerView.setAdapter(mPickMemberAdapter);

        mEmptyLayout = getViewById(getView(), R.id.empty_layout);
        mEmptyTextView = getViewById(getView(), R.id.empty_textView);
        // This default empty message is replaced by the tip argument when the tip is non-empty.
        mEmptyTextView.setText(R.string.phone_empty_tips);
        // Setting a null listener still makes the layout clickable, so taps on the empty area are
        // consumed with no action.
        mEmptyLayout.setOnClickListener(null);
        if (!TextUtils.isEmpty(mTips)) {
            mEmptyTextView.setText(mTips);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters early only when the fragment is leaving for good. onDestroyView covers the
        // remaining cases.
        if (isRemoving() || (getActivity().isFinishing())) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isRegistered guard is needed because onPause may already have unregistered this
        // subscriber.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is optional and may never have been set.
        if (mLoadDataPresenter != null) {
            mLoadDataPresenter.detachView(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPickMemberListener != null) {
            mPickMemberListener.onDetachFragment(this);
        }
    }

    /**
     * Because the subscription is sticky, a PickResult posted before registration is still
     * delivered. MAIN mode lets the handler touch views. Null or empty items show the empty layout
     * instead of the list. The items go to the adapter in both cases, including null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadDataFinishedEvent(PickResult event) {
        mProgressLayout.hideLoading();
        if (event.items == null || event.items.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }


        mPickMemberAdapter.replaceItems(event.items);
    }

    @UiThread
    @Override
    public synchronized void refreshListViews() {
        if (mPickMemberAdapter != null) {
            mPickMemberAdapter.notifyDataSetChanged();
        }
    }
}
