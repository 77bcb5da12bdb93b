/*
 * Lets the user pick contacts by browsing groups: a tree of the groups from the GroupTree argument
 * sits beside a list of the tapped group's members. onActivityCreated reads the arguments, creates
 * the nested presenter, registers with EventBus, builds the tree state in loadData and then the
 * views, which opens the first row. Tapping a group starts a SearchTask on a worker thread that
 * turns the group's children into Vcards and posts a LoadContactsFinishEvent. On the main thread
 * that event refills mGroupContactList, the list the member adapter shares. The select-all
 * checkbox runs a SelectAllTask that adds or removes members in the SDK's shared pick list, and
 * its completion event refreshes the host's gallery and the member list.
 */
package com.renlelia.gzb.ui.fragment.pick;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickGroupTreeDataSource;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DensityUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.GroupTreeAdapter;
import com.renlelia.gzb.adapter.pick.VcardListAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IPickMemberListener;
import com.renlelia.gzb.listener.IPickOrgContactListener;
import com.renlelia.gzb.presenter.BasePresenter;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.ProgressLayout;

import java.util.ArrayList;
import java.util.HashMap;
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

public class GzbPickGroupTreeFragment extends BaseFragment implements IPickOrgContactListener {

    private final static String TAG = GzbPickGroupTreeFragment.class.getSimpleName();

    private PickGroupTreeDataSource.GroupTree mGroupTree;
    /**
     * The adapter, the presenter's SelectAllTask and the event handlers all share this one list
     * instance. Copy-on-write lets the worker thread iterate it while the main thread clears and
     * refills it.
     */
    private List<Vcard> mGroupContactList = new CopyOnWriteArrayList<>();

    /**
     * This is built in loadData and stays null until then; initViews dereferences it.
     */
    private TreeStateManager<PickGroupTreeDataSource.Group> mTreeManager = null;
    private GroupTreeAdapter<PickGroupTreeDataSource.Group> mTreeAdapter;
    private VcardListAdapter mPickOrgContactAdapter;
    private RecyclerView mOrgContactListView;
    private TreeViewList mTreeView;
    private ProgressLayout mContactView;
    private ProgressLayout mProgressLayout;
    private SlidingPaneLayout mSlidingPaneLayout;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private IPickMemberListener mPickMemberListener;
    private CheckBox mSelectAllCheckBox;
    private int mPickType = 2;
    private int mMaxCnt = Integer.MAX_VALUE;
    private int mMinCnt = -1;
    private boolean mSupportSelectAll = false;
    /**
     * Holds the id of the last group whose members were requested. groupSearch ignores a repeated
     * tap on that same group.
     */
    private String mClickTag = "";

    /**
     * groupTree must be non-null, because onActivityCreated calls getId() on it before anything
     * else uses it.
     */
    public static GzbPickGroupTreeFragment newInstance(PickGroupTreeDataSource.GroupTree groupTree, int pickType, int maxCount, int minCount, boolean supportAll) {
        GzbPickGroupTreeFragment fragment = new GzbPickGroupTreeFragment();
        Bundle args = new Bundle();
        args.putParcelable("group_tree", groupTree);
        args.putInt("pick_type", pickType);
        args.putInt("pick_max_count", maxCount);
        args.putInt("pick_min_count", minCount);
        args.putBoolean("support_all", supportAll);
        fragment.setArguments(args);
        return fragment;
    }

    private PickGroupTreePresenter mPresenter = null;

    public GzbPickGroupTreeFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // pv_contact_list is fetched again as mContactView in initViews, so both fields refer to
        // the same ProgressLayout.
        View view = inflater.inflate(R.layout.fragment_pick_org_contact, null);
        mProgressLayout = getViewById(view, R.id.pv_contact_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mGroupTree = getArguments().getParcelable("group_tree");
            mPickType = getArguments().getInt("pick_type", 2);
            mMaxCnt = getArguments().getInt("pick_max_count", Integer.MAX_VALUE);
            mMinCnt = getArguments().getInt("pick_min_count", -1);
            mSupportSelectAll = getArguments().getBoolean("support_all", false);
        }

