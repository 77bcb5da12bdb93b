/*
 * Plays ring tones and vibration for incoming calls and new messages. Message alerts go through
 * avoidRunHighFrequency, which posts a PlayRingtoneTask or VibrateTask to a main-thread handler
 * and collapses a burst of same-flag calls into one delayed run; each task takes a partial wake
 * lock when it is built and releases it when it runs. Call alerts use the singleton from
 * getInstance: startRingAndVibrate picks ring, vibration or both from the ringer mode and ring
 * volume, and keeps one looping MediaPlayer and one VibratorThread in instance fields until
 * stopRingAndVibrate stops and releases them. Ring sources come from the GzbUISdk ring provider
 * when one exists, otherwise from system defaults.
 */
package com.renlelia.gzb.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.VibrateUtils;
import com.renlelia.gzb.GzbUISdk;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Alert HINT, including ring, vibrator.
 */
public class GzbAlertUtil {
    private static final String TAG = "GzbAlertUtil";

    /**
     * Handler on the main looper, so every debounced task runs on the UI thread; its pending
     * messages are what avoidRunHighFrequency looks up and replaces.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * One message code shared by all debounced tasks; the flag stored in msg.obj is what tells
     * them apart.
     */
    public static final int MSG_AVOID_RUN_HIGH_FREQUENCY = 0X07;

    /**
     * Delay used when a task with the same flag is already pending: 2000 ms.
     */
    public static final long DEFAULT_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(2);

    /**
     * Delay for the first call of a burst, when nothing with that flag is pending: 500 ms.
     */
    public static final long FIRST_DELAY_MILLIS = TimeUnit.MILLISECONDS.toMillis(500);

    private static GzbUISdk.GzbRingProvider mRingSettingProvider;

    static {
        // Read once when the class loads, so a provider set on GzbUISdk later is not seen here; a
        // null provider makes every lookup fall back to system defaults.
        mRingSettingProvider = GzbUISdk.getInstance().getRingProvider();
    }

    private static GzbAlertUtil sAlertHelper = null;

    /**
     * 响铃
     */
    private MediaPlayer mRingTonePlayer;

    /**
     * 震动
     */
    private VibratorThread mVibratorThread;

    private final int VIBRATE_LENGTH = 1000;
    private final int PAUSE_LENGTH = 1000;

    private Context mContext;

    /**
     * Only the application context is kept, so the singleton does not hold on to an Activity.
     */
    private GzbAlertUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Created on the first call; later calls return the same instance and ignore the context they
     * pass.
     */
    public static GzbAlertUtil getInstance(Context context) {
        if (sAlertHelper == null) {
            sAlertHelper = new GzbAlertUtil(context);
        }
        return sAlertHelper;
    }

    public static void playNewMsgRingtone(Context context) {
        playNewMsgRingtone(context, DEFAULT_DELAY_MILLIS);
    }

    public static void playNewMsgRingtone(Context context, long approachDelay) {
        playNewMsgRingtone(context, FIRST_DELAY_MILLIS, approachDelay);

    }

    public static void playNewMsgRingtone(Context context, long optimizeDelay, long approachDelay) {
        avoidRunHighFrequency(new PlayRingtoneTask(context), "PlayRingtoneTask", optimizeDelay, approachDelay);

    }

    public static void playNewMsgVibrate(Context context) {
        long approachDelay = DEFAULT_DELAY_MILLIS;
        avoidRunHighFrequency(new VibrateTask(context), "VibrateTask", FIRST_DELAY_MILLIS, approachDelay);
    }

    /**
     * 避免高频执行
     *
     * @param runnable      耗时操作
     * @param flag          高频标志
     * @param optimizeDelay 没有待执行的同标志操作时的延迟（毫秒）
     * @param approachDelay 替换待执行的同标志操作时的延迟（毫秒）
     */
    public static void avoidRunHighFrequency(@NonNull Runnable runnable, @NonNull Object flag, @NonNull long optimizeDelay, @NonNull long approachDelay) {
        // Obtaining the message with a Runnable makes the handler run it as the message callback;
        // what and obj then tag it so pending copies can be found.
        Message msg = Message.obtain(sMainHandler, runnable);
        msg.what = MSG_AVOID_RUN_HIGH_FREQUENCY;
        msg.obj = flag;
        Handler handler = msg.getTarget();
        // Example: a call at t=0 finds nothing pending and is posted for t=500 ms; a second call
        // at t=300 removes that message and posts the new task for t=2300 ms. A steady burst
        // therefore runs once, 2 s after its last call.
        if (handler.hasMessages(msg.what, flag)) {
            handler.removeMessages(msg.what, flag);
            handler.sendMessageDelayed(msg, approachDelay);
        } else {
            handler.sendMessageDelayed(msg, optimizeDelay);
        }
    }

