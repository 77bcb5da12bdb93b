/*
 * Runs the job that PushService registers with JobScheduler, and starts PushService on each run
 * unless the logout flag is stored. Both callbacks return false, so no run is kept open or asks to
 * be rescheduled.
 */
package com.renlelia.gzb.push;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.syvitec.sdk.preference.SharePreHelper;
import com.tencent.mars.xlog.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PushScheduleService extends JobService {

    private static final String TAG = "PushScheduleService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob: params = [" + params + "]");
        if (SharePreHelper.getLogoutFlagFromPreference(PushScheduleService.this)) {
            Log.d(TAG, "App is logout, do not Wake PushService");
            return false;
        }
        try {
            Intent i = new Intent(PushScheduleService.this, PushService.class);
            i.setAction(PushService.PUSH_SERVICE_ACTION);
            startService(i);
        } catch (Exception e) {
            Log.e(TAG, "can not start intent service " + e);
        }
        // False marks the job as finished once this method returns, even when startService threw.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob: params = [" + params + "]");
        // False asks the scheduler not to reschedule a stopped run.
        return false;
    }

}
