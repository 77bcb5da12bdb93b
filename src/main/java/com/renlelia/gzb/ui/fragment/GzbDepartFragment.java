/*
 * Shows a tenant's departments as an expandable tree and, when a department is tapped, loads its
 * members into a sibling contact fragment that it finds by tag. loadData runs off the main thread
 * and builds a new tree from the local department table. It then posts the new tree manager and
 * adapter to the main thread, where initViews and orgUpdate bind them and select either the
 * department passed as "gid" or the first row. A tap also queues a background version check that
 * may push an update task. mClickTag and mCurrentDepart remember the last searched department, so
 * a repeat tap is skipped and refresh can run the search again.
 */
package com.renlelia.gzb.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvitec.sdk.contact.UpdateDepartTask;
import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.contact.taskmanager.TaskQueue;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.dba.organization.OrgUpdateListHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.OrganizationTreeAdapter;
import com.renlelia.gzb.base.BaseFragment;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeConfigurationException;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * 部门树列表
 */
public class GzbDepartFragment extends BaseFragment {

    private static final String TAG = GzbDepartFragment.class.getSimpleName();

    private GzbOrgContactFragment mOrgContactfragment;

    /**
     * Department to expand on first display; when empty, the first row is selected instead.
     */
    private String mGid = "";
    private String mTenementId = "";
    /**
     * Both flags are reloaded from the tenant settings in loadData; these defaults apply only
     * until that runs.
     */
    private boolean mIsShowTopDepart = true;
    private boolean mIsFetchChild = true;
    /**
     * ID of the department whose members were last requested; empty means nothing has been
     * requested yet or a new query is being forced.
     */
    private String mClickTag = "";

    /**
     * Department last passed to a member search; refresh reuses it.
     */
    private Department mCurrentDepart = null;
    private View mView;
    private TreeViewList mTreeView;
    private OrganizationTreeAdapter mTreeAdapter;
    private TreeStateManager<Department> mTreeManager = null;
    /**
     * Host activity, set in onAttach, which rejects any activity that does not implement the
     * listener.
     */
    public DepartmentListener myActionObject = null;

    public interface DepartmentListener{
        public void onChangeDepartment();
    }

