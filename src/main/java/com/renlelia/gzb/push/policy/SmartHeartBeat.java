/*
 * Adapts the push heartbeat interval and keeps one wake-up alarm armed for the next heartbeat.
 * When the alarm restarts the service, proxyServiceStartCommand tells the executor to ping, wake
 * up or reconnect. Outcomes come back through finishHeartBeat (a success), breakConnection (a
 * failure) and openConnection. The first and last of these run handleFinishHeartBeat before
 * rearming the alarm. In EXPLORE, successes lengthen the interval while failures shorten it and
 * switch to STABILIZATION; in STABILIZATION, failures return to EXPLORE.
 */
package com.renlelia.gzb.push.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.PendingIntentUtils;
import com.syvitec.utils.alarm.AlarmScheduler;
import com.renlelia.gzb.push.PushStatusCode;
import com.tencent.mars.xlog.Log;

import java.lang.ref.WeakReference;

public class SmartHeartBeat {
    private final String TAG = "SmartHeartBeat";
    /**
     * 3 minutes (180000 ms) serves three roles: the usual starting interval, the bound above which
     * failures shorten it, and the fallback when no state is set.
     */
    public final static int INTERVAL_TIME = 1000 * 60 * 3;
    private final static int DELTA_TIME = 1000 * 30;
    /**
     * Successes lengthen the interval only while it is below this 6-minute cap, so from 330000 ms
     * one step gives 360000 ms and growth stops.
     */
    public final static int MAX_INTERVAL_TIME = 1000 * 60 * 6;


    private long realIntervalTime;
    private HeartHeatState heartHeatState;
    /**
     * Set by setupPushAlarm; proxyServiceStartCommand sends a plain heartbeat only once the clock
     * has reached it.
     */
    private long expectHeartbeatTime; //理论心跳时间
    /**
     * failedCount rises only in breakConnection and successCount only in finishHeartBeat; both are
     * cleared whenever handleFinishHeartBeat acts on a threshold.
     */
    private int failedCount = 0;
    private int successCount = 0;

    /**
     * Held weakly so this object does not keep the executor alive; later uses check get() for null
     * first.
     */
    private WeakReference<ISmartHeartBeatExecutor> weakReference;

    /**
     * Arms the first alarm at once, using the given interval, when the executor has a context;
     * callback must not be null because it is used directly here.
     */
    public SmartHeartBeat(ISmartHeartBeatExecutor callback,
                          HeartHeatState state, long interval) {
        this.weakReference = new WeakReference<>(callback);
        this.realIntervalTime = interval;
        this.heartHeatState = state;
        if (callback.context() != null) {
            setupPushAlarm(callback.context());
        }
    }

    public long getRealIntervalTime(){
        return realIntervalTime;
    }

    public void setRealIntervalTime(long time){
        realIntervalTime = time;
    }

    /**
     * Failure thresholds are tested before success ones, and counts carry over until some
     * threshold fires. Example in EXPLORE at 180000 ms: a fifth success gives 210000 ms; a later
     * third failure gives 180000 ms and STABILIZATION, where five successes only clear the
     * counters.
     */
    private void handleFinishHeartBeat() {
        if (heartHeatState == HeartHeatState.STABILIZATION) {
            if (failedCount >= 3) {
                heartHeatState = HeartHeatState.EXPLORE;
                resetResultCount();
                Log.d(TAG, "稳定态下失败了%d次，进入探索态，时间间隔%d秒", 3, realIntervalTime / 1000);
            } else if (successCount >= 5) {
                Log.d(TAG, "稳定态下成功了%d次，维持稳定态，计数清零", 5);
                resetResultCount();
            }
        } else if (heartHeatState == HeartHeatState.EXPLORE) {
            if (failedCount >= 3) {
                heartHeatState = HeartHeatState.STABILIZATION;
                resetResultCount();

                // Shrinks only while above 3 minutes: 210000 ms becomes 180000 ms, but 180000 ms
                // stays as it is.
                int delta = realIntervalTime > INTERVAL_TIME ? DELTA_TIME : 0;
                realIntervalTime -= delta;

                Log.d(TAG, "探索态下失败了%d次，进入稳定态，并降低心跳间隔%d秒，时间间隔为%d秒", 3, delta / 1000, realIntervalTime / 1000);
            } else if (successCount >= 5) {
                resetResultCount();

                int delta = realIntervalTime < MAX_INTERVAL_TIME ? DELTA_TIME : 0;
                realIntervalTime += delta;

                Log.d(TAG, "探索态下成功了%d次，维持探索态，并增加心跳间隔%d秒，时间间隔为%d秒", 5, delta / 1000, realIntervalTime / 1000);
            }
        } else {
            // Reached only when heartHeatState is null, since the enum has just two constants.
            realIntervalTime = INTERVAL_TIME;
        }
    }

