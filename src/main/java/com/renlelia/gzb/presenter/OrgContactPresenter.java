/*
 * Turns database change notifications for the tenement and department tables into events, and runs
 * org refresh, vCard sync, member invitation, tenement creation and org search on worker threads.
 * attachView (via startObserving) builds the URI matcher and registers the observer, and
 * detachView releases both, so onChange relies on a prior attach. Each kind of background task is
 * held in its own field, and a new request cancels the one still held. Every outcome goes back to
 * the screen as one of the nested event classes, posted on the attached event bus; the methods
 * return nothing.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.User;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.pick.PickLocalContact;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.DepartmentsTable;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.TenementsTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DateTimeUtils;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.search2.CompositeSearchingEngine;
import com.renlelia.gzb.search2.ContactSearchEngine;
import com.renlelia.gzb.search2.core.KeywordRecognizer;
import com.renlelia.gzb.search2.core.ResultDeduplicator;
import com.renlelia.gzb.search2.core.SearchCategory;
import com.renlelia.gzb.search2.core.SearchItem;
import com.renlelia.gzb.search2.core.SearchResultStore;
import com.renlelia.gzb.search2.core.SearchingEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 联系人主界面(组织架构)展示
 * 接收租户(Tenement)与部门数据库变化的通知，更新组织架构、同步VCards、邀请成员、创建租户及搜索组织成员
 */
public class OrgContactPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {

    private Context context;

    private OrgUpdateTask orgTask = null;

    private VCardSyncTask vcardTask = null;

    private InviteUsersTask inviteTask = null;

    private CreateTenementTask createTask = null;

    /**
     * Holds the anonymous search task from searchOrg so the next call can cancel it; it is not
     * cleared when the search finishes.
     */
    private TaskRunnable searchTask;

    /**
     * Maps the two notification URIs to codes 1 (tenement update finished) and 2 (department
     * version); created in startObserving and set to null in stopObserving.
     */
    private UriMatcher uriMatcher;

    private ForceLoadContentObserver observer;

