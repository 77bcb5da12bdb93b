/*
 * Shows the members of an organisation department as a paged list. A caller asks
 * asyncGetMembersInDepartments for a department. That method expands the department into its own
 * id plus its child ids, caching the result by root id, and runs a task on a background executor
 * that reads the first page from the local database. Each task posts its result through EventBus,
 * and the main-thread subscribers either replace or append the adapter items. Scrolling to the end
 * calls asyncGetMoreMembers for the next page of the same department set, and loads requested
 * before the fragment is first shown are retried until the executor exists.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.contact.data.Department;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.DepartmentsHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.OrgContactRecycleAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.view.ProgressLayout;
import com.renlelia.gzb.view.recyclerview.Endless;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 组织联系人Fragment
 */
public class GzbOrgContactFragment extends BaseFragment {

    /* 开始加载时查询最大成员数. */
    public static final int DEFAULT_MEMBERS_COUNT_AT_FRIST_LOAD = 20;
    /* 每次追加加载时查询最大成员数. */
    public static final int DEFAULT_MEMBERS_COUNT_AT_APPEND_LOAD = 20;

    private static final String TAG = "GzbOrgContactFragment";

    private View mView;

    private RecyclerView mOrgContactListView;
    private OrgContactRecycleAdapter mContactAdapter;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private ProgressLayout mProgressLayout;
    private Endless mEndless;

    /**
     * Runs the query tasks. It is assigned only in onFirstUserVisible, so it is null until the
     * fragment is first shown, and onDestroy shuts it down.
     */
    SerialExecutor mExecutor;

    /**
     * Latest full-load task, kept so the next full load can cancel it before starting.
     */
    private LoadDepartmentMembersTask mLoadDepartmentMembersTask;
    /**
     * Latest append task, kept so a new full load can cancel it.
     */
    private LoadMoreMembersTask mLoadMoreMembersTask;

    /**
     * Tenant id from the "tid" argument; every query filters on it.
     */
    private String mTenementId = "";
    private String mDefaultDepart = "";

    /**
     * Maps a root department id to the list of ids queried for it (the root first, then its
     * children). It is created in onCreate only when arguments exist, and clearDepartmentId
     * empties it.
     */
    private Map<String, List<String>> mCache;
    /**
     * Set once the executor exists; asyncGetMembersInDepartments keeps rescheduling itself while
     * this is false.
     */
    private boolean mIsFragmentInit = false;

    /**
     * Department of the last full load; the load-more listener pages through this same department
     * so appended rows match the list already shown.
     */
    private Department mLastDepartment;

    public GzbOrgContactFragment() {
    }

    /**
     * Stores tenant and department ids as arguments so onCreate can read them back after the
     * fragment is recreated.
     */
    public static GzbOrgContactFragment newInstance(String tid, String gid) {
        GzbOrgContactFragment fragment = new GzbOrgContactFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tid", tid);
        bundle.putString("gid", gid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews looks up its child views in mView, so mView must be inflated before initViews
        // is called.
        mView = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        mProgressLayout = (ProgressLayout) getViewById(mView, R.id.progress_layout);

        initViews();

        // Registration lets the two @Subscribe methods receive results posted by the background
        // tasks; onDestroyView unregisters.
        EventBus.getDefault().register(this);

        return mView;
    }

    @Override
    protected void initViews() {
        // The adapter starts with no item list; rows arrive later through replaceItems and
        // appendItems.
        mContactAdapter = new OrgContactRecycleAdapter(getActivity(), null);

        mOrgContactListView = (RecyclerView) getViewById(mView, R.id.recyclerview);
        mOrgContactListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mOrgContactListView.setHasFixedSize(true);
        mOrgContactListView.setAdapter(mContactAdapter);
        mContactAdapter.setOnItemClickListener(new OrgContactRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String item) {
                Intent intent = new Intent(getActivity(), NameCardActivity.class);
                // If generateUserId throws a NullPointerException, the stack trace is printed and
                // the name card still opens, but without the "user_id" extra.
                try {
                    intent.putExtra("user_id", GzbIdUtils.generateUserId(item));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        });
        // Footer view that Endless shows while the next page loads.
        View loadmoreView = View.inflate(getContext(), R.layout.layout_load_more, null);
        mEndless = Endless.getInstance(mOrgContactListView, loadmoreView);
        mEndless.setLoadMoreListener(new Endless.LoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                // With 20 items shown, previous total becomes 40 and the next query asks for rows
                // starting at index 20, up to 20 of them, from mLastDepartment's ids.
                mEndless.setPreviousTotal(mContactAdapter.getItemCount() + DEFAULT_MEMBERS_COUNT_AT_FRIST_LOAD);
                asyncGetMoreMembers(mLastDepartment, mContactAdapter.getItemCount(), DEFAULT_MEMBERS_COUNT_AT_APPEND_LOAD);
            }
        });

