/*
 * Keeps a newest-first list of call logs for an attached fragment and reloads it whenever the
 * observed call-log content changes. Attaching registers the content observer and starts a load;
 * detaching unregisters it, cancels the running load and drops the last sticky result. Each load
 * runs a LoadCallLogsTask on a worker thread. The task fetches all SIP call logs, removes
 * duplicates, sorts them by start time and posts a CallLogResult as a sticky EventBus event.
 * Starting a new load first cancels the previous task.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.CallLog;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;

import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.dba.calllogs.CallLogsTable;
import com.syvitec.sdk.dba.organization.VcardsTable;
import com.syvitec.sdk.thread.ReduceFrequencyWorkHandler;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.LogTime;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class CallLogsPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {
	private static final String TAG = "CallLogsPresenter";

	/**
	 * Set on attach and read by loadCallLogs through getActivity(), so a load started before a
	 * fragment is attached fails with a null reference.
	 */
	private Fragment fragment;

	private Context context;
	/**
	 * Maps a changed URI to a code for onChange: 2 for the app's call-log table, 4 for the system
	 * call log, 1 for the vcards table; anything else gives NO_MATCH.
	 */
	private UriMatcher uriMatcher;
	private ForceLoadContentObserver observer;
	private LoadCallLogsTask loadTask;

	public CallLogsPresenter(Context context) {
		super(context, TAG);

		this.context = context.getApplicationContext();
		List<Uri> uris = new ArrayList<>(7);

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// UriMatcher paths are written without a leading slash, so substring(1) drops it from each
		// encoded path.
		uriMatcher.addURI(CallLogsTable.CONTENT_URI.getEncodedAuthority(), CallLogsTable.CONTENT_URI.getEncodedPath().substring(1),
				2);
		uriMatcher.addURI(CallLog.Calls.CONTENT_URI.getEncodedAuthority(), CallLog.Calls.CONTENT_URI.getEncodedPath().substring(1),
				4);
		uriMatcher.addURI(VcardsTable.CONTENT_URI.getEncodedAuthority(), VcardsTable.CONTENT_URI.getEncodedPath().substring(1),
				1);

		// Only these two URIs are handed to the observer as the content it watches.
		uris.add(CallLogsTable.CONTENT_URI);
		uris.add(CallLog.Calls.CONTENT_URI);

		observer = new ForceLoadContentObserver(this.context, this, uris);
	}

	@Override
	public void attachView(@Nullable Object view) {
		attachFragment((Fragment) view);
	}

	public void attachFragment(@Nullable Fragment fragment) {
		super.attachView(fragment);
		this.fragment = fragment;
		// The first load starts right away, so the view gets a list without waiting for a change.
		observer.registerObserver();
		loadCallLogs();
	}

	@Override
	public void detachView(@Nullable Object view) {
		detachFragment((Fragment) view);
	}

	public void detachFragment(@Nullable Fragment fragment) {
		super.detachView(fragment);
		// The sticky result is removed so that a subscriber registering later does not get this
		// session's list.
		getEventBus().removeStickyEvent(CallLogResult.class);
		observer.unregisterObserver();
		cancelLoad();
	}

	protected EventBus getEventBus() {
		return EventBus.getDefault();
	}

	@MainThread
	@UiThread
	@WorkerThread
	public void loadCallLogs() {
		// The previous task is cancelled first, so that only the newest load is meant to deliver a
		// result.
		cancelLoad();
		loadTask = new LoadCallLogsTask(fragment.getActivity());
		runOnWorkerThread(loadTask);
	}

	private void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel();
		}
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		loadCallLogs();
		int match = uriMatcher.match(uri);
		switch (match) {
		case 2:
			loadCallLogs();
			break;
		case 4:
			loadCallLogs();
			break;
		case 1:
			// A vcards change is passed to avoidRunHighFrequency with a fixed tag and a value of
			// 5000 ms (1000 * 5L), instead of reloading at once.
			ReduceFrequencyWorkHandler.getInstance().avoidRunHighFrequency(new Runnable() {
				@Override
				public void run() {
					Logger.w(TAG, "asyncGetAllCallLogs");
					loadCallLogs();
				}
			}, "asyncGetAllCallLogs on vcard changed", 1000 * 5L);
			break;
		}
	}

	private static class LoadCallLogsTask extends TaskRunnable {

		private Context context;

		public LoadCallLogsTask(Context context) {
			super();
			this.context = context;
		}

		protected EventBus getEventBus() {
			return EventBus.getDefault();
		}

		@Override
		protected void doRun() {
			CallLogResult result = new CallLogResult();

			long logTime = LogTime.getLogTime();

			List<? extends BaseCallLogEntity> sipCallLogs = GzbVoIPClient.getInstance().sipCallModule().getAllCallLogs();
			Logger.i("LoadCallLogsTask", "Get CallLogs spend time: " + LogTime.getElapsedMillis(logTime) + " ms");
			// The HashSet drops duplicates as judged by BaseCallLogEntity's equals and hashCode;
			// it also loses the order, which is why the list is sorted afterwards.
			HashSet<BaseCallLogEntity> hashSet = new HashSet<BaseCallLogEntity>(sipCallLogs);
			result.callLogs.addAll(hashSet);

			/* 按时间排序 */
			Collections.sort(result.callLogs, new CallLogTimeComparator());

			// Sticky posting keeps this result on the bus, so subscribers that register after the
			// post still receive the latest list.
			getEventBus().postSticky(result);
		}
	}

	private static class CallLogTimeComparator<T> implements Comparator<T> {  
	    
	    /**
	     * Newest first: c2 is compared to c1. Entries without a start time go last.
	     */
	    public int compare(T o1, T o2) {  
	        BaseCallLogEntity c1 = (BaseCallLogEntity) o1;
	        BaseCallLogEntity c2 = (BaseCallLogEntity) o2;
	        if (c1.getStartTime() != null && c2.getStartTime() != null) {  
	            return c2.getStartTime().compareTo(c1.getStartTime());  
	        }  
	        // Example: if c1 has no start time and c2 has one, the result is 1 and c1 sorts after
	        // c2; if neither has one, the result is 0.
	        return c1.getStartTime() == null ? (c2.getStartTime() == null ? 0 : 1) : -1;
	    }  
	}

	/**
	 * Event payload posted by LoadCallLogsTask; callLogs is never null and is sorted newest first.
	 */
	public static class CallLogResult {
		@NonNull
		public List<BaseCallLogEntity> callLogs = new ArrayList<>();
	}
}
