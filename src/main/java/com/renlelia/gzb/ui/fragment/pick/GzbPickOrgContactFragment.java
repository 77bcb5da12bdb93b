package com.renlelia.gzb.ui.fragment.pick;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickDepart;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.DCMapsTable;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DensityUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.OrganizationTreeAdapter;
import com.renlelia.gzb.adapter.pick.VcardListAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IPickMemberListener;
import com.renlelia.gzb.listener.IPickOrgContactListener;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.ProgressLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeConfigurationException;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Picks members of one company: its department tree on the left and, on the right, the members of
 * the tapped department, with an optional "select all". When departments may be picked
 * (supportDepart), a long press on a department adds or removes the whole department.
 */
public class GzbPickOrgContactFragment extends BaseFragment implements IPickOrgContactListener {

    private static final String TAG = GzbPickOrgContactFragment.class.getSimpleName();

    private String mTid = "";
    private int mPickType = 2;
    private int mMaxCnt = Integer.MAX_VALUE;
    private int mMinCnt = -1;
    private boolean mSupportDepart = false;
    private boolean mSupportSelectAll = false;

    /**
     * Copy-on-write: worker tasks iterate it while the main thread refills it.
     */
    private final List<Vcard> mDepartContactList = new CopyOnWriteArrayList<>();

    private TreeStateManager<Department> mTreeManager;
    private OrganizationTreeAdapter mTreeAdapter;
    private VcardListAdapter mContactAdapter;
    private TreeViewList mTreeView;
    private RecyclerView mContactListView;
    private ProgressLayout mProgressLayout;
    private SlidingPaneLayout mSlidingPaneLayout;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private CheckBox mSelectAllCheckBox;
    private IPickMemberListener mPickMemberListener;

    /**
     * Id of the department shown; tapping it again does not reload.
     */
    private String mClickTag = "";
    private TaskRunnable mLoadTask;

    /**
     * @param tid             company whose departments are shown
     * @param pickType        2 picks several entries, otherwise one
     * @param maxCount        most entries in the pick list
     * @param minCount        fewest entries in the pick list
     * @param supportDepart   whole departments may be picked
     * @param supportSelectAll "select all" is offered over a department's members
     */
    public static GzbPickOrgContactFragment newInstance(String tid, int pickType, int maxCount, int minCount,
                                                        boolean supportDepart, boolean supportSelectAll) {
        GzbPickOrgContactFragment fragment = new GzbPickOrgContactFragment();
        Bundle args = new Bundle();
        args.putString("tid", tid);
        args.putInt("pick_type", pickType);
        args.putInt("pick_max_count", maxCount);
        args.putInt("pick_min_count", minCount);
        args.putBoolean("support_depart", supportDepart);
        args.putBoolean("support_all", supportSelectAll);
        fragment.setArguments(args);
        return fragment;
    }

