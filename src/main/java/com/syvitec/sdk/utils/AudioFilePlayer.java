/*
 * Plays one audio file from the app's assets over the voice-call stream while holding audio focus,
 * and puts the system audio mode into in-communication for the length of playback. play() goes
 * through stop() first, so each playback uses a fresh MediaPlayer, restores any audio mode saved
 * by the previous run and gives up focus held from it. Completion and focus loss both route back
 * into stop(), the one place that releases the player, restores the saved mode and abandons focus;
 * pause() and resume() only act on a live player.
 */
package com.syvitec.sdk.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syvitec.sdk.utils.audio.AudioFocusHelper;
import com.syvitec.sdk.utils.audio.MusicFocusable;
import com.syvitec.sdk.utils.log.Logger;

public class AudioFilePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MusicFocusable {
    private static final String TAG = "AudioFilePlayer";

    private AssetManager mAssertManager;
    private AudioManager mAudioManager;

    private AudioFocusHelper mAudioFocusHelper;
    private MediaPlayer mMediaPlayer;
    private String mAudioFileName;
    /**
     * True while this object believes it holds focus; set on a successful request or focus
     * callback, cleared on loss or a successful abandon, and checked by abandonFocus() so the
     * helper is asked to abandon only when focus was taken.
     */
    private boolean mGrainedAudioFocus;
    /**
     * Audio mode read just before switching to in-communication; MODE_INVALID means nothing to
     * restore, so stop() only touches the mode when play() got as far as starting playback.
     */
    private int mSystemAudioMode = AudioManager.MODE_INVALID;//记录原来的状态值

    public AudioFilePlayer(Context context, String fileName) {
        mAudioFileName = fileName;
        mAudioFocusHelper = new AudioFocusHelper(context.getApplicationContext(), this);

        mAssertManager = context.getAssets();
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 播放assets中的文件
     */
    public void play() {
        Logger.d(TAG, "play " + mAudioFileName);
        // stop() releases and nulls any earlier player, so the null check below always builds a
        // new one and attaches both listeners to it.
        stop();
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        }

        // Nothing is played if focus is refused; the request argument is passed to the helper as
        // is.
        if (mAudioFocusHelper.requestFocus(4)) {
            mGrainedAudioFocus = true;
            Logger.d("AudioFocusHelper", "AudioFilePlayer request focus success!");
            try {

                AssetFileDescriptor afd = mAssertManager.openFd(mAudioFileName);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Set before prepare(), since MediaPlayer needs the stream type chosen before it
                // is prepared.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

                mMediaPlayer.prepare();

                mMediaPlayer.start();
                //记录原来的状态值
                mSystemAudioMode = mAudioManager.getMode();
                Logger.i(TAG, "set audio mode from " + mSystemAudioMode + " to " + AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            } catch (Exception e) {
                Logger.e(TAG, "can not play audio file, error:" + e);
            }
        } else {
            Logger.e("AudioFocusHelper", "AudioFilePlayer request focus fail!");
        }

    }

    /**
     * 暂停播放
     */
    public void pause() {
        Logger.d(TAG, "pause");
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } catch (Exception e) {
            Logger.e(TAG, "can not pause audio file, error:" + e);
        }
    }

    /**
     * 暂停播放后的继续播放
     */
    public void resume() {
        Logger.d(TAG, "resume");
        try {
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            Logger.e(TAG, "can not resume audio file, error:" + e);
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        Logger.d(TAG, "stop");

        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            } catch (Exception e) {
                Logger.e(TAG, "can not stop audio file, error:" + e);
            }
            mMediaPlayer = null;
        }

        // Restores the mode saved in play() and resets the marker so a second stop() does not set
        // it again.
        if (mSystemAudioMode != AudioManager.MODE_INVALID) {
            //恢复原来的状态值
            Logger.i(TAG, "set audio mode from " + mAudioManager.getMode() + " to " + mSystemAudioMode);
            mAudioManager.setMode(mSystemAudioMode);
            mSystemAudioMode = AudioManager.MODE_INVALID;
        }

        abandonFocus();
    }

    @Override
    public void onGainedAudioFocus() {
        Logger.d("AudioFocusHelper", "AudioFilePlayer onGainedAudioFocus!");
        mGrainedAudioFocus = true;
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        Logger.d("AudioFocusHelper", "AudioFilePlayer onLostAudioFocus!");
        // The flag is cleared before stop(), so abandonFocus() skips asking the helper to abandon
        // focus that is already lost.
        mGrainedAudioFocus = false;
        stop();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.i(TAG, "onCompletion");
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.e(TAG, "on error while playing audio file, what:" + what + ", extra:" + extra);
        // Returning false reports the error as unhandled, which makes MediaPlayer call
        // onCompletion, so stop() still cleans up after an error.
        return false;
    }

    private void abandonFocus() {
        if (mGrainedAudioFocus) {
            if (mAudioFocusHelper.abandonFocus()) {
                Logger.i(TAG, "abandon focus success");
                mGrainedAudioFocus = false;
            } else {
                Logger.e(TAG, "can not abandon focus");
            }
        }
    }
}