    public static PowerManager.WakeLock acquireWakeLock(Context context, String why) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off; the reason string
        // is embedded in the lock's tag.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Gzb WakeLock for: " + why);
        // Not reference-counted, so a single release frees it however many times it was acquired;
        // the 60-second timeout releases it even if releaseWakeLock is never called.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(60 * 1000L);
        return wakeLock;
    }

    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        // The timeout may already have released the lock, so release is only called while it is
        // still held.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * 开始振铃并且让手机震动
     */
    public void startRingAndVibrate() {
        String fileName = getPhoneRingFileName();
        startRingAndVibrate(fileName);
    }

    public void startRingAndVibrate(String fileName) {
        Logger.d(TAG, "startRingAndVibrate called...");
        // Locking on the instance keeps start and stop calls from interleaving on the shared
        // player and vibrator thread.
        synchronized (this) {
            AudioManager audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            Logger.w(TAG, "startRingAndVibrate ringerMode is " + ringerMode);
            // Silent mode does nothing and vibrate mode only vibrates. Normal mode starts
            // vibration and has no break, so it falls into default and also rings. Any other mode
            // only rings. In both ringing cases, nothing plays when the ring stream volume is 0.
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    Logger.d(TAG, "ring and vibrate because profile is Silent");
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    startVibrator();
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    startVibrator();
                default:
                    int vol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    if (vol == 0) {
                        Logger.d(TAG, "ring because profile is Vibrate or volume is zero");
                        break;
                    }
                    startRingTone(true, fileName);

                    break;
            }
        }
    }

    /**
     * 停止振铃以及震动
     */
    public void stopRingAndVibrate() {
        synchronized (this) {
            // The new Exception is only logged, so the log records the stack of whichever caller
            // stopped the alert.
            Logger.d(TAG, "stopRingAndVibrate called...", new Exception("stopRingAndVibrate"));
            stopVibrator();
            stopRingTone();
        }
    }

    /**
     * 开启手机响铃
     *
     * @param loop true为循环播放，false为不循环
     */
    private void startRingTone(boolean loop, String ringFileName) {
        Logger.d(TAG, "set audio mode to 1");
        AudioManager audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        // An existing player is reused after reset, which returns it to the idle state so that a
        // new data source can be set.
        if (mRingTonePlayer == null) {
            mRingTonePlayer = new MediaPlayer();
        } else {
            mRingTonePlayer.reset();
        }
        try {
            // An empty or null name, as returned when there is no ring provider, plays the system
            // default incoming-call ringtone; any other name is opened as an asset file.
            if (TextUtils.isEmpty(ringFileName)) {
                mRingTonePlayer.setDataSource(mContext, getSystemDefaultRingtoneUri(mContext));
            } else {
                AssetFileDescriptor fd = mContext.getAssets().openFd(ringFileName);
                mRingTonePlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength());
            }
            mRingTonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mRingTonePlayer.setLooping(loop);
            mRingTonePlayer.prepare();
            mRingTonePlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            mRingTonePlayer.release();
            mRingTonePlayer = null;
        }

    }

    /**
     * 停止手机的响铃
     */
    private void stopRingTone() {
        try {
            // Stop is called whether or not the player is playing; the finally block always
            // releases and nulls it, so the next startRingTone creates a fresh player.
            if (mRingTonePlayer != null && mRingTonePlayer.isPlaying()) {
                Logger.d(TAG, "mRingTonePlayer is stop, and mRingTonePlayer is isPlaying");
                mRingTonePlayer.stop();
            } else if (mRingTonePlayer != null) {
                Logger.d(TAG, "mRingTonePlayer is stop, and mRingTonePlayer is not null");
                mRingTonePlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Runs only if stop threw while the player is non-null; if it throws again, the error
            // is logged and finally still releases.
            try {
                mRingTonePlayer.stop();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } finally {
            if (mRingTonePlayer != null) {
                mRingTonePlayer.release();
                mRingTonePlayer = null;
            }
        }
    }

    /**
     * 开始让手机震动
     */
    public void startVibrator() {
        // Only one vibrator thread exists at a time; a call while one is running does nothing.
        if (mVibratorThread == null) {
            mVibratorThread = new VibratorThread();
            mVibratorThread.start();
            Logger.d(TAG, "starting vibrator...");
        }
    }

    /**
     * 停止手机的震动
     */
    public void stopVibrator() {
        if (mVibratorThread != null) {
            // The interrupt wakes the thread from its sleep. Join waits at most 250 ms, and the
            // reference is dropped either way, so a new thread can be started right away.
            mVibratorThread.interrupt();
            try {
                mVibratorThread.join(250L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mVibratorThread = null;
            Logger.d(TAG, "stop vibrator...");
        }
    }

    private static String getMsgRingFileName() {
        return mRingSettingProvider != null ? mRingSettingProvider.getMsgRingFileName() : "";
    }

    private static String getPhoneRingFileName() {
        // Empty when there is no provider, which makes startRingTone fall back to the system
        // ringtone.
        return mRingSettingProvider != null ? mRingSettingProvider.getPhoneRingFileName() : "";
    }

    /**
     * 获取系统默认来电铃声的Uri
     */
    private Uri getSystemDefaultRingtoneUri(Context context) {
        // Returns null if the lookup throws.
        Uri uri = null;
        try {
            uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        } catch (Exception e) {
            Logger.e(TAG, "getSystemDefaultRingtoneUri " + e);
        }
        return uri;
    }

    /**
     * 获取系统默认提示音的Uri
     */
    private static Uri getSystemDefaultNotificationUri() {
        Uri uri = null;
        try {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } catch (Exception e) {
            Logger.e(TAG, "getSystemDefaultNotificationUri " + e);
        }
        return uri;
    }

    /**
     * An inner class, so it can reach the outer context and the timing constants.
     */
    class VibratorThread extends Thread {
        private Vibrator mVibrator;

        public VibratorThread() {
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }

        @Override
        public void run() {
            Logger.d(TAG, "VibratorThread#start vibrating.");
            try {
                while (true) {
                    // Each cycle vibrates for 1000 ms and then sleeps 2000 ms, which covers that
                    // vibration plus a 1000 ms pause. This gives 1 s on and 1 s off until the
                    // thread is interrupted.
                    mVibrator.vibrate(VIBRATE_LENGTH);
                    // An interrupt that arrives during vibrate() leaves the interrupt flag set, so
                    // this sleep throws at once.
                    Thread.sleep(VIBRATE_LENGTH + PAUSE_LENGTH);
                }
            } catch (InterruptedException e) {
                // interrupted by stopVibrator()
                mVibrator.cancel();
            } finally {
                // Cancelling in finally also stops the motor if the loop ends with any other
                // exception.
                mVibrator.cancel();
            }
            Logger.d(TAG, "VibratorThread#stop vibrating.");
        }
    }

    /**
     * Built on the caller's thread and then posted through avoidRunHighFrequency; the wake lock
     * taken here keeps the device awake through the handler delay until run releases it.
     */
    private static class VibrateTask implements Runnable {
        private static final String TAG = "VibrateTask";

        private Context mContext;
        private PowerManager.WakeLock mWakeLock;

        public VibrateTask(Context context) {
            mContext = context;
            mWakeLock = acquireWakeLock(context, "VibrateTask");
        }

        @Override
        public void run() {
            AudioManager audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            // Every mode except silent vibrates, including normal mode.
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                // A pattern of 0 ms wait followed by 350 ms of vibration, passed with repeat index
                // -1, which in Vibrator's pattern convention means it is played once.
                long[] pattern = {0, 350};
                VibrateUtils.vibratePattern(mContext, pattern, -1);
            }
            releaseWakeLock(mWakeLock);
            mWakeLock = null;
        }
    }

    /**
     * Same lifecycle as VibrateTask: it takes a wake lock when constructed and releases it at the
     * end of run.
     */
    private static class PlayRingtoneTask implements Runnable {
        private static final String TAG = "PlayRingtoneTask";

        private Context mContext;
        private PowerManager.WakeLock mWakeLock;

        public PlayRingtoneTask(Context context) {
            mContext = context;
            mWakeLock = acquireWakeLock(context, "PlayRingtoneTask");
        }

        @Override
        public void run() {
            AudioManager audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            // Silent and vibrate modes play no sound.
            if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                // A fresh player on each run, held only in a local variable; the completion
                // listener below is what releases it.
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                try {
                    // Uses the provider's message ring URI when a provider exists, otherwise the
                    // system default notification sound.
                    Uri uri = mRingSettingProvider == null ? GzbAlertUtil.getSystemDefaultNotificationUri() : mRingSettingProvider.getMsgRingUri();
                    mediaPlayer.setDataSource(mContext, uri);
                    mediaPlayer.prepare();
                } catch (Throwable e) {
                    Logger.e(TAG, "#playNewMsgRingtone", e);
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (mediaPlayer != null) {
                    // Looping is never set, so completion fires once and the player releases
                    // itself.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });

                    mediaPlayer.start();
                }
            }
            // The wake lock is released right after start, and playback continues without it.
            releaseWakeLock(mWakeLock);
            mWakeLock = null;
        }
    }
}
