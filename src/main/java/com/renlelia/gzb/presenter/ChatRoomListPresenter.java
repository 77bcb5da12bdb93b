/*
 * Loads the call history for one contact and hands it to the attached activity through a sticky
 * EventBus event. setUserId and setPhoneNumber choose whose history is read. attachActivity
 * registers the activity on the default EventBus, starts observing the app's call-log table and
 * the system call log, and loads at once, so both setters should be called before attaching. Each
 * load, from attach or from a content change, cancels the previous CallLogsTask and queues a new
 * one on the serial worker executor. The task merges server and local logs, sorts them newest
 * first and posts a sticky CallLogsEvent; detaching removes that event and unregisters everything.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.calllogs.CallLogsTable;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatRoomListPresenter extends BasePresenter<Activity> implements ForceLoadContentObserver.IObserver {
    private static final String TAG = "ChatRoomListPresenter";

    /**
     * The application context, used to build the content observer.
     */
    private Context context;
    private GzbId userId;
    private String phoneNumber;
    /**
     * The attached activity. It is the object registered on the EventBus, and it is also the
     * context given to each CallLogsTask.
     */
    private Activity activity;
    private ForceLoadContentObserver observer;
    private CallLogsTask callLogTask;

    public ChatRoomListPresenter(Context context) {
        super(context, "ChatRoomListPresenter");
        this.context = context.getApplicationContext();
        List<Uri> uriList = new ArrayList<>(7);
        uriList.add(CallLogsTable.CONTENT_URI);
        uriList.add(CallLog.Calls.CONTENT_URI);
        observer = new ForceLoadContentObserver(this.context, this, uriList);
    }


    @Override
    public void attachView(@Nullable Activity view) {
        attachActivity(view);
    }

    @Override
    public void detachView(@Nullable Activity view) {
        detachActivity(view);
    }

    public void attachActivity(@Nullable Activity activity) {
        super.attachView(activity);
        this.activity = activity;
        // The activity itself is the subscriber, so it must have EventBus subscriber methods, here
        // for CallLogsEvent.
        eventBus().register(this.activity);
        observer.registerObserver();

        // The load runs right away instead of waiting for a change notification, so data arrives
        // on attach.
        loadCallLogs();
    }

    public void detachActivity(@Nullable Activity activity) {
        super.detachView(activity);

        // Drops the last sticky list, so a later registration does not receive a stale result.
        eventBus().removeStickyEvent(CallLogsEvent.class);
        eventBus().unregister(this.activity);
        observer.unregisterObserver();

        cancelLoadCallLogs();
    }

    protected EventBus eventBus() {
        return EventBus.getDefault();
    }


    public void setUserId(GzbId userId) {
        this.userId = userId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    /**
     * 获取CallLogs
     */
    @MainThread
    @UiThread
    @WorkerThread
    public void loadCallLogs() {
        // The new task copies userId and phoneNumber at construction, so setter calls made
        // afterwards only affect the next load.
        cancelLoadCallLogs();
        callLogTask = new CallLogsTask(activity, userId, phoneNumber);
        runOnWorkerThread(callLogTask);
    }

    private void cancelLoadCallLogs() {
        if (callLogTask != null) {
            callLogTask.cancel();
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.d(TAG, "接收到通话(CallLog)数据库变化的通知: uri = " + uri);
        // Every change URI triggers a reload with no matching, since only the two call-log URIs
        // are observed.
        loadCallLogs();
    }

    private static class CallLogsTask extends TaskRunnable {
        private Context context;
        private GzbId userId;
        private String phoneNumber;

        public CallLogsTask(Context context, GzbId userId, String phoneNumber) {
            this.context = context;
            this.userId = userId;
            this.phoneNumber = phoneNumber;
        }

        protected EventBus eventBus() {
            return EventBus.getDefault();
        }

        @Override
        protected void doRun() {
            CallLogsEvent event = new CallLogsEvent();

            DBHelper.beginTransaction();
            List<SipCallLog> callLogs = null;
            List<SipCallLog> localCallLogs = null;
            try {
                // With a user id, server logs are read by that user's JID; without one, they are
                // read by phone number alone. Local logs are read by phone number in both cases.
                if (userId != null) {
                    callLogs = GzbVoIPClient.getInstance().sipCallModule().getCallLogsByUserId(GzbJid.getJid(userId));
                    localCallLogs = GzbVoIPClient.getInstance().sipCallModule().getLocalCallLogListByPhoneNum(phoneNumber);
                } else {
                    callLogs = GzbVoIPClient.getInstance().sipCallModule().getCallLogsWithOutUserIdByPhone(phoneNumber );
                    localCallLogs = GzbVoIPClient.getInstance().sipCallModule().getLocalCallLogListByPhoneNum(phoneNumber);
                }
                // There is no catch here. If a read throws, endTransaction still runs, but the
                // exception leaves doRun and no event is posted.
                DBHelper.setTransactionSuccessful();
            } finally {
                DBHelper.endTransaction();
            }
            event.callLogs.addAll(callLogs);
            event.callLogs.addAll(localCallLogs);
            //对callLogs做降序排列
            Collections.sort(event.callLogs, new CallLogComparator<SipCallLog>());
            // The post is sticky, so an activity that registers after the load finishes still
            // receives the latest list.
            eventBus().postSticky(event);
        }
    }

    /**
     * Orders logs by start time, descending, with missing start times last. For example, start
     * times 5, null, 9 sort as 9, 5, null.
     */
    private static class CallLogComparator<T> implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            SipCallLog log1 = (SipCallLog) o1;
            SipCallLog log2 = (SipCallLog) o2;

            if (log1.getStartTime() != null && log2.getStartTime() != null) {
                //降序排列
                return log2.getStartTime().compareTo(log1.getStartTime());
            }
            // This line is reached only when at least one time is null. A null o1 against a
            // non-null o2 returns 1, so o1 goes after. A non-null o1 against a null o2 returns -1,
            // and two nulls compare equal.
            return log1.getStartTime() == null ? (log2.getStartTime() == null ? 0 : 1) : -1;
        }
    }


    /**
     * callLogs starts as an empty list, so the task can addAll into it without a null check.
     */
    public static class CallLogsEvent {
        @NonNull
        public List<SipCallLog> callLogs = new ArrayList<>();
    }
}