        Logger.d(TAG, "onActivityCreated, mGroupTreeId: " + mGroupTree.getId() + ", mPickType: " + mPickType + ", mMaxCnt: " + mMaxCnt);
        mPresenter = new PickGroupTreePresenter(this);
        mPresenter.attachView(this);
        EventBus.getDefault().register(this);
        // loadData must run before initViews, which uses the mTreeAdapter and mTreeManager that
        // loadData creates.
        loadData();
        initViews();
        setListeners();

    }

    @Override
    protected void initViews() {
        mSlidingPaneLayout = getViewById(getView(), R.id.slidingpanel_layout);

        // The adapter receives the shared mGroupContactList itself and this fragment as its
        // IPickOrgContactListener.
        mPickOrgContactAdapter = new VcardListAdapter(getActivity(), this, mGroupContactList, mPickType, mMaxCnt);
        mPickOrgContactAdapter.setMemberListener(mPickMemberListener);

        mOrgContactListView = getViewById(getView(), R.id.rv_pick_org_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mOrgContactListView.setLayoutManager(layoutManager);
        mOrgContactListView.setHasFixedSize(true);
        mOrgContactListView.setAdapter(mPickOrgContactAdapter);

        mEmptyLayout = getViewById(getView(), R.id.empty_layout);
        mEmptyTextView = getViewById(getView(), R.id.empty_textView);
        mEmptyLayout.setOnClickListener(null);

        mSelectAllCheckBox = getViewById(getView(), R.id.checkbox_all);

        // Select-all is offered only for pick type 2 with supportAll set. refreshListViews later
        // also hides it while the member list is empty.
        if (mPickType == 2 && mSupportSelectAll) {
            mSelectAllCheckBox.setVisibility(View.VISIBLE);
        } else {
            mSelectAllCheckBox.setVisibility(View.GONE);
        }

        mContactView = getViewById(getView(), R.id.pv_contact_list);
        ViewGroup.LayoutParams layoutParams = mContactView.getLayoutParams();
        // The contact pane is the screen width minus 70dp. For example, on a 1080px-wide screen
        // where 70dp is 210px, the pane is 870px wide.
        layoutParams.width = DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dp2px(getActivity(), 70.0F);
        mContactView.setLayoutParams(layoutParams);

        // A fade color of 0 is fully transparent, so the tree is not dimmed when the pane slides
        // over it.
        mSlidingPaneLayout.setSliderFadeColor(0);

        mTreeView = getViewById(getView(), R.id.tvl_department);

        // For a node without children, the adapter is set again to redraw the tree. setAdapter
        // resets the scroll, so the first visible position is saved and restored. In every case
        // the node's id then drives groupSearch.
        mTreeAdapter.setOnItemClickListener(new GroupTreeAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, Object item, int position) {

                TreeNodeInfo<PickGroupTreeDataSource.Group> treeNodeInfo = mTreeManager.getNodeInfo((PickGroupTreeDataSource.Group) item);
                if (!treeNodeInfo.isWithChildren()) {
                    int index = mTreeView.getFirstVisiblePosition();
                    mTreeView.setAdapter(mTreeAdapter);
                    mTreeView.setSelection(index);
                }

                String id = treeNodeInfo.getId().getId();
                groupSearch((PickGroupTreeDataSource.Group) item, id);
            }
        });

        mTreeView.setAdapter(mTreeAdapter);
        // A null parent collapses the tree back to its top-level nodes. Row 0 is then passed to
        // the adapter's click handling, and any exception from that is only printed.
        mTreeManager.collapseChildren(null);
        try {
            mTreeAdapter.handleItemClick(mTreeView, mTreeAdapter.getTreeId(0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No load event has filled the member list yet, so this hides the checkbox;
        // refreshListViews shows it again once members are present.
        processSelectAll();
    }

    @Override
    protected void setListeners() {
        // Touching the member list hides the soft keyboard. Returning false leaves the touch to
        // the list's normal handling.
        mOrgContactListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyBoardUtils.hideKeyboard(getActivity());
                return false;
            }
        });

        mSelectAllCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only for a user tap. This keeps setChecked calls from
                // processSelectAll, and the reset below, from starting a task.
                if (mSelectAllCheckBox.isPressed()) {
                    // If the pick list already holds mMaxCnt or more, checking is undone and the
                    // host gets the current count. For example, with mMaxCnt 50 and 50 picked,
                    // nothing is added. Unchecking always goes to the presenter.
                    if (isChecked && mPickMemberListener != null && isChecked &&
                            GzbIMClient.getInstance().contactModule().getPickList().getCount() >= mMaxCnt) {
                        mSelectAllCheckBox.setChecked(false);
                        mPickMemberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                    } else {
                        mPresenter.processAllSelected(isChecked, mMaxCnt);
                    }
                }
            }
        });
    }

    /**
     * SearchTask posts this from a worker thread; the subscriber receives it on the main thread.
     */
    private static class LoadContactsFinishEvent {
        List<Vcard> results = new ArrayList<Vcard>();
    }

    /**
     * The shared list is replaced in place, not reassigned, so the adapter and later tasks see the
     * new members. refreshListViews also recomputes the select-all state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadOrgContactFinishedEvent(LoadContactsFinishEvent event) {
        mProgressLayout.hideLoading();

        if (mGroupContactList != null) {
            mGroupContactList.clear();
            mGroupContactList.addAll(event.results);
        }

        refreshListViews();
    }

    private static class ProcessAllSelectFinishEvent {
        boolean isChecked;
    }

    /**
     * The gallery update passes null with the checked flag and then a full refresh. Both
     * visibility branches below keep the empty layout hidden, so an empty group shows neither the
     * list nor a message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onProcessAllSelectFinishedEvent(ProcessAllSelectFinishEvent event) {
        mPickMemberListener.updateGalleryView(null, event.isChecked, true);
        mPickMemberListener.refreshGalleryAndTitle();

        if (mPickOrgContactAdapter != null) {
            mPickOrgContactAdapter.notifyDataSetChanged();
        }

        if (mGroupContactList.isEmpty()) {
            mOrgContactListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.GONE);
        } else {
            mOrgContactListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }

        if (mPickType == 2 && mSupportSelectAll && !mGroupContactList.isEmpty()) {
            mSelectAllCheckBox.setVisibility(View.VISIBLE);
        } else {
            mSelectAllCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // As in the contact fragment, this unregisters early only when the fragment is leaving for
        // good. onDestroyView's isRegistered check handles the rest.
        if (isRemoving() || (getActivity().isFinishing())) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching also clears the presenter's id cache.
        mPresenter.detachView(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPickMemberListener != null) {
            mPickMemberListener.onDetachFragment(this);
        }
    }

    /**
     * Builds the tree in memory under a synthetic "top" node and adds each group from the
     * GroupTree in list order at level 0. A group rejected with TreeConfigurationException is
     * skipped after its stack trace is printed.
     */
    public void loadData() {
        try {
            mTreeManager = new InMemoryTreeStateManager<PickGroupTreeDataSource.Group>();
            final TreeBuilder<PickGroupTreeDataSource.Group> treeBuilder = new TreeBuilder<PickGroupTreeDataSource.Group>(
                    mTreeManager);
            treeBuilder.setTopNode(new PickGroupTreeDataSource.Group("top", "group", "0"));
            for (PickGroupTreeDataSource.Group group : mGroupTree.getGroupList()) {
                try {
                    treeBuilder.sequentiallyAddNextNode(group, 0);
                } catch (TreeConfigurationException e) {
                    e.printStackTrace();
                }
            }
            mTreeAdapter = new GroupTreeAdapter<>(getActivity(), mTreeManager, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processSelectAll() {
        // isAllSelected starts true, so a list whose members are all picked stays checked.
        // isEditable becomes true only if some member is unpicked or a picked entry is editable.
        // For example, three picked members, none editable, leave the box checked but disabled.
        boolean isAllSelected = true, isEditable = false;
        for (Vcard vcard : mGroupContactList) {
            BasePickEntity pickList = GzbIMClient.getInstance().contactModule().getPickList()
                    .getEntryById(vcard.getUserId());

            if (pickList == null) {
                // an unpicked contact leaves "select all" usable
                isAllSelected = false;
                isEditable = true;
                break;
            } else if (pickList.isEditable()) {
                isEditable = true;
            }
        }


        // An empty list hides the checkbox and leaves its checked and enabled state untouched.
        if (mGroupContactList.isEmpty()) {
            mSelectAllCheckBox.setVisibility(View.GONE);
        } else {
            mSelectAllCheckBox.setChecked(isAllSelected);
            mSelectAllCheckBox.setEnabled(isEditable);
        }
    }

    /**
     * After remembering the id, the search runs asynchronously: loading is hidden right after the
     * task starts, and the refresh runs on the list groupSearch has just cleared. The members
     * appear when LoadContactsFinishEvent arrives.
     */
    public void groupSearch(PickGroupTreeDataSource.Group group, String id) {
        if (!TextUtils.isEmpty(mClickTag) && mClickTag.equals(id)) {
            Logger.d(TAG, "no need groupSearch " + id);
        } else {
            mClickTag = id;
            mProgressLayout.showLoading();
            mPresenter.groupSearch(group);
            mProgressLayout.hideLoading();
            refreshListViews();
        }
    }

    @Override
    public synchronized void refreshListViews() {
        // Select-all state is recomputed first, from the current member list and the pick list,
        // before the adapter gets the same list.
        processSelectAll();

        if (mPickOrgContactAdapter != null) {
            mPickOrgContactAdapter.replaceVcards(mGroupContactList);
            mPickOrgContactAdapter.notifyDataSetChanged();
        }

        if (mGroupContactList.isEmpty()) {
            mOrgContactListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.GONE);
        } else {
            mOrgContactListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }

        if (mPickType == 2 && mSupportSelectAll && !mGroupContactList.isEmpty()) {
            mSelectAllCheckBox.setVisibility(View.VISIBLE);
        } else {
            mSelectAllCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps at most one pending search and one pending select-all task: each new request cancels
     * the previous one before starting. Results return to the fragment only through EventBus
     * events.
     */
    private static class PickGroupTreePresenter extends BasePresenter<Fragment> {

        private final GzbPickGroupTreeFragment mHostFragment;
        private Map<String, List<String>> mCache;
        private SearchTask mSearchTask = null;
        private SelectAllTask mSelectAllTask = null;

        PickGroupTreePresenter(@NonNull GzbPickGroupTreeFragment fragment) {
            super(fragment.getContext(), PickGroupTreePresenter.class.getSimpleName());
            mHostFragment = fragment;
            mCache = new HashMap<>();
        }

        @Override
        public void attachView(@Nullable Fragment view) {
            super.attachView(view);
        }

        @Override
        public void detachView(@Nullable Fragment view) {
            super.detachView(view);
            // The cache is emptied whenever a view detaches.
            if (mCache != null) {
                mCache.clear();
            }
        }

        void groupSearch(PickGroupTreeDataSource.Group group) {
            if (mSearchTask != null) {
                mSearchTask.cancel();
                mSearchTask = null;
            }

            mSearchTask = new SearchTask(group);
            runOnWorkerThread(mSearchTask);
            // The member list is cleared on the calling thread right after the task is queued; the
            // task fills the results through its event, not this list.
            mHostFragment.mGroupContactList.clear();
        }

        public void processAllSelected(boolean isChecked, int mMaxCnt) {
            if (mSelectAllTask != null) {
                mSelectAllTask.cancel();
                mSelectAllTask = null;
            }

            // The task gets the live shared list, not a copy. It iterates whatever snapshot the
            // CopyOnWriteArrayList holds when the loop starts.
            mSelectAllTask = new SelectAllTask(isChecked, mMaxCnt, mHostFragment.mGroupContactList);
            runOnWorkerThread(mSelectAllTask);
        }

        private static class SearchTask extends TaskRunnable {

            private PickGroupTreeDataSource.Group mGroup;

            public SearchTask(PickGroupTreeDataSource.Group group) {
                mGroup = group;
            }

            /**
             * For each child, the task uses the cached simple Vcard or builds one from a
             * private-type JID and the child's name. Each Vcard is added to the SDK's group-tree
             * data source. The event is posted even for a null group, with empty results.
             */
            @Override
            protected void doRun() {
                LoadContactsFinishEvent event = new LoadContactsFinishEvent();
                if (mGroup != null) {
                    for (PickGroupTreeDataSource.Children children : mGroup.getChildrenList()) {
                        Vcard vcard = GzbIMClient.getInstance().contactModule().getCachedSimpleVcard(children.getId());
                        if (vcard == null) {
                            vcard = new Vcard(GzbIdUtils.generateJid(children.getId(), GzbIdType.PRIVATE));
                            vcard.setNickName(children.getName());
                        }
                        GzbIMClient.getInstance().contactModule().getPickGroupTreeDataSource().addVcard(vcard);
                        event.results.add(vcard);
                    }
                }

                EventBus.getDefault().post(event);
            }
        }

        private static class SelectAllTask extends TaskRunnable {

            private boolean isChecked;
            private List<Vcard> mVcardList;
            private int mMaxCnt;

            SelectAllTask(boolean isChecked, int mMaxCnt, List<Vcard> vcardList) {
                this.isChecked = isChecked;
                this.mMaxCnt = mMaxCnt;
                this.mVcardList = vcardList;
            }

            /**
             * Unchecking removes each member's editable entry from the pick list. Checking adds
             * members not already picked until the count reaches mMaxCnt. For example, with max
             * 10, 8 picked and 5 unpicked members, two are added and the loop stops. members is
             * taken once before the loop, so entries added during it are not reflected there.
             */
            @Override
            protected void doRun() {
                List<String> members = GzbIMClient.getInstance().contactModule().getPickList().getAllPickedEntryIds();
                for (Vcard vcard : mVcardList) {
                    String userId = vcard.getUserId();
                    if (!isChecked) {
                        GzbIMClient.getInstance().contactModule().getPickList().removeEditableEntry(userId);
                    } else if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= mMaxCnt) {
                        break;
                    } else if (!members.contains(userId)) {
                        GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(userId, true));
                    }

                }

                ProcessAllSelectFinishEvent event = new ProcessAllSelectFinishEvent();
                event.isChecked = isChecked;
                EventBus.getDefault().post(event);
            }
        }
    }
}
