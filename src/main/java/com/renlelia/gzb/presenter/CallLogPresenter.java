/*
 * Keeps a fragment's call-history list and conference list current by loading them on a worker
 * thread and posting result objects to the attached event bus. A ForceLoadContentObserver built in
 * the constructor watches four content URIs. attachFragment registers it, and onChange maps each
 * changed URI through the UriMatcher to a reload. reloadCallLogs and reloadConferences each cancel
 * their previous task before starting a new one. attachFragment must run before reloadCallLogs,
 * because the load task is built from the fragment's activity.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.calllogs.CallLogsTable;
import com.syvitec.sdk.dba.conference.ConferencesTable;
import com.syvitec.sdk.dba.organization.VcardsTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ReduceFrequencyWorkHandler;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallLogPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {
    private static final String TAG = CallLogPresenter.class.getSimpleName();

    /**
     * Set by attachFragment and not cleared by detachFragment. reloadCallLogs calls getActivity on
     * it, so that method needs a prior attach.
     */
    private Fragment fragment;
    private Context appContext;
    private ForceLoadContentObserver contentObserver;
    private UriMatcher uriMatcher;
    /**
     * Latest call-log load, kept so the next reload can cancel it before replacing it.
     */
    private CallLogLoadTask callLogTask;
    private ConferenceListLoadTask conferenceTask;

    @Override
    public void attachView(@Nullable Object v) {
        attachFragment((Fragment) v);
    }

    @Override
    public void detachView(@Nullable Object v) {
        detachFragment((Fragment) v);
    }

    public CallLogPresenter(Context ctx) {
        super(ctx, TAG);
        appContext = ctx.getApplicationContext();
        List<Uri> uriList = new ArrayList<>(7);
        // Each URI is registered as its authority plus its path without the leading slash, because
        // UriMatcher paths are given without it. The codes are 4 for the app call-log table, 8 for
        // the system call log, 1 for contact cards and 2 for conferences, and onChange switches on
        // them.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(CallLogsTable.CONTENT_URI.getEncodedAuthority(),
                CallLogsTable.CONTENT_URI.getEncodedPath().substring(1), 4);
        uriMatcher.addURI(CallLog.Calls.CONTENT_URI.getEncodedAuthority(),
                CallLog.Calls.CONTENT_URI.getEncodedPath().substring(1), 8);
        uriMatcher.addURI(VcardsTable.CONTENT_URI.getEncodedAuthority(),
                VcardsTable.CONTENT_URI.getEncodedPath().substring(1), 1);
        uriMatcher.addURI(ConferencesTable.CONTENT_URI.getEncodedAuthority(),
                ConferencesTable.CONTENT_URI.getEncodedPath().substring(1), 2);
        uriList.add(CallLogsTable.CONTENT_URI);
        uriList.add(CallLog.Calls.CONTENT_URI);
        uriList.add(VcardsTable.CONTENT_URI);
        uriList.add(ConferencesTable.CONTENT_URI);
        // The observer watches the same four URIs the matcher knows and calls back into onChange
        // on this presenter.
        contentObserver = new ForceLoadContentObserver(appContext, this, uriList);
    }

    public void attachFragment(@Nullable Fragment f) {
        // Each attach registers the observer and each detach unregisters it, so the two calls are
        // meant to be paired.
        super.attachView(f);
        fragment = f;
        contentObserver.registerObserver();
    }

    public void detachFragment(@Nullable Fragment f) {
        super.detachView(f);
        contentObserver.unregisterObserver();
    }


    /**
     * Both call-log sources and conference changes lead to the same full call-log reload, since
     * conference history is merged into that list. A URI the matcher does not know yields NO_MATCH
     * and reaches no reload.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 4:
            case 8:
                reloadCallLogs();
                break;
            case 2:
                reloadCallLogs();
                break;
            case 1:
                // Contact-card changes do not reload at once. They are handed to
                // ReduceFrequencyWorkHandler.avoidRunHighFrequency with a description and a 5000
                // ms value.
                ReduceFrequencyWorkHandler.getInstance().avoidRunHighFrequency(new Runnable() {
                    @Override
                    public void run() {
                        Logger.w(TAG, "asyncGetMultipleLogs");
                        reloadCallLogs();
                    }
                }, "asyncGetMultipleLogs on vcard change", 5000L);
            default:
                break;
        }
    }

    public void reloadCallLogs() {
        // The old task is cancelled before the field is overwritten, otherwise the reference to it
        // would be lost and it could no longer be cancelled.
        cancelCallLogTask();
        callLogTask = new CallLogLoadTask(fragment.getActivity());
        runOnWorkerThread(callLogTask);
    }

    private void cancelCallLogTask() {
        if (callLogTask != null) {
            callLogTask.cancel();
        }
    }

    /**
     * Loads the conference list apart from the call log. onChange never calls this, so a caller
     * has to trigger it.
     */
    public void reloadConferences() {
        cancelConferenceTask();
        conferenceTask = new ConferenceListLoadTask();
        runOnWorkerThread(conferenceTask);
    }

    private void cancelConferenceTask() {
        if (conferenceTask != null) {
            conferenceTask.cancel();
        }
    }

    /**
     * Newest first. Any entry with a null start time goes last.
     */
    private static class CallLogDescComparator<T> implements Comparator<T> {
        /**
         * Passing rhs first reverses the natural order. With start times 9 and 5, lhs 9 compares
         * as smaller, so 9 sorts before 5. The casts require every element to be a
         * BaseCallLogEntity.
         */
        @Override
        public int compare(T lhs, T rhs) {
            BaseCallLogEntity lEntry = (BaseCallLogEntity) lhs;
            BaseCallLogEntity rEntry = (BaseCallLogEntity) rhs;
            if (lEntry.getStartTime() == null || rEntry.getStartTime() == null) {
                // A null lhs against a non-null rhs returns 1, so lhs goes after. A non-null lhs
                // against a null rhs returns -1. Two nulls compare equal.
                return lEntry.getStartTime() == null ? (rEntry.getStartTime() == null ? 0 : 1) : -1;
            }
            return rEntry.getStartTime().compareTo(lEntry.getStartTime());
        }
    }

    /**
     * Oldest first, with the same rule as the descending comparator that a null start time sorts
     * last.
     */
    private static class CallLogAscComparator<T> implements Comparator<T> {
        @Override
        public int compare(T lhs, T rhs) {
            BaseCallLogEntity lEntry = (BaseCallLogEntity) lhs;
            BaseCallLogEntity rEntry = (BaseCallLogEntity) rhs;
            if (lEntry.getStartTime() == null || rEntry.getStartTime() == null) {
                return lEntry.getStartTime() == null ? (rEntry.getStartTime() == null ? 0 : 1) : -1;
            }
            return lEntry.getStartTime().compareTo(rEntry.getStartTime());
        }
    }

    /**
     * Builds the merged call-history list in one pass and posts it as a CallLogResult.
     */
    private class CallLogLoadTask extends TaskRunnable {
        private final String TAG = CallLogLoadTask.class.getSimpleName();
        private Context context;

        public CallLogLoadTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected void doRun() {
            CallLogResult result = new CallLogResult();
            List<Conference> conferenceList = new ArrayList<>();
            List<BaseCallLogEntity> sipCallLogs = new ArrayList<>();
            long startTime = System.currentTimeMillis();
            // Both SDK reads share one database transaction. endTransaction runs in finally, so a
            // throwing read still closes it, and setTransactionSuccessful is reached only when
            // both reads finish.
            DBHelper.beginTransaction();
            try {
                sipCallLogs.addAll(GzbVoIPClient.getInstance().sipCallModule().getAllCallLogs());
                conferenceList.addAll(GzbIMClient.getInstance().confModule().getConfHistory());
                DBHelper.setTransactionSuccessful();
            } finally {
                DBHelper.endTransaction();
            }

            long loadedTime = System.currentTimeMillis();
            Logger.d(TAG, "Get CallLogs and ConferenceLogs spend time: " + (loadedTime - startTime) + " ms");

            List<Conference> topList = new ArrayList<>();
            // The HashSet drops call logs that are equal under their equals and hashCode, and it
            // loses their order. The sort below sets the order again.
            Set<BaseCallLogEntity> callLogSet = new HashSet<BaseCallLogEntity>();
            callLogSet.addAll(sipCallLogs);
            result.logs.addAll(callLogSet);
            // Pinned conferences (isTop) are held apart. The rest join the call logs so that all
            // of them are sorted by start time together.
            for (Conference tmp : conferenceList) {
                if (tmp.isTop()) {
                    topList.add(tmp);
                } else {
                    result.logs.add(tmp);
                }
            }

            long combinedTime = System.currentTimeMillis();
            Logger.d(TAG, "TopConference and combine logs spend time: " + (combinedTime - loadedTime));

            // Both lists are sorted newest first, then the pinned ones are inserted at index 0.
            // For example, pinned A(5) and B(9) with others c(3) and d(7) give B, A, d, c, so
            // pinned conferences stay on top even when they are older.
            Collections.sort(topList, new CallLogDescComparator<Conference>());
            Collections.sort(result.logs, new CallLogDescComparator<BaseCallLogEntity>());
            long endTime = System.currentTimeMillis();
            Logger.d(TAG, "Change logs order spend time: " + (endTime - combinedTime) + "   and total spend time: " + (endTime - startTime));
            result.logs.addAll(0, topList);
            getAttachedEventBus().post(result);
        }
    }

    /**
     * Event posted by CallLogLoadTask. logs holds pinned conferences first, then every other entry
     * newest first.
     */
    public static class CallLogResult {
        @NonNull
            public List<BaseCallLogEntity> logs = new ArrayList<BaseCallLogEntity>();
    }

    private class ConferenceListLoadTask extends TaskRunnable {
        @Override
        protected void doRun() {
            // Uses queryConfList, not the conference history that the call-log task merges.
            List<Conference> conferenceList = GzbIMClient.getInstance().confModule().queryConfList();
            ConferenceListResult result = new ConferenceListResult();
            // Sorted oldest first with nulls last, the opposite direction from the call-log list.
            Collections.sort(conferenceList, new CallLogAscComparator<Conference>());
            result.conferences.addAll(conferenceList);
            if (result.conferences == null) {
                result.conferences = Collections.emptyList();
            }
            getAttachedEventBus().post(result);
        }
    }

    /**
     * Event posted by ConferenceListLoadTask. The list is typed as BaseCallLogEntity and is filled
     * with Conference objects.
     */
    public static class ConferenceListResult {
        @NonNull
        public List<BaseCallLogEntity> conferences = new ArrayList<BaseCallLogEntity>();

    }

}
