/*
 * Gives key-press feedback. start creates a ToneGenerator on the voice-call or music stream and a
 * Timer, fetches the system Vibrator when vibration is on, and reads the ringer mode once.
 * playTone uses that mode to choose nothing, a 50 ms vibration or a tone. Each tone starts on a
 * new thread, and a task on the shared timer stops it 80 ms later. Tone threads, timer tasks and
 * stop all take lock around the generator and timer. Call start before playTone and stop when
 * done.
 */
package com.renlelia.gzb.view;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.syvitec.sdk.utils.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays short keypad tones and, when enabled, vibrations, following the device ringer mode read in
 * start.
 */
public class DialTonePlayer {
    private Activity activity = null;
    private ToneGenerator toneGenerator = null;
    /**
     * Guards toneGenerator and toneTimer against the caller's thread, each ToneStartThread and the
     * timer thread, so stop cannot release the generator in the middle of a startTone.
     */
    private Object lock = new Object();
    private Vibrator vibrator = null;
    private Timer toneTimer = null;
    private static final String TAG = DialTonePlayer.class.getSimpleName();
    /**
     * Nothing in this class changes these two flags, so tones stay on and vibration stays off;
     * start and playTone both branch on them.
     */
    private boolean toneEnabled = true;
    private boolean vibrateEnabled = false;
    private int streamType;
    private boolean silent;

    /**
     * Filled by start. Before that it holds 0, the value of RINGER_MODE_SILENT, so playTone only
     * logs.
     */
    public int ringerMode;


    public DialTonePlayer(Activity activity ,boolean silent){
        this.activity = activity;
        this.silent = silent;
        streamType = silent ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    public void start(){
        if (toneEnabled){
            synchronized (lock){
                if (toneTimer == null){
                    toneTimer = new Timer("Dialtone-timer");
                }
                if (toneGenerator == null){
                    try {
                        // The volume is 80 on the 0 to 100 scale. The constructor throws
                        // RuntimeException when the tone system cannot be set up; the catch then
                        // leaves the generator null, and ToneStartThread plays nothing.
                        toneGenerator = new ToneGenerator(streamType, 80);
                        if (!silent){
                            // Only in non-silent mode do the hardware volume keys follow the tone
                            // stream while this activity is in front.
                            activity.setVolumeControlStream(streamType);
                        }
                    }catch (RuntimeException e){
                        toneGenerator = null;
                    }
                }
            }
        } else {
            toneTimer = null;
            toneGenerator = null;
        }
        
        if (vibrateEnabled) {
            if (vibrator == null) {
                vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
        } else {
            vibrator = null;
        }

        // The ringer mode is read only here; later changes are not seen until start runs again.
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();
    }

    public void stop() {
        synchronized (lock) {
            if (toneGenerator != null) {
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
            }
            if (toneTimer != null) {
                // A cancelled Timer cannot schedule again, so the field is cleared and the next
                // start builds a new one.
                toneTimer.cancel();
                toneTimer.purge();
                toneTimer = null;
            }
        }
    }

    public void playTone(int tone) {
        switch (ringerMode){
            case AudioManager.RINGER_MODE_SILENT:
                Logger.d(TAG,"RINGER_MODE_SILENT");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (vibrateEnabled){
                    // This relies on start having set vibrator while vibrateEnabled is true.
                    vibrator.vibrate(50);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (vibrateEnabled){
                    vibrator.vibrate(50);
                }
                if (toneEnabled){
                    // Each press gets its own thread, so the caller never waits on lock.
                    new ToneStartThread(tone).start();
                }
                break;
        }
    }

    /**
     * 播放音调的线程
     */
    class ToneStartThread extends Thread {
        private final int tone;

        ToneStartThread(int tone) {
            this.tone = tone;
        }

        @Override
        public void run() {
            synchronized (lock) {
                if (toneGenerator != null) {
                    // Stopping first cuts short a tone still sounding from an earlier press; the
                    // scheduled task then ends this one 80 ms later.
                    toneGenerator.stopTone();
                    toneGenerator.startTone(this.tone);
                    toneTimer.schedule(new ToneStopTask(), 80);
                }
            }
        }
    }

    class ToneStopTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                // stop may have released the generator before this task fires.
                if (toneGenerator != null) {
                    toneGenerator.stopTone();
                }
            }
        }
    }
}
