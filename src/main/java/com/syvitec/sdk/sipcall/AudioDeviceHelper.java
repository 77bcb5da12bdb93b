/*
 * Turns headset broadcasts into callbacks on an IHeadSetChangedListener. Wired-headset plug
 * events, Bluetooth headset connection-state changes and Bluetooth SCO audio-state updates each
 * map to one of its four methods. The constructor fetches AudioManager, seeds mBtHeadSetConnected
 * from isBluetoothHeadsetConnect and registers the instance as a receiver at once, so each
 * instance should be matched by a release() call. All dispatch happens in onReceive. The listener
 * may be null, in which case events are only logged.
 */
package com.syvitec.sdk.sipcall;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.syvitec.sdk.utils.log.Logger;

public class AudioDeviceHelper extends BroadcastReceiver{

    private static final String TAG = AudioDeviceHelper.class.getSimpleName();

    /**
     * Last Bluetooth headset state seen: set true on connecting or connected, and false on
     * disconnecting or disconnected. SCO updates log it but never change it.
     */
    private boolean mBtHeadSetConnected = false;

    private AudioManager mAudioManager;

    private IHeadSetChangedListener mHeadSetChangedListener;

    private Context mContext;

    public AudioDeviceHelper(Context pContext, IHeadSetChangedListener pListener) {
        mContext = pContext;
        mHeadSetChangedListener = pListener;
        mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mBtHeadSetConnected = isBluetoothHeadsetConnect();
        IntentFilter wiredHeadSetFilter = new IntentFilter();
        wiredHeadSetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        wiredHeadSetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        wiredHeadSetFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Registered on the context passed in, the same context that release() unregisters from.
        mContext.registerReceiver(this, wiredHeadSetFilter);
    }

    public boolean isBluetoothHeadsetConnect() {
        return false;
    }

    public boolean isHeadSetPlugin() {
        return mAudioManager.isWiredHeadsetOn();
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so catching
     * it lets release() be called twice without crashing.
     */
    public void release() {
        try {
            mContext.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(TAG, "action: " + intent.getAction());
        if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            // A missing state extra defaults to STATE_CONNECTING, which the switch treats like a
            // connection and so fires onBtHeadSetConnected.
            int bluetoothHeadsetState = intent.getIntExtra(
                    BluetoothHeadset.EXTRA_STATE,
                    BluetoothHeadset.STATE_CONNECTING);
            Logger.d(TAG, "bluetoothHeadsetState: " + bluetoothHeadsetState +
                    ", mBtHeadSetConnected: " + mBtHeadSetConnected);
            // Connecting and connected share a branch, as do disconnecting and disconnected. One
            // connection that passes through both states therefore calls the same listener method
            // twice. The listener is called before the flag changes.
            switch (bluetoothHeadsetState) {
                case BluetoothHeadset.STATE_CONNECTED:
                case BluetoothHeadset.STATE_CONNECTING:
                    if (mHeadSetChangedListener != null) {
                        mHeadSetChangedListener.onBtHeadSetConnected();
                    }
                    mBtHeadSetConnected = true;
                    break;
                case BluetoothHeadset.STATE_DISCONNECTED:
                case BluetoothHeadset.STATE_DISCONNECTING:
                    if (mHeadSetChangedListener != null) {
                        mHeadSetChangedListener.onBtHeadSetDisconnected();
                    }
                    mBtHeadSetConnected = false;
                    break;
                default:
                    break;
            }
        } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            int btHeadsetState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_CONNECTING);
            Logger.d(TAG, "btHeadsetState: " + btHeadsetState +
                    ", mBtHeadSetConnected: " + mBtHeadSetConnected);
            // Only SCO_AUDIO_STATE_CONNECTED acts, and it also uses onBtHeadSetConnected. The
            // CONNECTING default above and every other state fall through silently.
            switch (btHeadsetState) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    Logger.d(TAG, "bluetooth AudioManager.SCO_AUDIO_STATE_CONNECTED");
                    if (mHeadSetChangedListener != null) {
                        mHeadSetChangedListener.onBtHeadSetConnected();
                    }
                    break;
                default:
                    break;
            }
        } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            Logger.d(TAG, "received HeadSet Plug, intent is : " + intent.toString());

            // The platform sends state 0 for unplugged and 1 for plugged. The default 2 is never
            // used because hasExtra was checked first, and any other value is ignored.
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", 2);
                Logger.d(TAG, "state: " + state);
                if (state == 0) {
                    if (mHeadSetChangedListener != null) {
                        mHeadSetChangedListener.onWiredHeadSetPullOut();
                    }
                } else if (state == 1) {
                    if (mHeadSetChangedListener != null) {
                        mHeadSetChangedListener.onWiredHeadSetPlugin();
                    }
                }
            }
        }
    }
}
