/*
 * Loads conference history for a fragment and keeps it current: attaching registers a content
 * observer on the conferences table and starts a reload, and each table change reloads again. The
 * history task splits conferences into top and other entries, sorts each by start time newest
 * first with missing times last, and posts the merged list as a sticky ConfHistoryEvent, which
 * detach removes. A separate task posts all conferences oldest first, and a refresh task writes a
 * configured conference-line number into local contacts.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;

import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.dba.conference.ConferencesTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfLogsPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver{
    private static final String LOG_TAG = "ConfLogsPresenter";

    /**
     * Application context, so this field keeps no reference to an activity.
     */
    private Context mContext;
    private ForceLoadContentObserver observer;
    /**
     * Set on attach; reloadConfLogs calls getActivity on it, so a reload needs a prior
     * attachFragment with a non-null fragment.
     */
    private Fragment fragment;

    private ConfHistoryTask historyTask;
    private ConfLogsTask confListTask;
    private ConfLogsRefreshTask refreshTask;

    /**
     * The view must be a support-library Fragment or null; other types fail the cast.
     */
    @Override
    public void attachView(@Nullable Object view) {
        attachFragment((Fragment) view);
    }

    @Override
    public void detachView(@Nullable Object view) {
        detachFragment((Fragment) view);
    }

    public ConfLogsPresenter(Context context) {
        super(context, LOG_TAG);
        mContext = context.getApplicationContext();

        List<Uri> confUris = new ArrayList<>(7);
        confUris.add(ConferencesTable.CONTENT_URI);
        observer = new ForceLoadContentObserver(mContext, this, confUris);
    }

    /**
     * Reloads at once so the view gets history without waiting for a table change.
     */
    public void attachFragment(@Nullable Fragment fragment) {
        super.attachView(fragment);
        this.fragment = fragment;
        observer.registerObserver();
        reloadConfLogs();
    }

    public void detachFragment(@Nullable Fragment fragment) {
        super.detachView(fragment);
        // Removing the sticky event stops a later subscriber from receiving history that was
        // posted for this fragment.
        getEventBus().removeStickyEvent(ConfLogsPresenter.ConfHistoryEvent.class);
        observer.unregisterObserver();
        cancelLoad();
    }

    protected EventBus getEventBus() {
        return EventBus.getDefault();
    }

    /****************************** 刷新置顶/历史会议 *******************************/
    @MainThread
    @UiThread
    @WorkerThread
    private void reloadConfLogs() {
        // Cancels the previous history task so the newest reload replaces it.
        cancelLoad();
        historyTask = new ConfHistoryTask(fragment.getActivity());
        runOnWorkerThread(historyTask);
    }

    private void cancelLoad() {
        if (historyTask != null) {
            historyTask.cancel();
        }
    }

    public static class ConfLogsLoadedEvent {
        @NonNull
        public List<BaseCallLogEntity> confLogs = new ArrayList<>();
    }

    public static class ConfHistoryEvent {
        @NonNull
        public List<BaseCallLogEntity> confHistory = new ArrayList<>();
    }

    /**
     * Static, so it holds no presenter reference; it posts on the default bus with postSticky,
     * letting a subscriber that registers later still receive the latest history.
     */
    private static class ConfHistoryTask extends TaskRunnable {

        private Context context;

        public ConfHistoryTask(Context context) {
            this.context = context;
        }

        protected EventBus getEventBus() {
            return EventBus.getDefault();
        }

        @Override
        protected void doRun() {
            ConfLogsPresenter.ConfHistoryEvent event = new ConfLogsPresenter.ConfHistoryEvent();

            List<Conference> conferences = GzbIMClient.getInstance().confModule().getConfHistory();
            List<BaseCallLogEntity> tops = new ArrayList<>();
            for (Conference log : conferences) {
                if (log.isTop()) {
                    tops.add(log);
                } else {
                    event.confHistory.add(log);
                }
            }

            //按开始时间降序，置顶的会议排在最前面
            Collections.sort(tops, new CallTimeDescComparator<BaseCallLogEntity>());
            Collections.sort(event.confHistory, new CallTimeDescComparator<BaseCallLogEntity>());
            // Example: tops [T at 10:00] and others [A at 9:00, B at 11:00] sort to [T] and [B,
            // A]; inserting tops at index 0 gives [T, B, A].
            event.confHistory.addAll(0, tops);
            getEventBus().postSticky(event);
        }
    }

    /****************************** 加载所有的会议记录 *******************************/
    private class ConfLogsTask extends TaskRunnable {

        public ConfLogsTask() {
        }

        @Override
        protected void doRun() {
            // The SDK's list is sorted in place, oldest start time first with missing times last,
            // before being copied into the event.
            List<Conference> conferences = GzbIMClient.getInstance().confModule().queryConfList();
            ConfLogsLoadedEvent event = new ConfLogsLoadedEvent();
            Collections.sort(conferences, new CallTimeAscComparator<BaseCallLogEntity>());
            event.confLogs.addAll(conferences);

            getAttachedEventBus().post(event);
        }
    }

    public void loadConfLogs() {
        cancelQuery();
        confListTask = new ConfLogsTask();
        runOnWorkerThread(confListTask);
    }

    private void cancelQuery() {
        if (confListTask != null) {
            confListTask.cancel();
        }
    }

    private class ConfLogsRefreshTask extends TaskRunnable {
        @Override
        protected void doRun() {
            insertConfWireContact();
        }
    }

    /**
     * Runs insertConfWireContact on a worker thread after cancelling any earlier refresh.
     */
    public void refreshLogs(){
        cancelRefresh();
        refreshTask = new ConfLogsRefreshTask();
        runOnWorkerThread(refreshTask);
    }

    private void cancelRefresh() {
        if(refreshTask != null){
            refreshTask.cancel();
        }
    }

    /**
     * Fires only while registered, between attachFragment and detachFragment, so fragment is
     * already set whenever this reloads.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.d(LOG_TAG, "\u63a5\u6536\u5230\u4f1a\u8bae(ConfLog)\u6570\u636e\u5e93\u53d8\u5316\u7684\u901a\u77e5: uri = " + uri);

        //数据变化后重新查询历史会议并排序
        reloadConfLogs();
    }

    public void insertConfWireContact(){

        Context context = mContext;
        // The name falls back to a string resource when the config key is absent; the number is
        // read with no default here.
        String insertName  =  SharePreHelper.getGeneralConfig(context,
                "vos.confWireNumber.name", context.getResources().getString(R.string.qixin_contact));
        String insertNum  = SharePreHelper.getGeneralConfig(context,"vos.confWireNumber");

        Logger.d(LOG_TAG, "insertName: "+insertName+", insertNum: "+ insertNum);
        GzbIMClient.getInstance().localContactModule().insertNumToLoaclContact(context,insertName,insertNum);
    }

    /**
     * The casts make it usable only with BaseCallLogEntity items despite the type parameter.
     * Example: 11:00, null, 9:00 sort to 11:00, 9:00, null.
     */
    private static class CallTimeDescComparator<T> implements Comparator<T> {
        @Override
        public int compare(T item1, T item2) {
            BaseCallLogEntity log1 = (BaseCallLogEntity) item1;
            BaseCallLogEntity log2 = (BaseCallLogEntity) item2;

            //比较开始时间，开始时间为空的排在最后
            if (log1.getStartTime() != null && log2.getStartTime() != null) {
                return log2.getStartTime().compareTo(log1.getStartTime());
            }

            // Entries without a start time sort after those with one.
            if (log1.getStartTime() == null && log2.getStartTime() == null) {
                return 0;
            }
            return log1.getStartTime() == null ? 1 : -1;
        }
    }

    /**
     * Same null handling as CallTimeDescComparator with the time comparison reversed: 9:00, null,
     * 11:00 sort to 9:00, 11:00, null.
     */
    private static class CallTimeAscComparator<T> implements Comparator<T> {
        @Override
        public int compare(T item1, T item2) {
            BaseCallLogEntity log1 = (BaseCallLogEntity) item1;
            BaseCallLogEntity log2 = (BaseCallLogEntity) item2;

            //比较开始时间，开始时间为空的排在最后
            if (log1.getStartTime() != null && log2.getStartTime() != null) {
                return log1.getStartTime().compareTo(log2.getStartTime());
            }

            if (log1.getStartTime() == null && log2.getStartTime() == null) {
                return 0;
            }
            return log1.getStartTime() == null ? 1 : -1;
        }
    }
}
