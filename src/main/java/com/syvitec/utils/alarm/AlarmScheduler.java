package com.syvitec.utils.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Schedules and cancels one-shot alarms through AlarmManager. Alarms fire at the given time even
 * in Doze where the platform allows it, so heartbeats and reconnects are not deferred.
 */
public class AlarmScheduler {

    private final AlarmManager mAlarmManager;

    private AlarmScheduler(Context context) {
        mAlarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    public static AlarmScheduler create(Context context) {
        return new AlarmScheduler(context);
    }

    /**
     * @param type        an AlarmManager type, e.g. RTC_WAKEUP or ELAPSED_REALTIME
     * @param triggerAt   time in the clock of that type
     * @param operation   the broadcast to send
     */
    public void set(int type, long triggerAt, PendingIntent operation) {
        if (mAlarmManager == null || operation == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !mAlarmManager.canScheduleExactAlarms()) {
            // Without the exact-alarm permission the system may shift the alarm a little.
            mAlarmManager.setAndAllowWhileIdle(type, triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAlarmManager.setExactAndAllowWhileIdle(type, triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAlarmManager.setExact(type, triggerAt, operation);
        } else {
            mAlarmManager.set(type, triggerAt, operation);
        }
    }

    public void cancel(PendingIntent operation) {
        if (mAlarmManager != null && operation != null) {
            mAlarmManager.cancel(operation);
        }
    }
}
