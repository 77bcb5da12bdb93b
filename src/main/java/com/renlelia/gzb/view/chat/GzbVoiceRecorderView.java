/*
 * Shows a recording overlay and drives a voice recorder from press-to-speak touch events.
 * handleTouchEvent is the entry point: a down starts recording and a countdown, and moving above
 * the view switches to a release-to-cancel hint. An up or cancel either discards the recording or
 * stops it and reports the file with its duration. touchedView ties these events together so only
 * one touch sequence owns the recorder at a time. When the timer reports onStop while a touch is
 * still held, a synthetic cancel is sent to that view so the recording ends through the same path.
 */
package com.renlelia.gzb.view.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.audio.AudioFocusHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.message.VoiceMsgAutoPlayer;
import com.syvitec.uisdk.R;
import com.syvitec.utils.Base64Utils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.model.GzbVoiceRecorder;
import com.joanzapata.utils.Strings;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 语音录制view，录制语音并提供回调，同时内部会监控最大时长
 */
public class GzbVoiceRecorderView extends RelativeLayout implements GzbVoiceRecorder.CallBack, CountDownTimer.CallBack {

    /**
     * Seven frames chosen by amplitude in onRecordAmplitudeChanged.
     */
    protected Drawable[] animationDrawables;

    protected ImageView micImage;
    protected TextView recordingHint;
    protected Context context;

    protected GzbVoiceRecorder voiceRecorder;
    protected AudioFocusHelper audioFocusHelper;
    protected PowerManager.WakeLock wakeLock;

    protected View micLayout;
    protected View cancelImage;
    protected Toast toast;

    /**
     * Null until the first recording; replaced by each startCountDown.
     */
    private CountDownTimer countDownTimer;

    //当前按下的view，为空表示没有正在处理的触摸
    private View touchedView;

    public GzbVoiceRecorderView(Context context) {
        super(context);
        initView(context);
    }