    private void resetResultCount() {
        failedCount = 0;
        successCount = 0;
    }

    /**
     * Cancelling first leaves a single pending alarm; expectHeartbeatTime comes from a second
     * clock read, so it can trail the alarm time by a few milliseconds.
     */
    private void setupPushAlarm(Context context) {
        PendingIntent pendingIntent = getAlarmIntent(context);
        AlarmScheduler.create(context).cancel(pendingIntent);
        AlarmScheduler.create(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + realIntervalTime, pendingIntent);
        expectHeartbeatTime = System.currentTimeMillis() + realIntervalTime;
        Log.i(TAG, "setup push alarm, next trigger time:%d", realIntervalTime);
    }

    /**
     * Every call builds the same action and request code, so the resulting PendingIntent matches
     * the one set earlier, which is what lets cancel remove that alarm.
     */
    private PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.wake.push");
        return PendingIntentUtils.getBroadcast(context, 2222, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Checked in order: the keep-alive-failure flag closes and reconnects, and the keep-alive flag
     * sends a wake-up ping. Otherwise a heartbeat ping goes out only if the expected time has
     * passed, so an early start sends nothing.
     */
    public void proxyServiceStartCommand(Intent intent) {
        if (intent != null && weakReference != null && weakReference.get() != null) {
            //激活下行推送失败，重连
            if (intent.getBooleanExtra("PUSH_KEEP_ALIVE_FAIL_EXTRA", false)) {
                weakReference.get().closeConnection();
                weakReference.get().connectToWebSocket();
            //执行保活
            } else if (intent.getBooleanExtra("PUSH_EXECUTE_KEEP_ALIVE_EXTRA", false)) {
                weakReference.get().pingForWakeUp();
            //执行心跳
            } else if (System.currentTimeMillis() >= expectHeartbeatTime) {
                Log.d(TAG, "发送心跳");
                weakReference.get().pingForHeartBeat();
            }
        }
    }

    /**
     * Counters are evaluated before rearming because setupPushAlarm reads the possibly changed
     * interval.
     */
    public void finishHeartBeat() {
        successCount += 1;
        long actualHeartbeatTime = System.currentTimeMillis();
        long delta = actualHeartbeatTime - expectHeartbeatTime;

        Log.d(TAG, "心跳间隔-->" + realIntervalTime / 1000 + "秒");
        Log.d(TAG, "本次预期心跳时间-->" + DateTimeUtils.hourSecondFormat.get().format(expectHeartbeatTime));
        Log.d(TAG, "本次真实心跳时间-->" + DateTimeUtils.hourSecondFormat.get().format(actualHeartbeatTime));
        Log.d(TAG, "当前状态-->" + ((heartHeatState == HeartHeatState.STABILIZATION) ? "稳定态" : "探索态") + "---成功--->" + successCount + "次---失败--->" + failedCount + "次");

        handleFinishHeartBeat();

        final ISmartHeartBeatExecutor executor = weakReference.get();
        if (executor != null && executor.context() != null) {
            setupPushAlarm(executor.context());
        }
    }

    /**
     * Rearms at the current interval without touching counters or state.
     */
    public void cancelHeartBeatAndSetNext(){
        long cancelHeartbeatTime = System.currentTimeMillis();

        Log.d(TAG, "心跳间隔-->" + realIntervalTime / 1000 + "秒");
        Log.d(TAG, "本次预期心跳时间-->" + DateTimeUtils.hourSecondFormat.get().format(expectHeartbeatTime));
        Log.d(TAG, "本次取消心跳时间-->" + DateTimeUtils.hourSecondFormat.get().format(cancelHeartbeatTime));
        Log.d(TAG, "当前状态-->" + ((heartHeatState == HeartHeatState.STABILIZATION) ? "稳定态" : "探索态") + "---成功--->" + successCount + "次---失败--->" + failedCount + "次");

        final ISmartHeartBeatExecutor executor = weakReference.get();
        if (executor != null && executor.context() != null) {
            setupPushAlarm(executor.context());
        }
    }

    /**
     * Failures counted by breakConnection take effect here: after a third one in EXPLORE at 210000
     * ms, reconnecting moves to STABILIZATION and arms the alarm for 180000 ms.
     */
    public void openConnection() {
        handleFinishHeartBeat();

        long actualHeartbeatTime = System.currentTimeMillis();

        Log.d(TAG, "本次重连成功时间-->" + DateTimeUtils.hourSecondFormat.get().format(actualHeartbeatTime));

        final ISmartHeartBeatExecutor executor = weakReference.get();
        if (executor != null && executor.context() != null) {
            setupPushAlarm(executor.context());
        }
    }

    public void cancelHeartbeat(){
        final ISmartHeartBeatExecutor executor = weakReference.get();
        if (executor != null && executor.context() != null) {
            AlarmScheduler.create(executor.context()).cancel(getAlarmIntent(executor.context()));
        }
    }

    /**
     * Returns false for the six listed codes and true for every other code, including TIME_OUT and
     * KEEP_ALIVE_FAIL.
     */
    public boolean isHeartbeatFailed(int retCode){
        boolean isHeartbeatFailed = true;
        switch (retCode) {
            case PushStatusCode.NORMAL_CLOSURE:
            case PushStatusCode.UNAUTHORIZED:
            case PushStatusCode.FORBIDDEN:
            case PushStatusCode.BAD_REQUEST:
            case PushStatusCode.CONFLICT:
            case PushStatusCode.ACCOUNT_LOCKED: {
                isHeartbeatFailed = false;
                break;
            }
        }
        return isHeartbeatFailed;
    }

    /**
     * Cancels the pending alarm but neither evaluates thresholds nor rearms; both wait for the
     * next openConnection or finishHeartBeat.
     */
    public void breakConnection(){
        long actualHeartbeatTime = System.currentTimeMillis();
        long delta = actualHeartbeatTime - expectHeartbeatTime;
        failedCount += 1;

        Log.d(TAG, "心跳间隔-->" + realIntervalTime / 1000 + "秒");
        Log.d(TAG, "本次预期心跳时间-->" + DateTimeUtils.hourSecondFormat.get().format(expectHeartbeatTime));
        Log.d(TAG, "本次连接中断时间-->" + DateTimeUtils.hourSecondFormat.get().format(actualHeartbeatTime));
        Log.d(TAG, "当前状态-->" + ((heartHeatState == HeartHeatState.STABILIZATION) ? "稳定态" : "探索态") + "---成功--->" + successCount + "次---失败--->" + failedCount + "次");


        final ISmartHeartBeatExecutor executor = weakReference.get();
        if ( executor != null && executor.context() != null) {
            PendingIntent pendingIntent = getAlarmIntent(executor.context());
            AlarmScheduler.create(executor.context()).cancel(pendingIntent);
            Log.d(TAG, "取消本次心跳");
        }
    }
}