    public GzbPickOrgContactFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IPickMemberListener) {
            mPickMemberListener = (IPickMemberListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement PickMemberListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pick_org_contact, container, false);
        mProgressLayout = getViewById(view, R.id.pv_contact_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String tid = args.getString("tid");
            mTid = tid == null ? "" : tid;
            mPickType = args.getInt("pick_type", 2);
            mMaxCnt = args.getInt("pick_max_count", Integer.MAX_VALUE);
            mMinCnt = args.getInt("pick_min_count", -1);
            mSupportDepart = args.getBoolean("support_depart", false);
            mSupportSelectAll = args.getBoolean("support_all", false);
        }
        Logger.d(TAG, "onActivityCreated, tid: " + mTid + ", mPickType: " + mPickType + ", mMaxCnt: " + mMaxCnt);
        initViews();
        setListeners();
        mProgressLayout.showLoading();
        // The tree is read from the database off the main thread.
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final TreeStateManager<Department> manager = new InMemoryTreeStateManager<>();
                final int levels = buildTree(manager);
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showTree(manager, levels);
                    }
                });
            }
        });
    }

    @Override
    protected void initViews() {
        View view = getView();
        mSlidingPaneLayout = getViewById(view, R.id.slidingpanel_layout);
        mSlidingPaneLayout.setSliderFadeColor(0);
        mTreeView = getViewById(view, R.id.tvl_department);

        mContactAdapter = new VcardListAdapter(getActivity(), this, new ArrayList<Vcard>(), mPickType, mMaxCnt);
        mContactAdapter.setMemberListener(mPickMemberListener);
        mContactListView = getViewById(view, R.id.rv_pick_org_list);
        mContactListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mContactListView.setHasFixedSize(true);
        mContactListView.setAdapter(mContactAdapter);

        mEmptyLayout = getViewById(view, R.id.empty_layout);
        mEmptyTextView = getViewById(view, R.id.empty_textView);
        mEmptyTextView.setText(getString(R.string.phone_empty_tips));
        mEmptyLayout.setOnClickListener(null);

        mSelectAllCheckBox = getViewById(view, R.id.checkbox_all);
        mSelectAllCheckBox.setVisibility(View.GONE);

        // The member pane leaves 70dp of the tree visible beside it.
        ViewGroup.LayoutParams layoutParams = mProgressLayout.getLayoutParams();
        layoutParams.width = DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dp2px(getActivity(), 70.0F);
        mProgressLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected void setListeners() {
        mContactListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyBoardUtils.hideKeyboard(getActivity());
                return false;
            }
        });
        mSelectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user tap acts; processSelectAll also sets the box.
                if (!mSelectAllCheckBox.isPressed()) {
                    return;
                }
                if (isChecked && GzbIMClient.getInstance().contactModule().getPickList().getCount() >= mMaxCnt) {
                    mSelectAllCheckBox.setChecked(false);
                    mPickMemberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                } else {
                    selectAll(isChecked);
                }
            }
        });
        if (mSupportDepart) {
            mTreeView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mTreeAdapter == null) {
                        return false;
                    }
                    Object item = mTreeAdapter.getTreeId(position);
                    if (item instanceof Department) {
                        toggleDepartment((Department) item);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Adds the company's departments to the tree manager, parents before children; returns the
     * number of levels. Departments whose parent is unknown are top level.
     */
    private int buildTree(TreeStateManager<Department> manager) {
        TreeBuilder<Department> builder = new TreeBuilder<>(manager);
        Map<String, Department> departments;
        try {
            departments = DepartmentsHelper.getTenementDepartTree(mTid);
        } catch (Exception e) {
            Logger.e(TAG, "load department tree failed " + e);
            return 1;
        }
        if (departments == null) {
            return 1;
        }
        Map<String, List<Department>> children = new HashMap<>();
        List<Department> roots = new ArrayList<>();
        for (Department department : departments.values()) {
            String parentId = department.getParentID();
            if (TextUtils.isEmpty(parentId) || !departments.containsKey(parentId)) {
                roots.add(department);
            } else {
                List<Department> list = children.get(parentId);
                if (list == null) {
                    list = new ArrayList<>();
                    children.put(parentId, list);
                }
                list.add(department);
            }
        }
        // A company that hides its top department shows the children of that department as roots.
        boolean showTop = TenementHelper.isShowTopDepart(mTid);
        List<Department> firstLevel = new ArrayList<>();
        for (Department root : roots) {
            if (showTop || children.get(root.getID()) == null) {
                firstLevel.add(root);
            } else {
                firstLevel.addAll(children.get(root.getID()));
            }
        }
        sortDepartments(firstLevel);
        int[] maxLevel = {0};
        for (Department department : firstLevel) {
            addNode(builder, children, department, 0, maxLevel);
        }
        return maxLevel[0] + 1;
    }

    private void addNode(TreeBuilder<Department> builder, Map<String, List<Department>> children,
                         Department department, int level, int[] maxLevel) {
        try {
            builder.sequentiallyAddNextNode(department, level);
        } catch (TreeConfigurationException e) {
            Logger.w(TAG, "skip department " + department.getID() + ": " + e);
            return;
        }
        maxLevel[0] = Math.max(maxLevel[0], level);
        List<Department> list = children.get(department.getID());
        if (list != null) {
            sortDepartments(list);
            for (Department child : list) {
                addNode(builder, children, child, level + 1, maxLevel);
            }
        }
    }

    private static void sortDepartments(List<Department> list) {
        Collections.sort(list, new Comparator<Department>() {
            @Override
            public int compare(Department d1, Department d2) {
                return d1.getSortnum() < d2.getSortnum() ? -1 : (d1.getSortnum() == d2.getSortnum() ? 0 : 1);
            }
        });
    }

    private void showTree(TreeStateManager<Department> manager, int levels) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mProgressLayout.hideLoading();
        mTreeManager = manager;
        mTreeAdapter = new OrganizationTreeAdapter(getActivity(), mTreeManager, Math.max(levels, 1));
        mTreeAdapter.setOnItemClickListener(new OrganizationTreeAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, Object id, int position) {
                Department department = (Department) id;
                TreeNodeInfo<Department> info = mTreeManager.getNodeInfo(department);
                // A leaf does not expand, so the list is redrawn by hand to show the selection.
                if (!info.isWithChildren()) {
                    int index = mTreeView.getFirstVisiblePosition();
                    mTreeView.setAdapter(mTreeAdapter);
                    mTreeView.setSelection(index);
                }
                departmentSearch(department);
            }
        });
        mTreeView.setAdapter(mTreeAdapter);
        mTreeManager.collapseChildren(null);
        try {
            // The first department is shown on open.
            mTreeAdapter.handleItemClick(mTreeView, mTreeAdapter.getTreeId(0), 0);
        } catch (Exception e) {
            Logger.w(TAG, "no department in " + mTid);
            refreshListViews();
        }
    }

    private void departmentSearch(final Department department) {
        if (!TextUtils.isEmpty(mClickTag) && mClickTag.equals(department.getID())) {
            return;
        }
        mClickTag = department.getID();
        if (mLoadTask != null) {
            mLoadTask.cancel();
        }
        mDepartContactList.clear();
        refreshListViews();
        mProgressLayout.showLoading();
        final String departmentId = department.getID();
        mLoadTask = new TaskRunnable() {
            @Override
            protected void doRun() {
                final List<Vcard> vcards = loadMembers(departmentId);
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A later tap may have replaced this department meanwhile.
                        if (!departmentId.equals(mClickTag)) {
                            return;
                        }
                        mProgressLayout.hideLoading();
                        mDepartContactList.clear();
                        mDepartContactList.addAll(vcards);
                        refreshListViews();
                    }
                });
            }
        };
        ExecutorHelper.executeSerial(mLoadTask);
    }

    /**
     * Members of one department in their order there.
     */
    private List<Vcard> loadMembers(String departmentId) {
        List<Vcard> result = new ArrayList<>();
        String sql = "SELECT " + DCMapsTable.JID + " FROM " + DCMapsTable.TABLE_NAME
                + " WHERE " + DCMapsTable.GID + " = ? AND " + DCMapsTable.TID + " = ? ORDER BY " + DCMapsTable.SORTNUM;
        Cursor cursor = null;
        try {
            cursor = DBHelper.getWritableDatabase().rawQuery(sql, new String[]{departmentId, mTid});
            while (cursor != null && cursor.moveToNext()) {
                String jid = cursor.getString(0);
                if (TextUtils.isEmpty(jid)) {
                    continue;
                }
                Vcard vcard = GzbIMClient.getInstance().contactModule().getCachedSimpleVcard(jid);
                if (vcard == null) {
                    vcard = new Vcard(GzbIdUtils.generateJid(GzbIdUtils.generateUserId(jid), GzbIdType.PRIVATE));
                }
                result.add(vcard);
            }
        } catch (Exception e) {
            Logger.e(TAG, "load members of " + departmentId + " failed " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private void selectAll(boolean isChecked) {
        List<String> picked = GzbIMClient.getInstance().contactModule().getPickList().getAllPickedEntryIds();
        for (Vcard vcard : mDepartContactList) {
            String userId = vcard.getUserId();
            if (!isChecked) {
                GzbIMClient.getInstance().contactModule().getPickList().removeEditableEntry(userId);
            } else if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= mMaxCnt) {
                break;
            } else if (!picked.contains(userId)) {
                GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(userId, true));
            }
        }
        mPickMemberListener.updateGalleryView(null, isChecked, true);
        mPickMemberListener.refreshGalleryAndTitle();
        refreshListViews();
    }

    private void toggleDepartment(Department department) {
        BasePickEntity entry = GzbIMClient.getInstance().contactModule().getPickList().getEntryById(department.getID());
        if (entry != null) {
            if (!entry.isEditable()) {
                return;
            }
            GzbIMClient.getInstance().contactModule().getPickList().remove(entry);
            mPickMemberListener.updateGalleryView(entry, false, false);
        } else {
            if (GzbIMClient.getInstance().contactModule().getPickList().getCount() >= mMaxCnt) {
                mPickMemberListener.onCntOverLimit(GzbIMClient.getInstance().contactModule().getPickList().getCount());
                return;
            }
            PickDepart depart = new PickDepart(BasePickEntity.Type.depart, department.getID());
            depart.setName(department.getName());
            GzbIMClient.getInstance().contactModule().getPickList().add(depart);
            mPickMemberListener.updateGalleryView(depart, true, false);
        }
        mPickMemberListener.refreshGalleryAndTitle();
    }

    /**
     * "Select all" is ticked when every member shown is picked, and usable while one of them can
     * still change.
     */
    @Override
    public void processSelectAll() {
        boolean isAllSelected = true;
        boolean isEditable = false;
        for (Vcard vcard : mDepartContactList) {
            BasePickEntity entry = GzbIMClient.getInstance().contactModule().getPickList().getEntryById(vcard.getUserId());
            if (entry == null) {
                isAllSelected = false;
                isEditable = true;
                break;
            } else if (entry.isEditable()) {
                isEditable = true;
            }
        }
        if (!mDepartContactList.isEmpty()) {
            mSelectAllCheckBox.setChecked(isAllSelected);
            mSelectAllCheckBox.setEnabled(isEditable);
        }
    }

    @Override
    public synchronized void refreshListViews() {
        processSelectAll();
        if (mContactAdapter != null) {
            mContactAdapter.replaceVcards(new ArrayList<>(mDepartContactList));
        }
        boolean empty = mDepartContactList.isEmpty();
        mContactListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyLayout.setVisibility(empty && !TextUtils.isEmpty(mClickTag) ? View.VISIBLE : View.GONE);
        mSelectAllCheckBox.setVisibility(mPickType == 2 && mSupportSelectAll && !empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadTask != null) {
            mLoadTask.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPickMemberListener != null) {
            mPickMemberListener.onDetachFragment(this);
        }
    }
}
