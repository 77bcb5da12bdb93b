package com.renlelia.gzb.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Turns the screen off via the proximity wake lock while something is near the sensor, and tells
 * the single registered callback.
 */
public class SensorManager implements SensorEventListener {
    private static final String TAG = SensorManager.class.getSimpleName();

    private PowerManager.WakeLock mProximityWakeLock;
    private Sensor mProximitySensor;
    private boolean proximitySensorTracked = false;
    private android.hardware.SensorManager mSensorManager;
    private Context mContext;
    private PowerManager mPowerManager;

    private static Method mPowerLockReleaseIntMethod = null;


    public SensorManager(Context context){
        mContext = context;
        mSensorManager = (android.hardware.SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (mPowerManager != null) {

            try {
                Class<PowerManager> c = PowerManager.class;
                // PROXIMITY_SCREEN_OFF_WAKE_LOCK is read by reflection. If that fails,
                // mProximityWakeLock stays null and acquire/release do nothing.
                Field k = c.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                Integer value = (Integer) k.get(null);
                mProximityWakeLock = mPowerManager.newWakeLock(value, "com.csipsimple.CallProximity");
                // Ensure the lock is not ref counted and rely on our true state
                mProximityWakeLock.setReferenceCounted(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The release(int) lookup is cached in a static field and shared by all instances. If
            // the wake lock is null, this throws and is caught, leaving the field null.
            if (mPowerLockReleaseIntMethod == null) {
                try {
                    mPowerLockReleaseIntMethod = mProximityWakeLock.getClass().getDeclaredMethod("release", int.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    }

    // Proximity sensor management
    /**
     * Starts proximity sensor watcher
     */
    public synchronized void startTracking() {
        if (mProximitySensor != null && !proximitySensorTracked) {
            mSensorManager.registerListener(this, mProximitySensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
            proximitySensorTracked = true;
        }
    }

    /**
     * Disconnect proximity sensor watcher
     */
    public synchronized void stopTracking() {

        if (mProximitySensor != null && proximitySensorTracked) {
            // Runs only while tracking, and releases the wake lock if it was created.
            if (mProximityWakeLock != null) {
                mProximityWakeLock.release();
            }
            proximitySensorTracked = false;
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (proximitySensorTracked) {
            // Readings below the sensor's maximum range count as "near".
            boolean active = event.values[0] < event.sensor.getMaximumRange();
            if (active) {
                release(0x01);
                if (sensorChangedCallBack != null) {
                    sensorChangedCallBack.screenOff();
                }
            } else {
                acquire();
                if (sensorChangedCallBack != null) {
                    sensorChangedCallBack.screenOn();
                }
            }
        }
    }

    /**
     * Release the proximity wake lock if present.
     *
     * @param flag flags passed to the wake lock's release(int) when that method is available
     */
    public synchronized void release(int flag) {
        // Release proximity wake lock if present and not held
        if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {
            boolean withFlag = false;
            // The flagged release is preferred. If it is missing or throws, a plain release is
            // used with reference counting turned off.
            if (mPowerLockReleaseIntMethod != null) {
                try {
                    mPowerLockReleaseIntMethod.invoke(mProximityWakeLock, flag);
                    withFlag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!withFlag) {
                // If there is no flag during releasing, then we should
                // reset the reference count to avoid leaking it.
                mProximityWakeLock.setReferenceCounted(false);
                mProximityWakeLock.release();
            }
        }
    }

    /**
     * Acquire the proximity sensor if present.
     */
    public synchronized void acquire() {
        // Acquire proximity sensor if present & released
        if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {
            mProximityWakeLock.acquire();
        }
    }


    public interface onSensorChangedCallBack {
        void screenOff();

        void screenOn();
    }

    private onSensorChangedCallBack sensorChangedCallBack;

    public void setSensorChangedCallBack(onSensorChangedCallBack sensorChangedCallBack) {
        // Only the first callback set is kept; later calls, null included, are ignored.
        if (this.sensorChangedCallBack == null) {
            this.sensorChangedCallBack = sensorChangedCallBack;
        }

    }

}