    public GzbVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GzbVoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.gzb_widget_voice_recorder, this);
        micImage = (ImageView) ViewUtils.findById(this, R.id.mic_image);
        recordingHint = (TextView) ViewUtils.findById(this, R.id.recording_hint);

        micLayout = ViewUtils.findById(this, R.id.ll_mic);
        cancelImage = ViewUtils.findById(this, R.id.img_cancel);

        voiceRecorder = new GzbVoiceRecorder(this, MainThreadExecutor.newInstance());
        audioFocusHelper = new AudioFocusHelper(context,null);

        animationDrawables = new Drawable[]{
                getResources().getDrawable(R.drawable.gzb_record_animate_01),
                getResources().getDrawable(R.drawable.gzb_record_animate_02),
                getResources().getDrawable(R.drawable.gzb_record_animate_03),
                getResources().getDrawable(R.drawable.gzb_record_animate_04),
                getResources().getDrawable(R.drawable.gzb_record_animate_05),
                getResources().getDrawable(R.drawable.gzb_record_animate_06),
                getResources().getDrawable(R.drawable.gzb_record_animate_07),};
        // Keeps the screen dimly on while recording. It is acquired in startRecording and released
        // on stop, discard or a failed start.
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
    }

    @Override
    public void onRecordAmplitudeChanged(int amplitude, int maxAmplitude) {
        // The amplitude is scaled onto the frame indexes with integer division. With seven frames
        // and a maximum of 100, amplitude 50 gives 6 * 50 / 100 = 3. Values that overshoot are
        // clamped to 6, and negative ones to 0.
        int maxDrawableIndex = animationDrawables.length - 1;
        if (maxDrawableIndex >= 0) {
            int index = maxDrawableIndex * amplitude / maxAmplitude;
            if (index < 0) {
                index = 0;
            } else if (index >= maxDrawableIndex) {
                index = maxDrawableIndex;
            }
            micImage.setImageDrawable(animationDrawables[index]);
        }
    }

    /**
     * 事件处理
     *
     * @return 返回true 表示消费掉了事件
     */
    public boolean handleTouchEvent(View v, MotionEvent event, GzbVoiceRecorderCallback recorderCallback, @NonNull final VoiceMsgAutoPlayer autoPlayer, @Nullable View anchorView, long timeout, TimeUnit unit) {

        boolean result = false;

        // only one pointer for multi touch detection
        if (event.getPointerCount() <= 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A second down while a touch already owns the recorder is not consumed.
                    if (touchedView != null) {
                        //已经处理了触摸事件
                        return result;
                    }

                    // Set before starting, so later events of this sequence are recognised even if
                    // the start fails.
                    touchedView = v;

                    // startRecording catches its own failures. This catch covers stopping playback
                    // and the pressed state, and the down is consumed either way.
                    try {
                        if (autoPlayer.isPlaying())
                            autoPlayer.stopVoicePlayer();
                        v.setPressed(true);
                        startRecording(timeout, unit);
                    } catch (Exception e) {
                        v.setPressed(false);
                    }

                    result = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A real up arriving after the synthetic cancel from onStop has already
                    // finished the sequence lands here and is simply consumed.
                    if (touchedView == null) {
                        //已经处理过了触摸事件
                        return true;
                    }

                    touchedView = null;
                    v.setPressed(false);
                    // A negative y means the finger was lifted above the view's top edge.
                    if (event.getY() < 0) {
                        // 放弃录音
                        discardRecording();
                    } else {
                        try {
                            stopRecording();
                            // The duration is measured from the file after the recorder stops. A
                            // positive duration is reported with the path. A value of -1 shows the
                            // permission toast, and zero or any other value shows the too-short
                            // prompt.
                            final long time = Base64Utils.getAudioDuration(new File(getVoiceFilePath()));

                            if (time > 0) {
                                if (recorderCallback != null)
                                    recorderCallback.onVoiceRecordComplete(getVoiceFilePath(), time);
                            } else if (time == -1) {
                                ToastUtils.showToast(context, R.string.Recording_without_permission, Toast.LENGTH_SHORT);
                            } else {
                                // With an anchor, the prompt's top-left is placed at the anchor's
                                // position in the window; otherwise it is centred with no offset.
                                int[] location = {0, 0};
                                int gravity = Gravity.CENTER;
                                if (anchorView != null) {
                                    anchorView.getLocationInWindow(location);
                                    gravity = Gravity.TOP | Gravity.LEFT;
                                }

                                // One Toast is kept and reused, with its view inflated again for
                                // each prompt.
                                if (toast == null) {
                                    toast = new Toast(getContext());
                                }
                                toast.setView(ViewUtils.inflate(getContext(), R.layout.gzb_toast_voice_record_too_short, null));
                                toast.setGravity(gravity, location[0], location[1]);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } catch (Exception e) {
                            Logger.e("GzbVoiceRecorderView", "#onPressToSpeakBtnTouch", e);
                            Toast.makeText(context, R.string.send_failure_please, Toast.LENGTH_SHORT).show();
                        }

                    }

                    // The countdown is stopped whether the recording was discarded or kept.
                    stopCountDown();
                    result = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchedView == null) {
                        result = true;
                    } else {

                        // Above the top edge the cancel hint shows. Moving back restores the
                        // default hint, which overwrites the text, so the countdown hint is drawn
                        // again once ten or less remain.
                        if (event.getY() < 0) {
                            showReleaseToCancel();
                        } else {
                            showMoveUpToCancel();

                            if (countDownTimer != null && countDownTimer.isRunning() && countDownTimer.getRemainingTime() <= 10) {
                                showCountDownHint(countDownTimer.getRemainingTime(), unit);
                            }
                        }

                        result = true;
                    }
                    break;
                default:
                    // Any other action discards the recording.
                    discardRecording();
                    break;
            }
        }

        return result;
    }

    public void startRecording(long timeout, TimeUnit unit) {
        // Without mounted storage it only shows a toast. Focus, the wake lock, the recorder and
        // the countdown are all left untouched.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, R.string.Send_voice_need_sdcard_support, Toast.LENGTH_SHORT).show();
            return;
        }

        //请求焦点
        boolean hasFocus = audioFocusHelper.requestFocus(4);
        if (hasFocus)
            Logger.d("AudioFocusHelper", "startRecording request focus success!");
        else
            Logger.e("AudioFocusHelper", "startRecording request focus fail!");


        // On failure each step is undone: the lock is released if held, the recorder cancelled,
        // the overlay hidden and the countdown stopped.
        try {
            wakeLock.acquire();
            setVisibility(View.VISIBLE);
            recordingHint.setText(context.getString(R.string.move_up_to_cancel));
            // Colour 0 is fully transparent, which clears any background.
            recordingHint.setBackgroundColor(0);
            voiceRecorder.startRecording(context);

            startCountDown(timeout, unit);
        } catch (Exception e) {
            Logger.e("GzbVoiceRecorderView", "#startRecording", e);
            if (wakeLock.isHeld())
                wakeLock.release();
            if (voiceRecorder != null)
                voiceRecorder.cancelRecording();
            setVisibility(View.INVISIBLE);
            Toast.makeText(context, R.string.recoding_fail, Toast.LENGTH_SHORT).show();

            cancelCountDown();
        }
    }

    private void startCountDown(long timeout, TimeUnit unit) {
        // The old timer is stopped first so only the new one keeps delivering callbacks.
        if (countDownTimer != null)
            countDownTimer.stop();
        countDownTimer = new CountDownTimer(timeout, unit, this);
        countDownTimer.start();
    }

    private void cancelCountDown() {
        if (countDownTimer != null)
            countDownTimer.stop();
    }

    private void stopCountDown() {
        if (countDownTimer != null)
            countDownTimer.stop();
    }

    @Override
    public void onCountDown(long remainingTime, long timeout, TimeUnit unit) {
        if (remainingTime <= 10) {
            // The countdown text is written only while the mic layout is showing, so it does not
            // replace the release-to-cancel prompt.
            if (micLayout.getVisibility() == View.VISIBLE) {
                showCountDownHint(remainingTime, unit);
            }
        }
    }

    @Override
    public void onStop(long timeout, TimeUnit unit) {
        // do stop recording in touch event
        if(touchedView != null){
            // The cancel is placed five pixels inside the view's left and top. Its y is not below
            // zero while the view sits at or below its parent's top, so the keep branch stops the
            // recording and reports it rather than discarding it. It reaches handleTouchEvent only
            // through the touch listener the view forwards to.
            MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_CANCEL,touchedView.getLeft() + 5,touchedView.getTop() + 5,0);
            touchedView.dispatchTouchEvent(motionEvent);
        }
    }

    public void showReleaseToCancel() {
        recordingHint.setText(context.getString((R.string.release_to_cancel)));
        micLayout.setVisibility(GONE);
        cancelImage.setVisibility(VISIBLE);
    }

    public void showMoveUpToCancel() {
        recordingHint.setText(context.getString(R.string.move_up_to_cancel));
        recordingHint.setBackgroundColor(0);
        micLayout.setVisibility(VISIBLE);
        cancelImage.setVisibility(GONE);
    }

    public void showCountDownHint(long second, TimeUnit unit) {
        // This default label is used for every unit except minutes and seconds.
        String unitDescription = "毫秒";
        switch (unit) {
            case MINUTES:
                unitDescription = "分";
                break;
            case SECONDS:
                unitDescription = "秒";
        }

        // Fills the record_time_left template by its named keys, second and time_unit.
        String tips = Strings.format(getResources().getString(R.string.record_time_left)).with("second", second).with("time_unit", unitDescription).build();
        recordingHint.setText(tips);
    }

    public void discardRecording() {
        //abandon focus
        boolean abandonSuccess = audioFocusHelper.abandonFocus();
        // A failure to abandon audio focus is only logged and does not stop the discard.
        if (abandonSuccess)
            Logger.d("AudioFocusHelper", "discardRecording abandon focus success!");
        else
            Logger.e("AudioFocusHelper", "discardRecording abandon focus fail!");

        if (wakeLock.isHeld())
            wakeLock.release();
        try {
            // The overlay is hidden only when the recorder was recording, and exceptions from the
            // recorder are ignored.
            if (voiceRecorder.isRecording()) {
                voiceRecorder.cancelRecording();
                setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases focus and the lock and hides the overlay before stopping the recorder, then returns
     * the recorder's result. Exceptions from the recorder reach the caller; in handleTouchEvent
     * they lead to the send-failure toast.
     */
    public int stopRecording() {

        boolean abandonSuccess = audioFocusHelper.abandonFocus();
        if (abandonSuccess)
            Logger.d("AudioFocusHelper", "stopRecoding abandon focus success!");
        else
            Logger.e("AudioFocusHelper", "stopRecoding abandon focus fail!");

        setVisibility(View.INVISIBLE);
        if (wakeLock.isHeld())
            wakeLock.release();
        return voiceRecorder.stopRecording();
    }

    public String getVoiceFilePath() {
        // Read after stopping, both to measure the duration and to pass to the completion
        // callback.
        return voiceRecorder.getFilePath();
    }

    public String getVoiceFileName() {
        return voiceRecorder.getFileName();
    }

    /**
     * Receives the file path and the duration measured by getAudioDuration; it is called only when
     * that duration is positive.
     */
    public interface GzbVoiceRecorderCallback {

        /**
         * 语音录制完成
         */
        void onVoiceRecordComplete(String voiceFilePath, long voiceTimeLength);
    }
}
