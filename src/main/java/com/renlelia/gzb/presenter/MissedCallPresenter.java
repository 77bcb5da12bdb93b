/*
 * Counts unread missed calls for the red-dot badges while an activity is attached. Attaching
 * registers a content observer on the app's call-log table and starts a load. Any change to that
 * content starts a new load, which cancels the previous one. Each load runs a MissedCallNotifyTask
 * on a worker thread. For every missed, unread call in the SIP call history, the task sets a badge
 * count keyed by the call's raw id.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.dba.calllogs.CallLogsTable;
import com.syvitec.sdk.sipcall.calllogs.CallType;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.redmind.RedMindManager;

import java.util.ArrayList;
import java.util.List;

public class MissedCallPresenter extends BasePresenter implements ForceLoadContentObserver.IObserver {
	private static final String TAG = MissedCallPresenter.class.getSimpleName();

	private ForceLoadContentObserver observer;
	private MissedCallNotifyTask loadTask;
	
	public MissedCallPresenter(Context context) {
		super(context, TAG);

		List<Uri> uris = new ArrayList<>(7);
		uris.add(CallLogsTable.CONTENT_URI);
		// Only the app's call-log table is watched; system call-log changes do not trigger a
		// reload here.
		observer = new ForceLoadContentObserver(context.getApplicationContext(), this,
				uris);
	}

	@Override
	public void attachView(@Nullable Object view) {
		attachActivity((Activity) view);
	}

	public void attachActivity(@Nullable Activity activity) {
		super.attachView(activity);
		observer.registerObserver();
		loadMissedCalls();
	}

	@Override
	public void detachView(@Nullable Object view) {
		detachActivity((Activity) view);
	}

	public void detachActivity(@Nullable Activity activity) {
		super.detachView(activity);
		observer.unregisterObserver();
		cancelLoad();
	}
	
	@MainThread
	@UiThread
	@WorkerThread
	public void loadMissedCalls() {
		cancelLoad();
		// The task gets the presenter's context from getContext(), so unlike the call-log
		// presenter it does not need an attached view to start.
		loadTask = new MissedCallNotifyTask(getContext());
		runOnWorkerThread(loadTask);
	}

	void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel();
		}
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// Every change reloads, with no check of which URI changed.
		loadMissedCalls();
	}

	private static class MissedCallNotifyTask extends TaskRunnable {
		
		private Context context;
		
		public MissedCallNotifyTask(Context context) {
			this.context = context;
		}

		@Override
		protected void doRun() {
			List<SipCallLog> callLogs = GzbVoIPClient.getInstance().sipCallModule().getCallLogHistory();
			for(SipCallLog callLog : callLogs){
				// A call counts only if it is both of the missed type and still unread.
				if(callLog.getType() == CallType.TYPE_CALL_MISS && callLog.isUnRead()){
				    Logger.e("LoadCallLogsTask", "callLog: " + callLog.getCallId() + ", " + callLog.getRawId());
					// Each call gets its own key, "call/calllogs/" plus its raw id, with the
					// number 1, so a history with three unread missed calls updates three keys by
					// 1 each.
					RedMindManager.getInstance().updateNumber("call/calllogs/" + callLog.getRawId(), 1);
				}
			}
		}
	}
}
