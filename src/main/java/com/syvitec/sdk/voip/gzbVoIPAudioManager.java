package com.syvitec.sdk.voip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.syvitec.sdk.utils.audio.MusicFocusable;
import com.syvitec.sdk.utils.log.Logger;

/**
 * Audio focus and audio routing of VoIP calls. Focus is requested for the voice-call stream and
 * its changes are passed to the registered {@link MusicFocusable}. While a call's audio is set up
 * ({@link #start_auto()} .. {@link #stop_auto()}) the route follows the devices: a Bluetooth
 * headset takes the audio over SCO, a wired headset or the earpiece otherwise, unless the user
 * picked the speaker with {@link #selectAudioDevice(AudioDevice)}.
 */
public class gzbVoIPAudioManager {
    private static final String TAG = "gzbVoIPAudioManager";

    /**
     * Audio route chosen by the user; NONE leaves the route to the automatic choice.
     */
    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private MusicFocusable mAudioFocusCb;
    private AudioDevice mUserSelected = AudioDevice.NONE;
    private boolean mAutoStarted = false;
    private boolean mScoStarted = false;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            MusicFocusable cb = mAudioFocusCb;
            Logger.d(TAG, "onAudioFocusChange " + focusChange);
            if (cb == null) {
                return;
            }
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                cb.onGainedAudioFocus();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                cb.onLostAudioFocus(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                cb.onLostAudioFocus(true);
            }
        }
    };

    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "audio device changed: " + intent.getAction());
            updateRoute();
        }
    };

    private gzbVoIPAudioManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static gzbVoIPAudioManager create(Context context) {
        return new gzbVoIPAudioManager(context);
    }

    public void setAudioFocusCb(MusicFocusable audioFocusCb) {
        mAudioFocusCb = audioFocusCb;
    }

    /**
     * @return true when the focus for the voice-call stream was granted
     */
    public boolean voipRequestAudioFocus() {
        int result = mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // the listener hears only later changes: a granted request is the first gain
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && mAudioFocusCb != null) {
            mAudioFocusCb.onGainedAudioFocus();
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void voipAbandonAudioFocus() {
        mAudioManager.abandonAudioFocus(mFocusListener);
    }

    /**
     * Whether a Bluetooth headset is connected (false without Bluetooth or its permission).
     */
    public boolean isBluetoothHeadsetAvailable() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            Logger.w(TAG, "isBluetoothHeadsetAvailable: " + e);
            return false;
        }
    }

    /**
     * Starts following the audio devices for the call being set up.
     */
    public synchronized void start_auto() {
        if (!mAutoStarted) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            mContext.registerReceiver(mDeviceReceiver, filter);
            mAutoStarted = true;
        }
        updateRoute();
    }

    /**
     * Stops following the devices and forgets the user's choice; the speaker is switched off.
     */
    public synchronized void stop_auto() {
        if (mAutoStarted) {
            try {
                mContext.unregisterReceiver(mDeviceReceiver);
            } catch (IllegalArgumentException e) {
                Logger.w(TAG, "stop_auto: " + e);
            }
            mAutoStarted = false;
        }
        mUserSelected = AudioDevice.NONE;
        stopSco();
        mAudioManager.setSpeakerphoneOn(false);
    }

    private void stopSco() {
        if (mScoStarted) {
            mAudioManager.stopBluetoothSco();
            mScoStarted = false;
        }
    }

    /**
     * Routes the call audio to the device; NONE goes back to the automatic choice.
     *
     * @return true when the route was applied
     */
    public synchronized boolean selectAudioDevice(AudioDevice device) {
        if (device == null) {
            return false;
        }
        mUserSelected = device;
        updateRoute();
        return true;
    }

    private synchronized void updateRoute() {
        AudioDevice device = mUserSelected;
        if (device == AudioDevice.NONE) {
            if (isBluetoothHeadsetAvailable()) {
                device = AudioDevice.BLUETOOTH;
            } else if (mAudioManager.isWiredHeadsetOn()) {
                device = AudioDevice.WIRED_HEADSET;
            } else {
                device = AudioDevice.EARPIECE;
            }
        }
        Logger.d(TAG, "route audio to " + device);
        switch (device) {
            case SPEAKER_PHONE:
                stopSco();
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.setSpeakerphoneOn(true);
                break;
            case BLUETOOTH:
                mAudioManager.setSpeakerphoneOn(false);
                if (!mScoStarted) {
                    mAudioManager.startBluetoothSco();
                    mScoStarted = true;
                }
                mAudioManager.setBluetoothScoOn(true);
                break;
            default:
                stopSco();
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.setSpeakerphoneOn(false);
                break;
        }
    }
}