    /**
     * Arguments are stored under "tid" and "gid" and read back in onActivityCreated.
     */
    public static GzbDepartFragment newInstance(final String tid, final String gid) {
        final GzbDepartFragment fragment = new GzbDepartFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("tid", tid);
        bundle.putString("gid", gid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_depart, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (getArguments() != null) {
            mTenementId = getArguments().getString("tid");
            mGid = getArguments().getString("gid");
        }

        // loadData posts its own main-thread runnable that assigns mTreeManager and mTreeAdapter;
        // initViews is posted after it because it uses both.
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                // 初始化树
                loadData();
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                    }
                });
            }
        });
    }

    @Override
    protected void initViews() {
        mTreeView = (pl.polidea.treeview.TreeViewList) getViewById(mView, R.id.official_tree_list);
        mTreeAdapter.setOnItemClickListener(mOnClickListener);
        mTreeView.setAdapter(mTreeAdapter);

        // Passing null starts from the top of the tree, so every branch is closed before one path
        // is reopened.
        mTreeManager.collapseChildren(null);
        if (!TextUtils.isEmpty(mGid)) {
            expandSpecificDepartment(mGid);
        } else {
            // With no target department, row 0 is clicked; any failure, for example from
            // getTreeId, is only printed.
            try {
                // 默认选中第一项
                Object rootId = mTreeAdapter.getTreeId(0);
                mTreeAdapter.handleItemClick(mTreeView, rootId, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private OrganizationTreeAdapter.OnClickListener mOnClickListener = new OrganizationTreeAdapter.OnClickListener() {

        @Override
        public void onItemClick(View view, Object id, int position) {
            TreeNodeInfo treeNode = mTreeManager.getNodeInfo((Department) id);
            // For a leaf, setting the adapter again refreshes the rows, and restoring the first
            // visible position keeps the list from jumping back to the top.
            if (!treeNode.isWithChildren()) {
                int index = mTreeView.getFirstVisiblePosition();
                mTreeView.setAdapter(mTreeAdapter);
                mTreeView.setSelection(index);
            }
            final String clickTag = ((Department) treeNode.getId()).getID();
            // departmentSearch skips the request if this ID matches the last one searched.
            departmentSearch((Department) id, clickTag);

            ExecutorHelper.executeSerial(new TaskRunnable() {
                @Override
                protected void doRun() {
                    // Runs on the serial executor, so version reads and task pushes happen one at
                    // a time; an UpdateDepartTask is queued only when the stored department
                    // version differs from the version in the update list.
                    String orgUpdate = OrgUpdateListHelper.getVersion(((Department) id).getID());
                    if (!DepartmentsHelper.getVersion(((Department) id).getID()).equals(orgUpdate)) {
                        //更新
                        TaskQueue.getInstance().push(new UpdateDepartTask(((Department) id).getID(), ((Department) id), 0));
                    }
                }
            });
        }

    };

    @Override
    public void onAttach(Activity activity) {
        // The check runs before super, so a host without the listener fails at attach time rather
        // than on first use.
        if (!(activity instanceof DepartmentListener)) {
            throw new ClassCastException();
        }
        myActionObject = (DepartmentListener) activity;
        super.onAttach(activity);
    }

    /**
     * 获取部门所有的子节点
     * @param object 父节点
     * @param childrenIds 返回子节点id的集合
     */
    public void getAllChildren(Object object, List<String> childrenIds) {
        // Depth-first pre-order: each child's ID is added before its descendants. For example, A
        // with children B (which has child D) and C yields B, D, C in that child order. Nothing is
        // added when the tenant disables fetching children, and an exception is printed and ends
        // only the loop at the level where it happened.
        if (mIsFetchChild) {
            try {
                Collection<Department> children = mTreeManager.getChildren((Department) object);
                for (Department child : children) {
                    childrenIds.add(child.getID());
                    getAllChildren(child, childrenIds);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @desc: 展开树中指定部门的节点
     */
    private void expandSpecificDepartment(String depId) {
        Department parent = null;
        LinkedList<String> nodePath = getNodePath(depId);
        // When the top department is hidden, it is the builder's top node rather than a listed
        // row, so its path entry is skipped. For example, path [T, A, B] with the top hidden looks
        // for A among the top-level rows and expands it, then finds B among A's children, expands
        // it and clicks B.
        int startIndex = mIsShowTopDepart ? 0 : 1;

        for (int i = startIndex; i < nodePath.size(); i++) {
            // If a step is not found, parent becomes null and the next ID is searched among the
            // top-level rows again.
            parent = searchChildren(parent, nodePath.get(i));
            if (parent != null) {
                mTreeManager.expandDirectChildren(parent);
            }
        }

        // The click goes to the deepest department found, always with position 0.
        if (parent != null) {
            mTreeAdapter.handleItemClick(mTreeView, parent, 0);
        }
    }

    /**
     * Walks parent IDs in the local table until it reaches an empty parent, adding each at the
     * front so the list runs from the root down to depId.
     */
    private LinkedList<String> getNodePath(String depId) {
        LinkedList<String> path = new LinkedList<>();
        path.addFirst(depId);
        while (true) {
            depId = DepartmentsHelper.getParentId(depId);
            if (TextUtils.isEmpty(depId)) {
                break;
            }
            path.addFirst(depId);
        }
        return path;
    }

    /**
     * Linear scan of the direct children by ID; returns null when no child matches.
     */
    private Department searchChildren(Department parent, String moduleName) {
        Collection<Department> collection = mTreeManager.getChildren(parent);
        for (Department department : collection) {
            if (department.getID().equals(moduleName)) {
                return department;
            }
        }
        return null;
    }

    public void departmentSearch(final Department department, final String orgid) {
        // An empty mClickTag never matches, so after orgUpdate or refresh clears it the search
        // always runs.
        if (!TextUtils.isEmpty(mClickTag) && mClickTag.equals(orgid)) {
            Logger.d(TAG, "no need departmentSearch " + orgid);
        } else {
            mCurrentDepart = department;
            mClickTag = orgid;
            // The contact fragment is looked up by tag on first need and cached; if it is absent,
            // only the stored state is updated.
            if (mOrgContactfragment == null)
                mOrgContactfragment = (GzbOrgContactFragment) getFragmentManager().findFragmentByTag("orgContactfragment");
            if (mOrgContactfragment != null)
                mOrgContactfragment.asyncGetMembersInDepartments(department, 0, 20);
        }
    }

    @WorkerThread
    public void orgUpdate() {
        // Clearing mClickTag makes the following first-row click query the members again even if
        // the same department stays selected.
        mClickTag = "";
        loadData();
        // Posted after loadData's own post (made when the activity was alive), so by the time this
        // runs the fields hold the new tree.
        runOnWeakMainThread(new Runnable() {
            @Override
            public void run() {
                if (mTreeView != null)
                    mTreeView.setAdapter(mTreeAdapter);

                if (null != mTreeAdapter)
                    mTreeAdapter.setOnItemClickListener( mOnClickListener);
                if (null != mTreeManager) {
                    mTreeManager.collapseChildren(null);
                    try {
                        // 默认选中第一项
                        Object rootId = mTreeAdapter.getTreeId(0);
                        mTreeAdapter.handleItemClick(mTreeView, rootId, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 载入部门树数据
     */
    @WorkerThread
    public void loadData() {
        try {
            // A fresh manager is filled here and swapped in only on the main thread, so the
            // displayed tree is not changed while it is being built.
            final TreeStateManager<Department> treeManager = new InMemoryTreeStateManager<Department>();
            TreeBuilder<Department> treeBuilder = new TreeBuilder<>(treeManager);
            int level = 0;
            int levelTemp = -1;
            HashMap<String, Department> hashMap = DepartmentsHelper.getTenementDepartTree(mTenementId);
            mIsShowTopDepart = TenementHelper.isShowTopDepart(mTenementId);
            mIsFetchChild = TenementHelper.isFetchChild(mTenementId);

            for (Map.Entry<String, Department> departmentEntry : hashMap.entrySet()) {
                try {
                    Department department = departmentEntry.getValue();
                    // Level is the number of ancestors present in the map.
                    level = getDerpatLevelByDepartment(hashMap, department);
                    //第一层是否显示
                    if (0 == level && !mIsShowTopDepart) {
                        // A hidden top department becomes the builder's top node and is not listed
                        // as a row.
                        treeBuilder.setTopNode(department);
                        continue;
                    }
                    //计算level层次
                    if (!mIsShowTopDepart)
                        level = level - 1;
                    // levelTemp tracks the highest shifted level. For example, departments at
                    // levels 0, 1 and 2 with the top hidden become (skipped), 0 and 1, so
                    // levelTemp ends at 1 and the adapter receives 2; starting at -1, an empty
                    // table gives 0.
                    levelTemp = Math.max(level, levelTemp);
                    // Each node is placed relative to the previously added one by its level; a
                    // TreeConfigurationException for one department is caught, so the remaining
                    // departments are still added.
                    treeBuilder.sequentiallyAddNextNode(department, level);
                } catch (TreeConfigurationException e) {
                    e.printStackTrace();
                }
            }

            hashMap.clear();
            // The adapter needs a live activity as its context; otherwise nothing is posted and
            // the old tree stays in place.
            if(getActivity()!=null && !getActivity().isDestroyed()) {
                final OrganizationTreeAdapter treeAdapter = new OrganizationTreeAdapter(getActivity(), treeManager, ++levelTemp);
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mTreeManager = treeManager;
                        mTreeAdapter = treeAdapter;
                        if (mTreeView != null)
                            mTreeView.setAdapter(mTreeAdapter);
                    }
                });
            }

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Example: C's parent is B, B's parent is A, and A's parent is not in the map, so C is level 2
     * and A is level 0; any ancestor outside this tenant's map ends the count.
     */
    protected int getDerpatLevelByDepartment(final Map<String, Department> hashMap, Department department) {
        int level = 0;
        while (true) {
            Department parent = hashMap.get(department.getParentID());
            if (null == parent) {
                break;
            } else {
                level++;
                department = parent;
            }
        }
        return level;
    }

    public void refresh(String id) {
        // Acts only when id contains the last searched ID; clearing mClickTag first defeats
        // departmentSearch's duplicate check, so the current department's members are requested
        // again.
        if (id.contains(mClickTag)) {
            String orgId = mClickTag;
            mClickTag = "";
            departmentSearch(mCurrentDepart, orgId);
        }
    }
}
