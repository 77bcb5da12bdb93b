package com.syvitec.sdk.utils.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus and passes focus changes on to a {@link MusicFocusable},
 * which may be null when the caller does not react to them.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mAudioManager;
    private final MusicFocusable mFocusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /**
     * @param durationHint an AudioManager.AUDIOFOCUS_GAIN* value, e.g. AUDIOFOCUS_GAIN_TRANSIENT
     *                     (2) or AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE (4)
     * @return true when focus was granted
     */
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int durationHint) {
        return mAudioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    /**
     * @return true when focus was given back
     */
    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return mAudioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mFocusable == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
            default:
                break;
        }
    }
}
