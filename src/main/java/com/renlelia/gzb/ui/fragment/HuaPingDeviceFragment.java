/*
 * Shows a two-pane screen: a tree of groups on the left and a list of camera channels for the
 * chosen group on the right. Groups come from the host activity, are given levels in loadData and
 * feed a tree adapter, and a click on a group starts a search in the nested presenter. The
 * presenter collects the group's id, plus cached descendant ids while mIsFetchChild is true. A
 * worker task then asks the host for devices and their channels. Results come back as a
 * LoadHPDeviceFinishEvent over EventBus and replace the list on the main thread, while
 * UpdateDeviceListEvent reruns the search for the current group.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DensityUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.HPDeviceGroupTreeAdapter;
import com.renlelia.gzb.adapter.HPDeviceRecycleAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.model.org.ContactInfo;
import com.renlelia.gzb.model.org.OrgNode;
import com.renlelia.gzb.model.org.OrgTree;
import com.renlelia.gzb.model.org.ProfileContactPair;
import com.renlelia.gzb.model.org.UserProfile;
import com.renlelia.gzb.presenter.BasePresenter;
import com.renlelia.gzb.ui.activity.VideoPlayerActivity;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.ProgressLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeConfigurationException;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class HuaPingDeviceFragment extends BaseFragment {

    private static final String TAG = HuaPingDeviceFragment.class.getSimpleName();
    private HPDeviceRecycleAdapter mCameraDeviceAdapter;
    private HPDeviceGroupTreeAdapter mTreeAdapter;
    private RecyclerView mOrgContactListView;
    private ProgressLayout mProgressLayout;
    /**
     * Results now shown in the list; filled only from LoadHPDeviceFinishEvent on the main thread
     * and handed to the adapter by refreshListViews.
     */
    private List<ProfileContactPair> mDeviceListByGroup = new CopyOnWriteArrayList<>();
    private TreeStateManager<OrgNode> mTreeManager = null;
    private SlidingPaneLayout mSlidingPaneLayout;
    private TreeViewList mTreeView;
    /**
     * Id of the last group clicked; it stays empty until the first click, and while it is empty
     * every UpdateDeviceListEvent starts a search.
     */
    private String mClickTag = "";
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private ProgressLayout mContactView;
    /**
     * Group searched last; it stays null until a click, and the presenter treats null as the top
     * of the tree.
     */
    private OrgNode mCurGroup;
    /**
     * Read by the presenter's getAllChildren; descendant group ids are gathered only while this is
     * true.
     */
    private  boolean mIsFetchChild = false;
    private IOnFragmentInteractionListener mLister;
    private HuaPingDevicePresenter mPresenter = null;

    public static HuaPingDeviceFragment newInstance(){
        HuaPingDeviceFragment fragment = new HuaPingDeviceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host supplies groups, devices and channels, so attaching to a context without the
        // interface fails with ClassCastException.
        if (context instanceof IOnFragmentInteractionListener) {
            mLister = (IOnFragmentInteractionListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view= inflater.inflate(R.layout.fragment_huaping_device, null);
        mProgressLayout = (ProgressLayout) getViewById(view, R.id.pv_device_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: loadData builds mTreeManager and mTreeAdapter, which initViews uses, and
        // initViews creates the list adapter and view that setListeners hooks into.
        mPresenter = new HuaPingDevicePresenter(this);

        mPresenter.attachView(this);
        // Registering delivers any sticky event already posted for these types to the onEvent
        // methods right away.
        EventBus.getDefault().register(this);

        loadData();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mSlidingPaneLayout = (SlidingPaneLayout) getViewById(getView(), R.id.slidingpanel_layout);
        mTreeView = (TreeViewList) getViewById(getView(), R.id.tvl_department);
        mTreeAdapter.setOnItemClickListener(new HPDeviceGroupTreeAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, Object data, int position) {
                TreeNodeInfo<OrgNode> departmentTreeNodeInfo = mTreeManager.getNodeInfo((OrgNode) data);
                // Only leaf nodes get the adapter reset; nodes with children are left to the
                // adapter's own handling.
                if (!departmentTreeNodeInfo.isWithChildren()) {
                    int index = mTreeView.getFirstVisiblePosition();
                    // 重新设置adapter并恢复滚动位置
                    mTreeView.setAdapter(mTreeAdapter);
                    mTreeView.setSelection(index);
                }
                // The node's id becomes the tag that departmentSearch compares with the last
                // click.
                String tag = departmentTreeNodeInfo.getId().getId();
                departmentSearch((OrgNode) data, tag);
            }
        });
        mTreeView.setAdapter(mTreeAdapter);

        // Passing null collapses the whole tree, so only top-level groups show at first.
        mTreeManager.collapseChildren(null);

        try {
            // Acts as a click on the first row so a group is handled as soon as the screen opens;
            // any exception is only printed.
            mTreeAdapter.handleItemClick(mTreeView, mTreeAdapter.getTreeId(0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设备列表
        mCameraDeviceAdapter = new HPDeviceRecycleAdapter(getActivity(), null);
        mOrgContactListView = (RecyclerView) getViewById(getView(), R.id.rv_device_list);
        mOrgContactListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mOrgContactListView.setHasFixedSize(true);
        mOrgContactListView.setAdapter(mCameraDeviceAdapter);

        mEmptyLayout = (RelativeLayout) getViewById(getView(), R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(getView(), R.id.empty_textView);
        mEmptyLayout.setOnClickListener(null);

        // Finds the same view as mProgressLayout; this reference is used only to resize it.
        mContactView = (ProgressLayout) getViewById(getView(), R.id.pv_device_list);
        ViewGroup.LayoutParams params = mContactView.getLayoutParams();
        // The list is made narrower than the screen by dip2px(70); for a 1080-pixel screen where
        // that gives 210, the width is 870.
        params.width = DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dip2px(getActivity(), 70.0F);
        mContactView.setLayoutParams(params);
        // A fade colour of 0 is fully transparent, so the pane is not dimmed while sliding.
        mSlidingPaneLayout.setSliderFadeColor(0);
    }

    @Override
    protected void setListeners() {
        mOrgContactListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard; returning false lets the touch go on
                // to scrolling and item clicks.
                KeyBoardUtils.hideKeyboard(getActivity());
                return false;
            }
        });
        mCameraDeviceAdapter.setOnItemClickListener(new HPDeviceRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, ProfileContactPair contact) {
                // Only channels whose contact sort order is 1 start playback; a click on any other
                // row is ignored.
                if(contact.getContact().getSortOrder() == 1) {
                    // The arguments are positional, so their order must match the parameters of
                    // VideoPlayerActivity.playVideo.
                    VideoPlayerActivity.playVideo(getContext(),contact.getProfile().getAddress(),contact.getProfile().getEmail(),"4222",contact.getProfile().getPhone(),String.valueOf(contact.getProfile().getAge()),contact.getProfile().getZipCode(),contact.getProfile().getFax(),String.valueOf(contact.getProfile().getRank()),contact.getContact().getJobTitle(),contact.getContact().getMobile());

                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(LoadHPDeviceFinishEvent event) {
        mProgressLayout.hideProgress();
        if (mDeviceListByGroup != null) {
            mDeviceListByGroup.clear();
        }
        mDeviceListByGroup.addAll(event.results);
        refreshListViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(UpdateDeviceListEvent event) {
        // Reruns the search for mCurGroup when no group has been clicked yet or the event names
        // the clicked group, passing false as fetchFromServer. Example: after a click on group
        // "a", an event for "b" is ignored.
        if (TextUtils.isEmpty(mClickTag) || mClickTag.equals(event.gid)) {
            mProgressLayout.showProgress();
            mPresenter.groupSearch(mCurGroup, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters early only when the fragment is going away for good, so a paused fragment
        // that is kept still receives events.
        if (isRemoving() || getActivity().isFinishing()) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check avoids unregistering a second time when onPause has already done it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // detachView also empties the presenter's group-id cache.
        mPresenter.detachView(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLister = null;
    }

    public void loadData() {
        List<OrgNode> orgNodes = new ArrayList<>();
        // With no host or no groups, the tree manager is still built empty and the adapter gets a
        // level count of 0.
        if (mLister != null) {
            orgNodes.addAll(mLister.getGroups());
        }
        try {
            HashMap<String, OrgNode> idMap = new HashMap<>();
            if (!CollectionUtils.isEmpty(orgNodes)) {
                OrgTree orgTree = new OrgTree();
                for (OrgNode orgNode : orgNodes) {
                    orgTree.addNode(orgNode);
                    idMap.put(orgNode.getId(), orgNode);
                }
                orgNodes.clear();
                // Replaces the input with OrgTree's flattened order, which TreeBuilder relies on
                // because sequentiallyAddNextNode attaches each node under the most recent node
                // one level higher.
                orgNodes.addAll(orgTree.flatten());
            }
            this.mTreeManager = new InMemoryTreeStateManager<>();

            TreeBuilder<OrgNode> treeBuilder = new TreeBuilder<>(this.mTreeManager);

            int maxLevel = -1;
            for (OrgNode orgNode : orgNodes) {
                try {
                    int level = this.getDerpatLevelByDepartment(idMap, orgNode);
                    maxLevel = Math.max(level, maxLevel);
                    treeBuilder.sequentiallyAddNextNode(orgNode, level);
                } catch (TreeConfigurationException e) {
                    e.printStackTrace();
                }
            }
            if(idMap != null){
                idMap.clear();
            }
            // The level count is the deepest level plus one; levels 0 to 2 give 3.
            mTreeAdapter = new HPDeviceGroupTreeAdapter(getActivity(), this.mTreeManager, maxLevel + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the node's ancestors found in idMap by following parent ids until one is missing.
     * Example: if C's parent is B, B's parent is A and A's parent is not loaded, C gets 2 and A
     * gets 0.
     */
    private int getDerpatLevelByDepartment(Map<String, OrgNode> idMap, OrgNode department) {
        int level = 0;
        while (true) {
            OrgNode parentDepatment = idMap.get(department.getParentId());
            if (parentDepatment != null) {
                ++level;
                department = parentDepatment;
                continue;
            }
            return level;
        }
    }

    public void departmentSearch(OrgNode orgNode, String tag) {
        // A repeat click on the same group returns early, so the list is not reloaded.
        if (!TextUtils.isEmpty(mClickTag) && mClickTag.equals(tag)) {
            Logger.d(TAG, "no need departmentSearch " + tag);
            return;
        }
        this.mClickTag = tag;
        this.mCurGroup = orgNode;
        mProgressLayout.showProgress();
        // true reaches SearchTask as fetchFromServer.
        mPresenter.groupSearch(orgNode,true);
    }

    /**
     * Hands the whole current list to the adapter, then shows the empty layout in place of the
     * list when there are no results.
     */
    public synchronized void refreshListViews() {
        if (mCameraDeviceAdapter != null) {
            mCameraDeviceAdapter.replaceDevices(mDeviceListByGroup);
            mCameraDeviceAdapter.notifyDataSetChanged();
        }
        if (mDeviceListByGroup.isEmpty()) {
            mOrgContactListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mOrgContactListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Keeps a reference to the host fragment to read mLister, mTreeManager and mIsFetchChild,
     * caches group-id lists per group and tracks one SearchTask at a time.
     */
    private static class HuaPingDevicePresenter extends BasePresenter<Fragment> {
        private final HuaPingDeviceFragment mHostFragment;
        private SearchTask mSearchTask = null;

        protected HuaPingDevicePresenter(@NonNull HuaPingDeviceFragment fragment) {
            super(fragment.getContext(), HuaPingDevicePresenter.class.getSimpleName());
            mHostFragment = fragment;
            mCache = new HashMap<>();
        }

       /**
        * Maps a group id, or "top" for no group, to that id followed by its descendant ids; filled
        * on first use and cleared in detachView.
        */
       private Map<String, List<String>> mCache;

        @Override
        public void attachView(@Nullable Fragment view) {
            super.attachView(view);
        }

        @Override
        public void detachView(@Nullable Fragment view) {
            super.detachView(view);
            if(mCache != null){
                mCache.clear();
            }
        }

        public void groupSearch(OrgNode orgNode,boolean mIsFetchChild) {
            // The previous task is cancelled and replaced. The boolean is passed on only as
            // fetchFromServer and does not change the descendant lookup.
            if (mSearchTask != null) {
                mSearchTask.cancel();
                mSearchTask = null;
            }
            mSearchTask = new SearchTask(getGroupIds(orgNode),mIsFetchChild);
            runOnWorkerThread(mSearchTask);
        }

        private List<String> getGroupIds(OrgNode group) {

            String key;
            if (null == group) {
                key = "top";
            } else {
                key = group.getId();
            }

             List<String> groupIds;
            // Example: group g1 with children g2 (which has child g4) and g3 gives [g1, g2, g4,
            // g3] when descendants are gathered, or [g1] otherwise. A cached list is reused as it
            // is.
            if (mCache.containsKey(key)) {
                groupIds = mCache.get(key);
            } else {
                groupIds = new ArrayList<>();
                groupIds.add(key);
                List<String> outList = getGroupIdsFromDTree(group);
                groupIds.addAll(outList);
                mCache.put(key, groupIds);
            }
            return groupIds;
        }

        @NonNull
        private List<String> getGroupIdsFromDTree(OrgNode group) {
            List<String> childList = new LinkedList<>();
            getAllChildren(group, childList);
            return childList;
        }

        /**
         * Walks depth first, adding each child's id before its own children's ids; a null node
         * asks the tree manager for the top-level nodes. An exception is printed and ends that
         * branch of the walk.
         */
        public void getAllChildren(Object depet, List<String> childList) {
            if (mHostFragment.mIsFetchChild) {
                try {
                    List<OrgNode> childDepetList = mHostFragment.mTreeManager.getChildren((OrgNode) depet);
                    for (OrgNode depetChild : childDepetList) {
                        childList.add(depetChild.getId());
                        getAllChildren(depetChild, childList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on a worker thread; its group ids and flag are fixed when it is built.
         */
        private class SearchTask extends TaskRunnable {
            private List<String> gids;
            private boolean mFetchFromServer;
            public SearchTask(List<String> groups,boolean fetchFromServer) {
                this.gids = groups;
               this. mFetchFromServer = fetchFromServer;
            }

            @Override
            protected void doRun() {
                LoadHPDeviceFinishEvent event = new LoadHPDeviceFinishEvent();
                // The host may already be detached; lister is then null and an empty result is
                // posted.
                final IOnFragmentInteractionListener lister = null != mHostFragment ? mHostFragment.mLister : null;
                if (null != gids && !gids.isEmpty() && lister != null) {
                    for (String gid : gids) {
                        List<UserProfile> deviceList = lister.getCameraDeviceByGroupId(gid,mFetchFromServer);
                        for (UserProfile profile : deviceList){
                            // The profile's avatar URL is what is passed as the device id for the
                            // channel lookup.
                            List<ContactInfo> channelList = lister.getDevicechannelByDeviceId(profile.getAvatarUrl(),mFetchFromServer);
                            for (ContactInfo channel : channelList){
                                ProfileContactPair pair = new ProfileContactPair(profile,channel);
                                event.results.add(pair);
                            }
                        }

                    }
                    // Sorted by profile signature, then by contact department for equal
                    // signatures, so pairs that share a signature sit together in department
                    // order.
                    Collections.sort(event.results, new Comparator<ProfileContactPair>() {
                        @Override
                        public int compare(ProfileContactPair e1, ProfileContactPair e2) {
                            if (e1.getProfile().getSignature().equals(e2.getProfile().getSignature())){
                                return e1.getContact().getDepartment().compareTo(e2.getContact().getDepartment());
                            }
                            return e1.getProfile().getSignature().compareTo(e2.getProfile().getSignature());
                        }
                    });
                }
                // Also posted when nothing was found, so the fragment hides its progress and can
                // show the empty layout.
                EventBus.getDefault().post(event);
            }
        }
    }


    /**
     * Carries one search's results from the worker task to the fragment.
     */
    private static class LoadHPDeviceFinishEvent {
        List<ProfileContactPair> results = new ArrayList<>();
    }

    /**
     * Posted elsewhere to ask for a refresh; gid is compared with the last clicked group's id.
     */
    public static class UpdateDeviceListEvent {

        private String gid;

        public UpdateDeviceListEvent(String gid) {
            this.gid = gid;
        }

        public void setGid(String gid) {
            this.gid = gid;
        }

    }

    /**
     * Implemented by the host activity. getGroups is called from loadData on the main thread, and
     * the two lookups are called from SearchTask on a worker thread.
     */
    public interface IOnFragmentInteractionListener {
         List<ContactInfo> getDevicechannelByDeviceId(String deviceId, boolean fetchFromServer);
         List<UserProfile> getCameraDeviceByGroupId(String groupId, boolean fetchFromServer);
         List<OrgNode> getGroups();

    }
}