        mEmptyLayout = (RelativeLayout) getViewById(mView, R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(mView, R.id.empty_textView);
        // Setting even a null listener makes the empty layout clickable, so taps on it are
        // consumed instead of reaching views underneath.
        mEmptyLayout.setOnClickListener(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so no events reach a fragment without a
        // view.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            mTenementId = getArguments().getString("tid");
            mDefaultDepart = getArguments().getString("gid");
            // Without arguments the cache stays null, and getDepartmentIds would then fail on its
            // first lookup.
            mCache = new HashMap<>(7);
        }

    }

    /**
     * 第一次显示用户及对用户进行的初始化.
     */
    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // The executor is created lazily on first visibility rather than in onCreate, and the flag
        // is set only after it exists.
        mExecutor = SerialExecutor.newInstance("For GzbOrgContactFragment");
        mIsFragmentInit = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops queued and running tasks along with the fragment; the null check covers a fragment
        // that was never shown.
        if (null != mExecutor) mExecutor.shutdownNow();
    }

/*
 * 事件消息订阅
 *
 * 加载全部部门成员完毕
 * 追加加载未完成的部门成员列表加载完毕
 *
 */

    /**
     * ************************************************************************************
     * 公开方法、接口
     * ************************************************************************************
     */

    /**
     * 加载部门成员完毕回调
     *
     * @param event 事件消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadDepartmentMembersFinish(LoadDepartmentMembersFinishEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN, even though the task posted from a
        // worker thread.
        mProgressLayout.showContent();

        List<OrgContactRecycleAdapter.ContactItem> contacts = event.members;
        // An empty or null result hides the list and shows the empty layout; any result with items
        // does the reverse.
        if (contacts == null || contacts.size() <= 0) {
            mOrgContactListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mOrgContactListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
        // Clears the Endless loading state before the adapter changes, so a later scroll can
        // request another page.
        mEndless.finishLoading();
        // Replaces rather than appends, because a full load starts the list over for a new
        // department.
        mContactAdapter.replaceItems(contacts);
    }

    /**
     * 追加部门跟多成员加载完毕回调
     *
     * @param event 事件消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onLoadMoreMembersFinish(LoadMoreMembersFinishEvent event) {
        // Loading always finishes, even when the page is empty, so the footer stops showing.
        mEndless.finishLoading();

        List<OrgContactRecycleAdapter.ContactItem> contacts = event.members;
        // An empty or null page leaves the list unchanged.
        if (contacts != null && contacts.size() > 0) {
            mContactAdapter.appendItems(contacts);
        }
    }

    /**
     * 清除部门id缓存
     */
    public void clearDepartmentId() {
        // Forces the next load to rebuild department id lists from the department tree.
        if (mCache != null) mCache.clear();
    }

    /**
     * ************************************************************************************
     * 私有方法
     * ************************************************************************************
     */

    /**
     * 获取当前部门包含的所有部门的id列表
     *
     * @param tenementId tenementId
     * @param rootDepart rootDepart
     * @return department id collection
     */
    private List<String> getDepartmentIds(String tenementId, Department rootDepart) {
        // A null department means the tenant's top department. For example, asking with null for
        // tenant T looks up T's top department id and uses it as both the cache key and the first
        // list entry.
        String departmentId = rootDepart == null ? DepartmentsHelper.getTopDepartmentIdByTid(tenementId) : rootDepart.getID();
        List<String> departmentIds;
        // A cache hit returns the same list instance stored earlier, so later tasks share it.
        if (mCache.containsKey(departmentId)) {
            departmentIds = mCache.get(departmentId);
        } else {
            departmentIds = new ArrayList<>();
            departmentIds.add(departmentId);
            // The root id is added first, so the list is never empty and the SQL IN clause always
            // has at least one placeholder.
            departmentIds.addAll(getDepartmentIdsFromDTree(rootDepart));
            mCache.put(departmentId, departmentIds);
        }

        return departmentIds;
    }

    @NonNull
    private List<String> getDepartmentIdsFromDTree(Department rootDepart) {
        LinkedList<String> list = new LinkedList<>();
        // Relies on a fragment tagged "departfragment" in the same fragment manager;
        // getAllChildren fills the list with the ids for rootDepart.
        GzbDepartFragment departFragment = (GzbDepartFragment) getFragmentManager().findFragmentByTag("departfragment");
        departFragment.getAllChildren(rootDepart, list);
        return list;
    }

    /**
     * ************************************************************************************
     * 异步处理
     * ************************************************************************************
     */

    /**
     * 异步获取部门成员列表
     *
     * @param whichDepart whichDepart  指定获取某部门的所有成员
     * @param limitStart  limitStart   分页加载, 查询起始点
     * @param limitOffset limitOffset  分页加载, 查询最大数量
     */
    @UiThread
    public void asyncGetMembersInDepartments(final Department whichDepart, final int limitStart, final int limitOffset) {
        // Before the executor exists, the request is posted to the main thread again after 100 ms,
        // with the same arguments, until mIsFragmentInit becomes true.
        if (!mIsFragmentInit) {
            MainThreadExecutor.newInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    asyncGetMembersInDepartments(whichDepart, limitStart, limitOffset);
                }
            }, 100);
            return;
        }

        // Cancels both pending kinds of task before a new department is loaded.
        stopGetMembersInDepartments();
        stopGetMoreMembers();

        mProgressLayout.showProgress();
        if (mEndless != null) {
            // Resets the Endless counter to the first page size, for example 20 when called with
            // DEFAULT_MEMBERS_COUNT_AT_FRIST_LOAD.
            mEndless.setPreviousTotal(limitOffset);
        }

        // Stored before the task starts so load-more requests page through this department.
        mLastDepartment = whichDepart;
        mLoadDepartmentMembersTask = new LoadDepartmentMembersTask(mTenementId, getDepartmentIds(mTenementId, whichDepart), limitStart, limitOffset);
        mExecutor.execute(mLoadDepartmentMembersTask);
    }

    private void stopGetMembersInDepartments() {
        if (mLoadDepartmentMembersTask != null) {
            mLoadDepartmentMembersTask.cancel();
        }
    }

    @UiThread
    public void asyncGetMoreMembers(Department associatedDepartment, int start, int count) {
        // Unlike a full load, this cancels nothing and shows no progress; it only queues the next
        // page on the same executor.
        mLoadMoreMembersTask = new LoadMoreMembersTask(mTenementId, getDepartmentIds(mTenementId, associatedDepartment), start, count);
        mExecutor.execute(mLoadMoreMembersTask);
    }

    private void stopGetMoreMembers() {
        if (mLoadMoreMembersTask != null) {
            mLoadMoreMembersTask.cancel();
        }
    }

    /**
     * 加载部门成员Task基类
     */
    private abstract static class BaseLoadMembersTask extends TaskRunnable {

        /* 与之关联的租户id */
        private String mTenementId;
        /* 需要查询的部门id */
        private List<String> mDepartmentIds;
        /* 查询起始点 */
        private int mLimitStart;
        /* 查询最大个数 */
        private int mLimitOffset;

        /**
         * 构造
         *
         * @param tenementId    关联的租户id
         * @param departmentIds 需要查询的部门id
         * @param limitStart    查询起始点
         * @param limitOffset   查询最大个数
         */
        public BaseLoadMembersTask(String tenementId, List<String> departmentIds, int limitStart, int limitOffset) {
            mTenementId = tenementId;
            // A null id list becomes an empty list, so doRun can iterate without a null check.
            mDepartmentIds = departmentIds == null ? new ArrayList<String>(0) : departmentIds;
            mLimitStart = limitStart;
            mLimitOffset = limitOffset;
        }

        @WorkerThread
        @Override
        protected void doRun() {
            // Builds one "?" per department id, joined by commas. Three ids give "?,?,?", and
            // queryArgs then holds those three ids in the same order.
            boolean isFirst = true;
            StringBuffer idsFilter = new StringBuffer();
            // values are bound as query arguments instead of being inlined into the SQL
            List<String> queryArgs = new ArrayList<>();
            for (String groupId : mDepartmentIds) {
                if (!isFirst) {
                    idsFilter.append(",");
                }
                isFirst = false;
                idsFilter.append("?");
                queryArgs.add(String.valueOf(groupId));
            }
            // The tenant id goes last because its placeholder comes after the IN list in the SQL.
            queryArgs.add(String.valueOf(mTenementId));

            // Joins membership rows (dcmap) to vcards for profile fields, to department for the
            // tenant and sort order, to positions for the member's position in that tenant, and to
            // a metas row with id 'position' and key 'showMode'. DISTINCT collapses identical
            // rows, such as one member reached through two listed departments. SQLite's "LIMIT a,
            // b" skips a rows and returns at most b, so LIMIT 20, 20 gives rows 21 to 40 in
            // department-then-member sort order.
            String sql = new StringBuffer()
                    .append("SELECT DISTINCT ").append("t2.").append("jid").append(", ").append("t2.").append("_id").append(", ").append("t2.").append("sex").append(", ").append("t2.").append("nickname").append(", ").append("t4.").append("position").append(", ").append("t5.").append("value").append(" AS ").append("position_show_mode").append(", ").append("t2.").append("avatar_url").append(", ").append("t2.").append("workCell").append(" ").append("FROM ").append("dcmap").append(" ").append("t1").append(" ").append("LEFT JOIN ").append("vcards").append(" ").append("t2").append(" ").append("ON ").append("t1.").append("jid").append(" = ").append("t2.").append("jid").append(" ").append("LEFT JOIN ").append("department").append(" ").append("t3").append(" ").append("ON ").append("t1.").append("gid").append(" = ").append("t3.").append("id").append(" ").append("LEFT JOIN ").append("positions").append(" ").append("t4").append(" ").append("ON ").append("(").append("t3.").append("tid").append(" = ").append("t4.").append("tid").append(" ").append("AND ").append("t1.").append("jid").append(" = ").append("t4.").append("jid").append(")").append(" ").append("LEFT JOIN ").append("metas").append(" ").append("t5").append(" ").append("ON ").append("(").append("t5.").append("id").append("=").append("'").append("position").append("'").append(" ").append("AND ").append("t5.").append("key").append("=").append("'").append("showMode").append("'").append(" ").append("AND ").append("t4.").append("tid").append("=").append("t5.").append("tid").append(" ").append("AND ").append("t2.").append("jid").append("=").append("t5.").append("jid").append(")").append(" ").append("WHERE ").append("t1.").append("gid").append(" ").append("in").append(" ").append("(").append(idsFilter).append(")").append(" ").append("AND ").append("t3.").append("tid").append(" ").append("= ").append("?").append(" ").append("ORDER BY ").append("t3.").append("sortnum").append(", ").append("t1.").append("sortnum").append(" ")
                    .append("LIMIT").append(" ").append(mLimitStart).append(", ").append(mLimitOffset).append(";")
                    .toString();

            // Values from queryArgs are bound to the placeholders in order; the LIMIT numbers are
            // plain ints placed in the text.
            Cursor sourceCursor = DBHelper.getWritableDatabase().rawQuery(sql, queryArgs.toArray(new String[0]));
            List<OrgContactRecycleAdapter.ContactItem> contacts = new LinkedList<>();
            if (sourceCursor != null) {
                // On an empty result moveToFirst fails, isAfterLast is true at once, and the list
                // stays empty.
                sourceCursor.moveToFirst();
                while (!sourceCursor.isAfterLast()) {
                    contacts.add(new OrgContactRecycleAdapter.ContactItem(sourceCursor));
                    sourceCursor.moveToNext();
                }
                // The cursor is closed once every row has been turned into a ContactItem.
                if (!sourceCursor.isClosed()) {
                    sourceCursor.close();
                }
            }

            // The result is posted even when it is empty, so the UI always leaves its progress or
            // loading state.
            doPostResult(mTenementId, mDepartmentIds, contacts);
        }

        /**
         * Post查询结果
         *
         * @param tenementId    关联的租户id
         * @param departmentIds 需要查询的部门id
         * @param contacts      查询结果
         */
        protected abstract void doPostResult(String tenementId, List<String> departmentIds, List<OrgContactRecycleAdapter.ContactItem> contacts);
    }

    /**
     * 加载部门所有成员Task
     */
    private static class LoadDepartmentMembersTask extends BaseLoadMembersTask {

        /**
         * 构造
         *
         * @param tenementId    关联的租户id
         * @param departmentIds 需要查询的部门id
         * @param limitStart    查询起始点
         * @param limitOffset   查询最大个数
         */
        public LoadDepartmentMembersTask(String tenementId, List<String> departmentIds, int limitStart, int limitOffset) {
            super(tenementId, departmentIds, limitStart, limitOffset);
        }

        /**
         * Post查询结果
         *
         * @param tenementId    关联的租户id
         * @param departmentIds 需要查询的部门id
         * @param contacts      查询结果
         */
        @Override
        protected void doPostResult(String tenementId, List<String> departmentIds, List<OrgContactRecycleAdapter.ContactItem> contacts) {
            // Posted from the worker thread; the fragment's MAIN-mode subscriber receives it on
            // the main thread.
            LoadDepartmentMembersFinishEvent event = new LoadDepartmentMembersFinishEvent();
            event.tenementId = tenementId;
            event.departmentIds = departmentIds;
            event.members = contacts;

            EventBus.getDefault().post(event);
        }
    }

    /**
     * 加载部门所有成员完毕Event
     */
    public static class LoadDepartmentMembersFinishEvent {
        /* 与之关联的租户id */
        private String tenementId;
        /* 需要查询的部门id */
        private List<String> departmentIds;
        /* 查询结果 */
        private List<OrgContactRecycleAdapter.ContactItem> members;
    }

    /************************************************************************************
     * Task
     ************************************************************************************/

    /**
     * 追加部门部分(更多)成员Task
     */
    private static class LoadMoreMembersTask extends BaseLoadMembersTask {
        /**
         * Same query as a full load; only the event type differs, so the result is appended
         * instead of replacing the list.
         */
        public LoadMoreMembersTask(String tenementId, List<String> departmentIds, int limitStart, int limitOffset) {
            super(tenementId, departmentIds, limitStart, limitOffset);
        }

        /**
         * Post查询结果
         *
         * @param tenementId    关联的租户id
         * @param departmentIds 需要查询的部门id
         * @param contacts      查询结果
         */
        @Override
        protected void doPostResult(String tenementId, List<String> departmentIds, List<OrgContactRecycleAdapter.ContactItem> contacts) {
            // Delivered to onLoadMoreMembersFinish, which appends members to the adapter.
            LoadMoreMembersFinishEvent event = new LoadMoreMembersFinishEvent();
            event.tenementId = tenementId;
            event.departmentIds = departmentIds;
            event.members = contacts;

            EventBus.getDefault().post(event);
        }

        @Override
        protected void doRun() {
            // Runs the shared query unchanged.
            super.doRun();
        }
    }

    /**
     * 追加部门部分成员完毕Event
     */
    public static class LoadMoreMembersFinishEvent {
        /* 与之关联的租户id */
        private String tenementId;
        /* 需要查询的部门id */
        private List<String> departmentIds;
        /* 查询结果 */
        private List<OrgContactRecycleAdapter.ContactItem> members;
    }

}
