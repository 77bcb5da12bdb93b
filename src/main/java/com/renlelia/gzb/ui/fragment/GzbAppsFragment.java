package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.utils.ThemeUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.AppsAdapter;
import com.renlelia.gzb.model.webapp.AppAgentGroup;
import com.renlelia.gzb.presenter.AppsPresenter;
import com.renlelia.gzb.redmind.RedMindManager;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.utils.IntentUtils;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * {@link GzbAppsFragment.IOnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link GzbAppsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GzbAppsFragment extends GzbBaseMainFragment {
    public static final String TAG = "GzbAppsFragment";

    private IOnFragmentInteractionListener mListener;
    private ProgressBar mLoadingView;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private RecyclerView mMultiContactRecyclerView;
    private AppsPresenter mPresenter;

    /**
     * False for three seconds after a web app opens; mEnableAppsRunnable sets it back to true.
     */
    private boolean mAppsClickable = true;
    private Runnable mEnableAppsRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-enables taps only while the fragment is still attached to an activity.
            if (getActivity() != null){
                mAppsClickable = true;
            }
        }
    };
    /**
     * Bound to the main looper so the re-enable runs on the UI thread, where taps are handled.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public GzbAppsFragment() {
        // Required empty public constructor
    }

    public static GzbAppsFragment newInstance(FragmentConfig fragmentConfig) {
        GzbAppsFragment fragment = new GzbAppsFragment();
        // Stores the config on the instance for immediate use and in the arguments, from which
        // GzbBaseMainFragment.onCreate reads it back.
        fragment.mFragmentConfig = fragmentConfig;

        Bundle args = new Bundle();
        args.putParcelable(ARG_FRAGMENT_CONFIG, fragmentConfig);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The single point through which the fragment reaches EventBus to register and unregister.
     */
    protected EventBus getEventBus() {
        return EventBus.getDefault();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time unless the host implements the listener, and tells the host this
        // fragment is attached; onDetach reverses this.
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null){
            mListener.onDetachFragment(this);
            mListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered on view creation and unregistered only in onDestroy. A second view created
        // before onDestroy keeps that registration, as EventBus rejects a second register of the
        // same subscriber.
        if (!getEventBus().isRegistered(this)) {
            getEventBus().register(this);
        }

        // A new presenter is built each time a view is created, attached to this fragment and
        // asked to reload; its result arrives through onEvent.
        mPresenter = new AppsPresenter(getContext());
        mPresenter.attachFragment(GzbAppsFragment.this);
        mPresenter.reloadAppAgents();
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
    }

    /**
     * Called when this tab is selected; the apps tab asks the host to show the search bar.
     */
    @Override
    public void onFragmentSelected() {
        if (mListener != null){
            mListener.onShowSearchBar(true);
        }
    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Guarded because registration happens only in onViewCreated, which may never have run.
        if (getEventBus().isRegistered(this)){
            getEventBus().unregister(this);
        }

        if (mPresenter != null){
            // Detaching and dropping the presenter keeps it from referring to this fragment after
            // destruction.
            mPresenter.detachFragment(GzbAppsFragment.this);
            mPresenter = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gzb_fragment_apps, container, false);

        setupProgressLoading(view);
        setupList(view);

        return view;
    }

    @Override
    protected void initViews() {

    }

    private void setupProgressLoading(View view) {
        mLoadingView = (ProgressBar) getViewById(view, R.id.progress_loading);

        // Sets the progress bar color, else default color will be applied
        int themeAccentColor = ThemeUtils.getAccentColor(view.getContext(),
                R.attr.colorAccent, R.color.green_009688);
        Drawable progressDrawable = new CircularProgressDrawable(themeAccentColor,
                getResources().getDimension(R.dimen.circular_progress_border));
        mLoadingView.setIndeterminateDrawable(progressDrawable);
    }

    private void setupList(View view) {
        mEmptyLayout = (RelativeLayout) getViewById(view, R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(view, R.id.empty_textView);
        mEmptyTextView.setText(R.string.empty_list);
        mMultiContactRecyclerView = (RecyclerView) getViewById(view, R.id.ryv_apps_list);
        RecyclerView recyclerView = mMultiContactRecyclerView;
        // Set the adapter
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setHasFixedSize(true);
        //close the default animator
        recyclerView.setItemAnimator(null);

        // Only the RecyclerView holds the adapter; getAppsAdapter fetches it back when data
        // arrives.
        final AppsAdapter multiContactAdapter = new AppsAdapter();
        recyclerView.setAdapter(multiContactAdapter);

        multiContactAdapter.setOnAppAgentClickListener(new AppsAdapter.IOnAppAgentClickListener() {
            @Override
            public void onAppAgentClick(AppAgent appAgent) {
                // Checked on every tap. Any state other than CONNECTED shows a network toast and
                // opens nothing.
                if (GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED) {
                    ToastUtils.showToast(getContext(), R.string.network_wrong, Toast.LENGTH_SHORT);
                    return;
                }
                GzbAppsFragment.this.onAppAgentClick(appAgent);
            }
        });
    }

    private void onAppAgentClick(AppAgent appAgent) {
        if (!TextUtils.isEmpty(appAgent.getUrl()) && appAgent.getUrl().startsWith("gzb://")) { //Gzb Native App
            if (appAgent.getUrl().equals("gzb://native/conference/create")){
                if (mListener != null) {
                    mListener.onCreateConference();
                }
            }else if (appAgent.getUrl().equals("gzb://native/huaping/openVideo")){
                if (mListener != null) {
                    mListener.onOpenHuaPingVideo();
                }
            }else{
                    ToastUtils.showToast(getContext(), R.string.str_tips_cannot_open, Toast.LENGTH_SHORT);
            }
        } else {// WebApps
            // Web app taps are throttled. The first tap clears the flag and schedules the
            // re-enable after 3000 ms, and taps in between are logged and ignored. Removing
            // pending callbacks first keeps a single timer.
            if (!mAppsClickable){
                Logger.w(TAG, "apps disabled");
                return;
            }
            mAppsClickable = false;
            mMainHandler.removeCallbacks(mEnableAppsRunnable);
            mMainHandler.postDelayed(mEnableAppsRunnable, 3000);
            Logger.i(TAG, "click app:"+appAgent.getName());
            // The stored URL has its domain rewritten from the server address before it is opened.
            String url = GzbIMClient.mServerAddr.replaceUrlDomain(appAgent.getUrl());
            // INNER show mode opens the page in AppWebViewActivity, flagged as a web app; any
            // other mode hands the URL to the outer browser.
            if (appAgent.getShowMode() == AppAgent.ShowMode.INNER) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_web_app", true);
                bundle.putString("web_url", url);
                startActivity(IntentUtils.openWebView(getActivity(), AppWebViewActivity.class, bundle));
            } else {
                AppWebViewActivity.openOuterBrowser(getActivity(),url);
            }
        }
    }

    private AppsAdapter getAppsAdapter() {
        return (AppsAdapter) mMultiContactRecyclerView.getAdapter();
    }

    /**
     * Main-thread handler for the presenter's result. It hides the spinner, hands the groups to
     * the adapter even when they are null, and shows the empty view when there are none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(AppsPresenter.AppAgentsEvent event) {
        mLoadingView.setVisibility(View.GONE);

        List<AppAgentGroup> appAgents = event.appAgents;
        AppsAdapter multiContactAdapter = getAppsAdapter();
        multiContactAdapter.setItems(appAgents);

        if (appAgents == null || appAgents.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        }else{
            mEmptyLayout.setVisibility(View.GONE);
        }
        notifyAppAgentChanged(appAgents);
    }

    /**
     * Scans all groups for an Android-available agent that is new or has a notification. If one is
     * found, the badge is set to 1 only while this tab is not visible to the user; if none is
     * found, the badge is removed.
     */
    private void notifyAppAgentChanged(List<AppAgentGroup> appAgentGroups) {
        boolean found = false;
        // A null list is scanned as empty, so it removes the badge.
        for (AppAgentGroup appAgentGroup : appAgentGroups == null ? Collections.<AppAgentGroup>emptyList() : appAgentGroups) {
            for (AppAgent appAgent : appAgentGroup.getAgents()) {
                if (AppAgent.ClientType.isAndroidAvailable(appAgent.getClientType())
                        && (appAgent.isNew() || appAgent.isNotify())) {
                    found = true;
                    // Leaves only the inner loop; the outer loop keeps running, but found stays
                    // true.
                    break;
                }
            }
        }

        if (found) {
            if (!getUserVisibleHint()) {
                RedMindManager.getInstance().updateNumber("webapps", 1);
            }
        } else {
            RedMindManager.getInstance().removeRedMind("webapps");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface IOnFragmentInteractionListener extends GzbBaseMainFragment.IOnFragmentInteractionListener {
        void onCreateConference();
        void onOpenHuaPingVideo();
    }

    private static class NativeConferenceApp {
        public static final Uri CONF_URI = Uri.parse("gzb://native/conference");
        public static final Uri CONF_CREATE_URI = CONF_URI.buildUpon()
                .appendEncodedPath("create")
                .build();
    }
}