    @Override
    public void attachView(@Nullable Object view) {
        startObserving((Activity)view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        stopObserving((Activity)view);
    }

    public OrgContactPresenter(Context context) {
        super(context, "OrgContactPresenter");
        this.context = context;
    }

    public void startObserving(@Nullable Activity ref) {
        super.attachView(ref);
        // Only the two base table URIs go into this list; the sub-paths added to the matcher below
        // are what onChange compares against.
        List<Uri> uris = new ArrayList<>(7);

        // 租户表更新完成监听
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The pattern is the table's authority plus its path with the leading slash dropped
        // (substring(1)), followed by "/update_finished". UriMatcher paths are written without
        // that slash. A notification on the bare table URI gets NO_MATCH and is ignored.
        uriMatcher.addURI(TenementsTable.CONTENT_URI.getEncodedAuthority(),
                TenementsTable.CONTENT_URI.getEncodedPath().substring(1) + "/update_finished", 1);
        uris.add(TenementsTable.CONTENT_URI);


        // 部门表数据监听
        uriMatcher.addURI(DepartmentsTable.CONTENT_URI.getEncodedAuthority(),
                DepartmentsTable.CONTENT_URI.getEncodedPath().substring(1) + "/version", 2);
        uris.add(DepartmentsTable.CONTENT_URI);

        // Built on each attach and dropped on detach, so one presenter can attach and detach more
        // than once.
        observer = new ForceLoadContentObserver(getContext(), this, uris);
        observer.registerObserver();
    }

    public void stopObserving(@Nullable Activity ref) {
        super.detachView(ref);
        observer.unregisterObserver();
        uriMatcher = null;
        observer = null;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Any URI that matches neither pattern gives NO_MATCH (-1) and falls to the default
        // branch, which does nothing.
        int code = uriMatcher.match(uri);
        switch (code) {
            case 1:
                handleTenementChange(uri);
                break;
            case 2:
                handleDepartmentChange(uri);
                break;
            default:
                break;
        }
    }

    private void handleTenementChange(Uri uri) {
        uri.getBooleanQueryParameter("batch", false);
        // Only an UPDATE method produces an event. Status 1 means the fetch ended normally, and
        // the event carries the tenement_id query parameter, which may be null if the URI lacks
        // it.
        QueryParamConstant.MethodType type = QueryParamConstant.MethodType.fromName(uri.getQueryParameter("method"));
        String tid2Modify = uri.getQueryParameter("tenement_id");

        if (type == QueryParamConstant.MethodType.UPDATE)
        {
            TenementSyncEvent syncEvent = new TenementSyncEvent();
            syncEvent.setStatus(1);
            syncEvent.setTenementId(tid2Modify);
            syncEvent.setNeedsRefresh(true);
            getAttachedEventBus().post(syncEvent);
        }

    }

    private void handleDepartmentChange(Uri uri) {
        boolean batch = uri.getBooleanQueryParameter("batch", false);
        QueryParamConstant.MethodType type = QueryParamConstant.MethodType.fromName(uri.getQueryParameter("method"));
        String uiUpdate = null;
        // A batch notification lists several ids in "gids", a single one sits in "gid". The raw
        // parameter string goes into the event unsplit, so in batch mode subscribers receive the
        // whole list as one string.
        if (batch) {
            uiUpdate = uri.getQueryParameter("gids");
        } else {
            uiUpdate = uri.getQueryParameter("gid");
        }
        // Nothing is posted for methods other than UPDATE or when the id parameter is absent or
        // empty.
        if (type == QueryParamConstant.MethodType.UPDATE && !TextUtils.isEmpty(uiUpdate)) {
            GroupUpdateEvent gupEvent = new GroupUpdateEvent();
            gupEvent.setGroupId(uiUpdate);
            getAttachedEventBus().post(gupEvent);
        }

    }

    /**
     * Carries the department id (or batch id list) from a department-table UPDATE notification to
     * the screen.
     */
    public static class GroupUpdateEvent {

        private String groupId = "";

        public String getGroupId() {
            return this.groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }
    }

    /**
     * Result of a tenement refresh; status uses the codes listed on its field, and tenementId
     * stays empty unless a sender sets it.
     */
    public static class TenementSyncEvent {
        private int status = 0;/* 0: 正在获取数据, 1:获取数据正常结束, 2:组织架构不存在了, 3:无需更新*/
        private String tenementId = "";
        private boolean needsRefresh = true;

        public int getStatus()
        {
            return this.status;
        }

        public void setStatus(int status)
        {
            this.status = status;
        }

        public String getTenementId()
        {
            return this.tenementId;
        }

        public void setTenementId(String tenementId)
        {
            this.tenementId = tenementId;
        }

        public boolean isNeedsRefresh()
        {
            return this.needsRefresh;
        }

        public void setNeedsRefresh(boolean needsRefresh)
        {
            this.needsRefresh = needsRefresh;
        }
    }

    /**
     * Checks that the tenement exists locally and, only when newer org data exists, downloads it
     * before reporting a status.
     */
    private class OrgUpdateTask extends TaskRunnable {

        private String tenementId;

        public OrgUpdateTask(String tenementId) {
            this.tenementId = tenementId;
        }

        @Override
        protected void doRun() {
            //检查本地是否存在该组
            if (GzbIMClient.getInstance().contactModule().getTenementByTid(tenementId) != null) {
                // Status 0 is set here but both branches below overwrite it, so this task only
                // ever posts 1, 2 or 3.
                TenementSyncEvent event = new TenementSyncEvent();
                event.setStatus(0);

                //判断是否有更新的组织架构
                if (TenementHelper.hasNewerOrg(tenementId)) {
                    List<String> tenementList = new ArrayList<>();
                    tenementList.add(tenementId);
                    GzbIMClient.getInstance().contactModule().updateOrg(tenementList);
                    GzbIMClient.getInstance().contactModule().updateMainVcards();
                    event.setStatus(1);
                } else {
                    //无最新数据则无需更新
                    event.setTenementId(tenementId);
                    event.setStatus(3);
                }
                event.setNeedsRefresh(true);
                getAttachedEventBus().post(event);
            } else {
                // Status 2: the tenement is no longer stored locally, so nothing is fetched.
                TenementSyncEvent event = new TenementSyncEvent();
                event.setStatus(2);
                event.setNeedsRefresh(true);
                getAttachedEventBus().post(event);
            }
        }
    }

    /**
     * Cancels any pending org refresh before queuing a new one, so only the latest request counts.
     * The same pattern is used by syncVCards, inviteUsers and createTenement.
     */
    public void refreshOrg(String tenementId) {
        if (orgTask != null) {
            orgTask.cancel();
            orgTask = null;
        }

        orgTask = new OrgUpdateTask(tenementId);
        runOnWorkerThread(orgTask);
    }

    /**
     * Asks the SDK for vCards changed since the stored last-fetch stamp, then prunes vCards. It
     * posts no event, so callers get no completion signal.
     */
    private class VCardSyncTask extends TaskRunnable {

        private String tenementId;

        private Context context;

        public VCardSyncTask(Context context, String tenementId) {
            this.context = context;
            this.tenementId = tenementId;
        }

        @Override
        protected void doRun() {
            // If the stored stamp cannot be parsed into a date, parseDate yields null here and the
            // task does nothing: no fetch and no pruning.
            Date lastDate = DateTimeUtils.parseDate(UserPreHelper.getLastFetchVcardStamp(context));
            if (lastDate != null) {
                // The stamp is reformatted as UTC ISO text before it goes to the "tenement" scoped
                // query, with offset argument 0.
                String stamp = DateTimeUtils.utcIsoFormat.get().format(lastDate);
                GzbIMClient.getInstance().contactModule().getChangedVCardsByJson("tenement", tenementId, stamp, 0, new IResult<Void, GzbErrorCode>() {
                    @Override
                    public void onError(GzbErrorCode errorCode) {
                        handleError(errorCode);
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        handleSuccess(aVoid);
                    }

                    public void handleSuccess(Void result)
                    {
                        // Success and error both prune unnecessary vCards, so pruning happens
                        // whether or not the fetch worked.
                        GzbIMClient.getInstance().contactModule().deleteUnnecessaryVCards();
                    }


                    public void handleError(GzbErrorCode errorCode)
                    {
                        GzbIMClient.getInstance().contactModule().deleteUnnecessaryVCards();
                    }
                });
            }
        }
    }

    public void syncVCards(String tenementId) {
        if (vcardTask != null) {
            vcardTask.cancel();
            vcardTask = null;
        }


        vcardTask = new VCardSyncTask(context, tenementId);
        runOnWorkerThread(vcardTask);
    }

    /**
     * Builds the invite list from the SDK's current pick list and reports the outcome as an
     * InviteUsersResult.
     */
    private class InviteUsersTask extends TaskRunnable {

        private String tenementId;

        public InviteUsersTask(String tenementId) {
            this.tenementId = tenementId;
        }

        @Override
        protected void doRun() {
            List<User> users = new ArrayList<>();

            List<? extends BasePickEntity> pickedList = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();
            // Only editable entries are invited: a PickContact by its id, and a PickLocalContact
            // by phone number and name. Other types are skipped. For example, three picks with one
            // non-editable contact give two users.
            for (BasePickEntity entity : pickedList) {
                if (entity instanceof PickContact && entity.isEditable()) {
                    users.add(User.create(entity.getId()));
                } else if (entity instanceof PickLocalContact && entity.isEditable()) {
                    users.add(User.create(((PickLocalContact)entity).getPhone().getPhoneNumber(), ((PickLocalContact)entity).getName()));
                }
            }

            // With nothing to invite, the SDK is not called and a failure result with a null
            // description is posted right away.
            if (!CollectionUtils.isEmpty(users)) {
                GzbIMClient.getInstance().contactModule().inviteUsers(tenementId, users, new IResult<List<String>, GzbErrorCode>() {
                    @Override
                    public void onError(GzbErrorCode gzbErrorCode) {
                        handleError(gzbErrorCode);
                    }

                    @Override
                    public void onSuccess(List<String> strings) {
                        // The list of strings the SDK returns is not passed on; the event only
                        // records success.
                        handleSuccess(strings);
                    }

                    public void handleSuccess(List<String> lists)
                    {
                        InviteUsersResult inviteUsersResult = new InviteUsersResult();
                        inviteUsersResult.setSuccess(true);
                        getAttachedEventBus().post(inviteUsersResult);
                    }

                    public void handleError(GzbErrorCode gzbErrorCode)
                    {
                        InviteUsersResult inviteUsersResult = new InviteUsersResult();
                        inviteUsersResult.setSuccess(false);
                        // The error code's description is the only failure detail the screen
                        // receives.
                        inviteUsersResult.setDescription(gzbErrorCode.getDescription());
                        getAttachedEventBus().post(inviteUsersResult);
                    }
                });
            } else {
                InviteUsersResult inviteUsersResult = new InviteUsersResult();
                inviteUsersResult.setSuccess(false);
                getAttachedEventBus().post(inviteUsersResult);
            }

        }
    }

    public void inviteUsers(String tenementId) {
        if (inviteTask != null) {
            inviteTask.cancel();
            inviteTask = null;
        }

        inviteTask = new InviteUsersTask(tenementId);
        runOnWorkerThread(inviteTask);
    }

    /**
     * Outcome of inviteUsers; description is set only when the SDK reports an error.
     */
    public static class InviteUsersResult {

        private boolean success = false;

        private String description;

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Creates a tenement with the given name and reports the new id, or failure, as a
     * CreateTenementResult.
     */
    private class CreateTenementTask extends TaskRunnable {

        private String name;

        public CreateTenementTask(String name) {
            this.name = name;
        }

        @Override
        protected void doRun() {
            GzbIMClient.getInstance().contactModule().createTenement(name, new IResult<String, GzbErrorCode>() {
                @Override
                public void onError(GzbErrorCode errorCode) {
                    handleError(errorCode);
                }

                @Override
                public void onSuccess(String s) {
                    handleSuccess(s);
                }

                public void handleSuccess(String tenementId) {
                    CreateTenementResult result = new CreateTenementResult();
                    result.setSuccess(true);
                    result.setTenementId(tenementId);
                    getAttachedEventBus().post(result);
                }


                public void handleError(GzbErrorCode error) {
                    CreateTenementResult result = new CreateTenementResult();
                    result.setSuccess(false);
                    // On failure no id is set, so getTenementId returns null.
                    getAttachedEventBus().post(result);
                }
            });

        }
    }

    public void createTenement(String name) {
        if (createTask != null) {
            createTask.cancel();
            createTask = null;
        }

        createTask = new CreateTenementTask(name);
        runOnWorkerThread(createTask);
    }

    public static class CreateTenementResult {
        private boolean success;
        private String tenementId;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getTenementId() {
            return tenementId;
        }

        public void setTenementId(String tenementId) {
            this.tenementId = tenementId;
        }
    }

    /**
     * Posted from the worker thread just before a recognized keyword is searched.
     */
    public static class OrgSearchKeywordEvent {

        public CharSequence keyword;
    }

    /**
     * Posted on the caller's thread for every searchOrg call, recognized keyword or not.
     */
    public static class OrgSearchTextEvent {
        public CharSequence text;
    }

    /**
     * Posted after the search; results is never null, and it is empty if the search threw.
     */
    public static class OrgSearchResultEvent {
        public CharSequence keyword;
        public List<SearchItem> results;
    }

    /**
     * Any earlier search is cancelled first, even when the new keyword is not recognized. The
     * text is posted first (the screen opens or closes its result pane by it); an unrecognized
     * keyword then just stops the previous search.
     */
    public void searchOrg(final String tenementId, final String keyword) {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        OrgSearchTextEvent textEvent = new OrgSearchTextEvent();
        textEvent.text = keyword;
        getAttachedEventBus().post(textEvent);

        // 仅搜索可识别的关键字
        if (KeywordRecognizer.isCategorized(keyword)) {
            // 在该租户的组织架构中搜索联系人
            searchTask = new TaskRunnable() {
                @Override
                protected void doRun() {
                    // The search is scoped to this one tenement id; Integer.MAX_VALUE and null are
                    // passed to the engine as they stand.
                    List<String> tids = new ArrayList<>();
                    tids.add(tenementId);
                    ContactSearchEngine contactEngine = new ContactSearchEngine(tids, Integer.MAX_VALUE, null);

                    List<SearchingEngine> engines = new LinkedList<>();
                    engines.add(contactEngine);

                    CompositeSearchingEngine engine = new CompositeSearchingEngine(engines);
                    SearchResultStore resultStore = new SearchResultStore();
                    OrgSearchResultEvent event = new OrgSearchResultEvent();
                    event.keyword = keyword;

                    // These six categories, in this order, are what getSortedResults receives.
                    List<SearchCategory> categories = new LinkedList<>();
                    categories.add(SearchCategory.NAME);
                    categories.add(SearchCategory.ENGLISH_NAME);
                    categories.add(SearchCategory.SHORT_PY);
                    categories.add(SearchCategory.FULL_PY);
                    categories.add(SearchCategory.EXTPHONE);
                    categories.add(SearchCategory.PHONE);

                    // 先通知当前搜索的关键字
                    postSearchKeyword(keyword);

                    Logger.i("OrgContactPresenter", "org search wait for database");
                    // The search runs inside a database transaction. It is marked successful only
                    // if no exception occurs, and it is always ended in the finally block. The
                    // preceding log line marks that beginTransaction may wait for the database.
                    DBHelper.beginTransaction();
                    try {
                        Logger.i("OrgContactPresenter", "org search begin");
                        // The engines escape or bind the keyword themselves, so it goes as typed.
                        List<SearchItem> list = engine.search(keyword, resultStore).getSortedResults(categories);
                        // removeDuplicates returns nothing, so it edits the sorted list in place
                        // before that list is handed to the event.
                        ResultDeduplicator.create().removeDuplicates(list);
                        event.results = list;
                        DBHelper.setTransactionSuccessful();
                        Logger.i("OrgContactPresenter", "org search end");
                    } catch (Exception ex) {
                        // A failure is only logged, and event.results stays null here; the check
                        // below turns it into an empty list.
                        Logger.e("OrgContactPresenter", "org search failed:" + ex);
                    } finally {
                        DBHelper.endTransaction();
                    }
                    if (event.results == null)
                        event.results = new ArrayList<>();
                    getAttachedEventBus().post(event);
                }
            };
            runOnWorkerThread(searchTask);
        }
    }

    private void postSearchKeyword(String keyword) {
        OrgSearchKeywordEvent event = new OrgSearchKeywordEvent();
        event.keyword = keyword;
        getAttachedEventBus().post(event);
    }
}
