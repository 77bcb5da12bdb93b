package com.syvitec.sdk.utils.message;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;

import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.utils.log.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays voice messages from a list it owns. In sequential mode, finishing one message moves on to
 * the next unplayed message after it. Membership and position are decided by VoiceMessage.equals.
 */
public class VoiceMsgAutoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "VoiceMsgAutoPlayer";
    private static final int MODE_SINGLE = 0;
    private static final int MODE_SEQUENTIALLY = 1;

    private final MediaPlayer mVoicePlayer = new MediaPlayer();
    private List<VoiceMessage> mMsgs = null;
    private VoiceMessage mCurrentMsg = null;
    private int mMode = MODE_SINGLE;
    private OnEachVoicePlayStateListener mOnEachVoicePlayStateListener;

    private VoiceMsgAutoPlayer() {
        this(null);
    }

    private VoiceMsgAutoPlayer(List<VoiceMessage> msgs) {
        mVoicePlayer.setOnErrorListener(this);
        mVoicePlayer.setOnCompletionListener(this);
        this.mMsgs = (msgs != null) ? msgs : new LinkedList<VoiceMessage>();
        this.mCurrentMsg = null;
        this.mMode = MODE_SINGLE;
    }

    public static VoiceMsgAutoPlayer create() {
        return new VoiceMsgAutoPlayer();
    }

    public void release() {
        if (mVoicePlayer != null) {
            stopVoicePlayer();
            mVoicePlayer.setOnErrorListener(null);
            mVoicePlayer.setOnCompletionListener(null);
            mVoicePlayer.release();
        }
    }

    public void setOnEachVoicePlayStateListener(OnEachVoicePlayStateListener listener) {
        this.mOnEachVoicePlayStateListener = listener;
    }

    /**
     * Tapping the message that is already current stops it. An unplayed message starts a
     * sequential run and a played one plays alone.
     */
    public void play(VoiceMessage startVoiceMsg) {
        if (startVoiceMsg.equals(this.mCurrentMsg)) {
            stopVoicePlayer();
        } else if (!startVoiceMsg.isPlay()) { // 未读音频
            playSequentially(startVoiceMsg);
        } else { // 已读音频
            playSingle(startVoiceMsg);
        }
    }

    /**
     * 当前音频播放完毕时，不自动播放列表中的下一个音频
     */
    private void playSingle(VoiceMessage startVoiceMsg) {
        Logger.i(TAG, "#playSingle");
        this.mMode = MODE_SINGLE;
        playInternal(startVoiceMsg);
    }

    /**
     * 当前音频播放完毕时，尝试自动播放列表中的下一个未读音频
     */
    private void playSequentially(VoiceMessage startVoiceMsg) {
        Logger.i(TAG, "#playSequentially");
        this.mMode = MODE_SEQUENTIALLY;
        playInternal(startVoiceMsg);
    }

    private void playInternal(VoiceMessage startVoiceMsg) {
        // Only messages already in the list can play; call add or updateAll first.
        int index = mMsgs.indexOf(startVoiceMsg);
        if (index == -1) {
            Logger.w(TAG, "#playInternal not find startVoiceMsg in collection! startVoiceMsg = " + startVoiceMsg);
            return;
        }
        if (mCurrentMsg == null) {
            mCurrentMsg = mMsgs.get(index);
            playAtNewPos(index);
        } else if (startVoiceMsg.equals(mCurrentMsg)) {
            // The current message is replaced by the passed instance so later callbacks see its
            // latest state.
            mCurrentMsg = startVoiceMsg; // 先更新
            playAtOriginalPos(index);
        } else {
            // Stopping first lets onEachStop report the old message before mCurrentMsg changes.
            stopVoicePlayer();
            mCurrentMsg = mMsgs.get(index);// 再更新
            playAtNewPos(index);
        }
    }

    /**
     * Replaces entries equal to incoming ones in place, keeping their positions, and appends the
     * rest. Null counts as an empty list.
     */
    public void updateAll(List<VoiceMessage> msgList) {
        msgList = (msgList != null) ? msgList : new LinkedList<VoiceMessage>();

        for (VoiceMessage newMessage : msgList) {
            if (update(newMessage) == null) {
                add(newMessage);
            }
        }

        // Playback stops if the current message is no longer in the list.
        if (mCurrentMsg != null && mMsgs.indexOf(mCurrentMsg) == -1) {
            stopVoicePlayer();
        }
    }

    public boolean add(VoiceMessage newMessage) {
        if (mMsgs.indexOf(newMessage) != -1) {
            return false;
        } else {
            return mMsgs.add(newMessage);
        }
    }

    public boolean remove(VoiceMessage msgToRemove) {
        if (mMsgs.indexOf(msgToRemove) == -1) {
            return false;
        } else {
            // The player is stopped before removal, because stopVoicePlayer acts only while the
            // message is still in the list.
            if (msgToRemove.equals(mCurrentMsg)) {
                stopVoicePlayer();
            }
            return mMsgs.remove(msgToRemove);
        }
    }

    /**
     * Returns the replaced element, or null when absent; updateAll uses that null to decide
     * whether to append.
     */
    public VoiceMessage update(VoiceMessage newMessage) {
        int index = mMsgs.indexOf(newMessage);
        if (index == -1) {
            return null;
        } else {
            return mMsgs.set(index, newMessage);
        }
    }

    public int indexOf(VoiceMessage msg) {
        return mMsgs.indexOf(msg);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mOnEachVoicePlayStateListener != null && mCurrentMsg != null) {
            mOnEachVoicePlayStateListener.onEachStop(mp, mCurrentMsg, true);
        }

        // Single mode ends after one message. Sequential mode ends only when playNext finds
        // nothing left and clears mCurrentMsg.
        if (mMode == MODE_SINGLE) {
            mCurrentMsg = null;
            if (mOnEachVoicePlayStateListener != null) {
                mOnEachVoicePlayStateListener.onAllCompleted(mp);
            }
        } else if (mMode == MODE_SEQUENTIALLY) {
            playNext();
            if (mCurrentMsg == null && mOnEachVoicePlayStateListener != null) {
                mOnEachVoicePlayStateListener.onAllCompleted(mp);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mOnEachVoicePlayStateListener != null) {
            return mOnEachVoicePlayStateListener.onEachError(mp, mCurrentMsg, what, extra);
        } else {
            Logger.e(TAG, "#onError mp = " + mp + ", what = " + what + ", extra = " + extra);
            return false;
        }
    }

    /**
     * Searches forward from the current message for the first unplayed one. Played messages are
     * skipped; reaching the end clears mCurrentMsg. Example: list size 5, current at 2, indexes 3
     * and 4 played, so the result is null.
     */
    private void playNext() {
        int index = mMsgs.indexOf(mCurrentMsg);
        if (index == -1) {
            this.mCurrentMsg = null;
            return;
        }
        if (++index >= mMsgs.size()) {
            this.mCurrentMsg = null;
            return;
        }
        for (; index < mMsgs.size(); index++) {
            VoiceMessage nxtMsg = mMsgs.get(index);
            if (!nxtMsg.isPlay()) {
                break;
            } else {
                Logger.w(TAG, "Skip already readed message: " + nxtMsg);
            }
        }
        if (index < mMsgs.size()) {
            this.mCurrentMsg = mMsgs.get(index);
            playAtNewPos(index);
        } else {
            this.mCurrentMsg = null;
        }
    }

    private void playAtOriginalPos(int index) {
        if (!mVoicePlayer.isPlaying()) {
            try {
                mVoicePlayer.setDataSource(mCurrentMsg.getFilePath());
                mVoicePlayer.prepare();
            } catch (IOException e) {
                Logger.e(TAG, "#playAtOriginalPos", e);
            } catch (Throwable e) {
                Logger.e(TAG, "#playAtOriginalPos", e);
            }
            mVoicePlayer.start();
            if (mOnEachVoicePlayStateListener != null) {
                mOnEachVoicePlayStateListener.onEachStart(mVoicePlayer, mCurrentMsg);
            }
        }
    }

    private void playAtNewPos(int index) {
        playCurrentAudio(false);
        if (mOnEachVoicePlayStateListener != null) {
            mOnEachVoicePlayStateListener.onEachStart(mVoicePlayer, mCurrentMsg);
        }
    }

    /**
     * Does nothing unless the player is running and the current message is still listed; only then
     * are listeners told and mCurrentMsg cleared.
     */
    public void stopVoicePlayer() {
        if ((mVoicePlayer.isPlaying()) && (mCurrentMsg != null) && (mMsgs.indexOf(mCurrentMsg) != -1)) {
            mVoicePlayer.stop();
            mVoicePlayer.reset();
            if (mOnEachVoicePlayStateListener != null) {
                mOnEachVoicePlayStateListener.onEachStop(mVoicePlayer, mCurrentMsg, true);
            }
            mCurrentMsg = null;
        }
    }

    public boolean isPlaying() {
        return mVoicePlayer.isPlaying();
    }

    /**
     * isSpeaker routes audio to the voice-call stream and otherwise to the music stream. The
     * player is reset before the new data source, since a data source can only be set after a
     * reset.
     */
    private void playCurrentAudio(boolean isSpeaker) {
        try {

            mVoicePlayer.stop();
            mVoicePlayer.reset();
            if (isSpeaker) {
                mVoicePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                mVoicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mVoicePlayer.setDataSource(mCurrentMsg.getFilePath());
            mVoicePlayer.prepare();
        } catch (IOException e) {
            Logger.e(TAG, "#playAtNewPos", e);
        } catch (Throwable e) {
            Logger.e(TAG, "#playAtNewPos", e);
        }
        mVoicePlayer.start();
    }

    /**
     * Restarts only a message that is actually playing, for example to switch the output stream
     * mid-play.
     */
    public void replayCurrentVoiceMessage(boolean isSpeaker) {
        if ((mVoicePlayer.isPlaying()) && (mCurrentMsg != null) && (mMsgs.indexOf(mCurrentMsg) != -1)) {
            playCurrentAudio(isSpeaker);
        }
    }

    /**
     * The VoiceMessage passed to onEachError may be null when no message is current.
     */
    public interface OnEachVoicePlayStateListener {
        void onEachStart(MediaPlayer mp, @NonNull VoiceMessage curVM);

        void onEachStop(MediaPlayer mp, @NonNull VoiceMessage curVM, boolean onCompletion);

        boolean onEachError(MediaPlayer mp, @NonNull VoiceMessage curVM, int what, int extra);

        void onAllCompleted(MediaPlayer mp);
    }
}
