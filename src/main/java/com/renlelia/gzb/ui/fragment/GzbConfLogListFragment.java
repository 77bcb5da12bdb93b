/*
 * Shows a conference call-log list and the conference history in a RecyclerView, with
 * pull-to-refresh, a progress indicator and an empty-state view. Views, listeners and the
 * presenter are set up only when the fragment first becomes visible to the user, and EventBus
 * registration comes after that. Loaded logs and history arrive as EventBus events on the main
 * thread; they feed the adapter and a static list that conference lookups search. Conference
 * finish, create and appointment-start events trigger a reload, and clicks are forwarded to the
 * hosting activity through its interaction listener.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfNotifyEvent;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.event.ConferenceEvent;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.MultipleCallLogsRecylerAdapter;
import com.renlelia.gzb.model.calllogadapter.CallLogDataSource;
import com.renlelia.gzb.presenter.ConfLogsPresenter;
import com.renlelia.gzb.redmind.RedMindManager;
import com.renlelia.gzb.view.GzbSwipeRefreshLayout;
import com.renlelia.gzb.view.ProgressLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbConfLogListFragment extends GzbBaseMainFragment implements MultipleCallLogsRecylerAdapter.IOnItemClickListener {

    private static final String TAG = "GzbConfLogListFragment";

    private MultipleCallLogsRecylerAdapter<BaseCallLogEntity> mAdapter;
    private CallLogDataSource mDataSource;

    private RecyclerView mCallHistoryRecyclerView;
    private GzbSwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressLayout mProgressLayout;
    private FrameLayout mResultLayout;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;

    private ConfLogsPresenter mConfLogsPresenter;
    /**
     * Static, so every instance of this fragment shares one list and its contents outlive a single
     * fragment; it is refilled only by the logs-loaded event.
     */
    private static List<BaseCallLogEntity> mConfList = new ArrayList<>();

    /**
     * Both flags start false, so the empty layout stays hidden until both the logs event and the
     * history event have reported empty results.
     */
    private boolean isConfListNull = false;
    private boolean isHistoryNull = false;

    /**
     * Set in onAttach and cleared in onDetach; callbacks check it for null because events and
     * clicks can arrive while no host is attached.
     */
    private GzbConfLogListFragment.IOnFragmentInteractionListener mListener;

    /**
     * The config is set on the field for immediate use and is also stored in the arguments bundle,
     * which Android keeps and restores when it recreates the fragment.
     */
    public static GzbConfLogListFragment newInstance(FragmentConfig fragmentConfig) {
        GzbConfLogListFragment fragment = new GzbConfLogListFragment();
        fragment.mFragmentConfig = fragmentConfig;
        Bundle args = new Bundle();
        args.putParcelable("arg_fragment_config", fragmentConfig);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Item-click callbacks are forwarded to the host when one is attached; vcard, details and call
     * clicks are ignored here.
     */
    @Override
    public void onNewConference() {
        if (mListener != null) {
            mListener.onNewConference();
        }
    }

    @Override
    public void onOpenVcard(String imaddr, String imid) {
    }

    @Override
    public void onShowConfHistory(int subType, Conference conf, boolean isShowHistory) {
        if (mListener != null) {
            mListener.onShowConfHistroy(subType, conf, isShowHistory);
        }
    }

    @Override
    public void showDetails(CallNumber number) {
    }

    @Override
    public void makeCall(CallNumber number) {
    }

    @Override
    protected void initViews() {
        // Relies on getView(), so it must run after onCreateView has returned; onFirstUserVisible
        // calls it.
        View root = getView();
        mEmptyLayout = (RelativeLayout) getViewById(root, R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(root, R.id.empty_textView);
        mEmptyTextView.setText(R.string.empty_list);

        mSwipeRefreshLayout = (GzbSwipeRefreshLayout) getViewById(root, R.id.swipe_refresh);
        mSwipeRefreshLayout.setSize(1);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light);
        mCallHistoryRecyclerView = (RecyclerView) getViewById(root, R.id.call_history_list);
        mCallHistoryRecyclerView.setHasFixedSize(true);
        // Removing the item animator stops change animations from flickering when the adapter is
        // reset with notifyDataSetChanged.
        mCallHistoryRecyclerView.setItemAnimator(null);

        mDataSource = new CallLogDataSource(getActivity());
        mAdapter = new MultipleCallLogsRecylerAdapter<>(this, mDataSource);
        // Conference mode makes the shared call-log adapter show conference entries.
        mAdapter.setConferenceMode(true);
        mCallHistoryRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        mResultLayout = (FrameLayout) getViewById(root, R.id.call_result_layout);
    }

    public void getConfList() {
        if (mConfLogsPresenter != null) {
            mConfLogsPresenter.loadConfLogs();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEvent confEvent) {
        // Only a finished conference, or a status notification of a newly created or started
        // scheduled conference, changes the list; other event types and notifications are ignored.
        switch (confEvent.getEventType()){
            case CONFFINISH:
                getConfList();
                break;

            case CONFSTATUS:
                if (confEvent.getNotifyEvent() == ConfNotifyEvent.CREATE ||
                        confEvent.getNotifyEvent() == ConfNotifyEvent.APPOINT_MEET_START) {
                    getConfList();
                }
                break;
        }
    }

    @Override
    public Conference getConferenceByConfId(String confId) {
        Conference conf = null;
        // Linear search that skips entities that are not Conferences. After a mismatch, conf is
        // reset to null so a miss returns null. Example: for [callLog, confA, confB] and B's id,
        // confA mismatches and is reset, confB matches and breaks, so confB is returned. An empty
        // list also returns null.
        for (BaseCallLogEntity entity : mConfList) {
            if (entity instanceof Conference) {
                conf = (Conference) entity;
                if (conf.getConfId().equals(confId)) {
                    break;
                }
                conf = null;
            }
        }

        return conf;
    }

    @Override
    protected void setListeners() {
        mResultLayout.setOnClickListener(this);
        mSwipeRefreshLayout
                .setOnRefreshListener(new GzbSwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getConfList();
                        // Stops the spinner after 3000 ms even if no logs event arrives; a
                        // logs-loaded event stops it sooner.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }, 3000);
                    }
                });
        mResultLayout.setOnClickListener(this);
    }

    private void setEmptyLayoutVisibility() {
        // Nothing changes while the list itself is hidden. The empty state needs both event
        // results empty and a data source with no entities.
        if (mCallHistoryRecyclerView.getVisibility() == View.VISIBLE) {
            if (isConfListNull && isHistoryNull && mDataSource.getEntityCount() <= 0) {
                mEmptyTextView.setText(R.string.empty_list);
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the interface, otherwise attaching fails with a
        // RuntimeException. The host is told which fragment attached.
        if (context instanceof GzbConfLogListFragment.IOnFragmentInteractionListener) {
            mListener = (GzbConfLogListFragment.IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mListener is non-null here because onAttach either sets it or throws.
        mListener.onDetachFragment(this);
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFragmentSelected() {
        if (mListener != null) {
            mListener.onShowSearchBar(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Logger.i(TAG, "onCreateView");
        // Inflated with no parent, so the layout's root layout params are not applied from a
        // container.
        View rootView = inflater.inflate(R.layout.gzb_fragment_phone, null);
        mProgressLayout = (ProgressLayout) getViewById(rootView, R.id.progress_layout);

        // Created here so setupPresenter, which runs later on first visibility, always has a
        // presenter.
        mConfLogsPresenter = new ConfLogsPresenter(getActivity());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initOnService();
    }

    private void setupPresenter() {
        Logger.i(TAG, "setupPresenter");
        // Attaching before loading lets the presenter reach this fragment. The progress indicator
        // stays up until the history event hides it.
        mConfLogsPresenter.attachFragment(this);
        mConfLogsPresenter.loadConfLogs();
        mConfLogsPresenter.refreshLogs();
        mProgressLayout.showProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the permission result to Permissions4M before the default handling.
        com.joker.api.Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        initViews();
        setListeners();
        setupPresenter();
        // Registration must follow initViews, because sticky events are delivered at once on
        // registration and their handlers call setEmptyLayoutVisibility, which reads the views
        // without null checks.
        getEventBus().register(this);
    }

    @Override
    protected void onUserVisible() {
        RedMindManager redMindManager = RedMindManager.getInstance();
        // Clears the red badge for the conference tab each time the fragment becomes visible.
        redMindManager.removeRedMind("call/conference");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Rebinds rows on resume, since the underlying data may have changed while paused.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters and detaches the presenter, so neither keeps sending events or updates to a
        // destroyed fragment.
        getEventBus().unregister(this);
        if (mConfLogsPresenter != null) {
            mConfLogsPresenter.detachFragment(this);
        }
    }

    // ================================================
    // Interfaces callback by presenters
    // ================================================

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(ConfLogsPresenter.ConfLogsLoadedEvent event) {
        // Replaces the contents of the shared static list instead of the reference, so conference
        // lookups see the latest logs.
        mConfList.clear();
        mConfList.addAll(event.confLogs);
        isConfListNull = CollectionUtils.isEmpty(mConfList);

        if (mAdapter != null) {
            // The adapter may still be null if this sticky event arrives before the views are
            // built; the flag and list above are still updated.
            mAdapter.setConfLogs(event.confLogs);
        }

        if (mSwipeRefreshLayout != null) {
            // Ends any pull-to-refresh spinner as soon as data arrives.
            mSwipeRefreshLayout.setRefreshing(false);
        }

        setEmptyLayoutVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(ConfLogsPresenter.ConfHistoryEvent event) {
        // Records whether history is empty, which together with the logs flag decides the empty
        // state.
        isHistoryNull = CollectionUtils.isEmpty(event.confHistory);

        if (mAdapter != null) {
            mAdapter.setConfHistory(event.confHistory);
        }

        if (mProgressLayout != null) {
            // Hides the progress indicator shown by setupPresenter, once history has loaded.
            mProgressLayout.hideProgress();
        }
        setEmptyLayoutVisibility();
    }

    /**
     * Uses the default bus; it is protected, so a subclass can supply another bus for both
     * registration and unregistration.
     */
    protected EventBus getEventBus() {
        return EventBus.getDefault();
    }

    /**
     * Adds conference actions to the base host contract. The host implements it, and it receives
     * history requests and new-conference clicks from this list.
     */
    public interface IOnFragmentInteractionListener extends GzbBaseMainFragment.IOnFragmentInteractionListener {
        void onShowConfHistroy(int subType, Conference conf, boolean isShowHistory);

        void onNewConference();

    }

}
