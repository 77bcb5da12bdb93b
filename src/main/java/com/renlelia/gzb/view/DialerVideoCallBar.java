/*
 * Builds the video-call control bar with mute, loudspeaker, record and video toggles, each an icon
 * button with a text label. Clicks go through onClick to the registered OnDialActionListener.
 * Mute, record and video states are kept in local flags that a click flips before it notifies the
 * listener and restyles the button. The loudspeaker state is read from the system AudioManager on
 * each click. The setX methods change only the flags and the updateXState methods only the
 * visuals, so callers must use both to keep them in step.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.uisdk.R;

public class DialerVideoCallBar extends LinearLayout implements View.OnClickListener {

    private OnDialActionListener dialActionListener;
    private ImageButton muteButton;
    private ImageButton loudspeakerButton;
    private ImageButton recordButton;
    private ImageButton videoButton;

    private Context context;
    /**
     * These three flags are flipped by clicks and set directly by setMute, setRecord and
     * setIsVideo; none of those setters restyles its button.
     */
    private boolean muted = false;
    private boolean recording = false;
    private boolean videoOn = false;

    private TextView loudspeakerText;
    private TextView videoText;
    private TextView muteText;
    private TextView recordText;


    public DialerVideoCallBar(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public DialerVideoCallBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public DialerVideoCallBar(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(
                R.layout.gzb_video_call_view_btn_bar, this, true);

        muteButton = (ImageButton) findViewById(R.id.mute_btn);
        loudspeakerButton = (ImageButton) findViewById(R.id.loudspeaker_btn);
        recordButton = (ImageButton) findViewById(R.id.record_btn);
        videoButton = (ImageButton) findViewById(R.id.video_btn);

        // Each label's color is changed together with its icon by the matching updateXState
        // method.
        muteText = (TextView) findViewById(R.id.mute_text);
        loudspeakerText = (TextView) findViewById(R.id.loudspeaker_text);
        recordText = (TextView) findViewById(R.id.record_text);
        videoText = (TextView) findViewById(R.id.video_text);

        muteButton.setOnClickListener(this);
        loudspeakerButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);

        AudioManager audioManager = (AudioManager) this.context
                .getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Shows the speakerphone state the system already has when the bar is built.
        updateLoudspeakerState(audioManager.isSpeakerphoneOn());
        int orientation = this.getOrientation();
        // In vertical orientation every child's width and height are swapped and the child is
        // centered horizontally; e.g. width MATCH_PARENT and height WRAP_CONTENT become width
        // WRAP_CONTENT and height MATCH_PARENT.
        if (orientation == VERTICAL) {
            // iterate over all the children.
            for (int i = 0; i < this.getChildCount(); ++i) {
                // get the view to change the orientation of.
                LayoutParams layoutParams = (LayoutParams) this.getChildAt(i)
                        .getLayoutParams();
                // Interchange width and height.
                int temp = layoutParams.width;
                layoutParams.width = layoutParams.height;
                layoutParams.height = temp;
                // edit the gravity.
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                // set the params to the view.
                this.getChildAt(i).setLayoutParams(layoutParams);
            }
        }

    }


    /**
     * hangFree returns nothing here, so the loudspeaker icon always follows the request.
     */
    public interface OnDialActionListener {

        /**
         * 静音
         */
        public void mute(boolean isMute);

        /**
         * 免提
         */
        public void hangFree(boolean isOpen);

        /**
         * 录音
         */
        public void record(boolean isOpen);

        /**
         * 视频
         */
        public void video(boolean isOpen);
    }

    public void setOnDialActionListener(OnDialActionListener listener) {
        dialActionListener = listener;
    }

    public void setRecord(boolean isRecord){
        this.recording = isRecord;
    }

    public void setMute(boolean isMute){
        this.muted = isMute;
    }

    public void setIsVideo(boolean isVideo){
        videoOn = isVideo;
    }

    /**
     * The on state uses the selected drawable and a blue label, and the off state the normal
     * drawable and a white label; with no enabled check, a disabled button is restyled too.
     */
    public void updateLoudspeakerState(boolean isOn){
        if(isOn){
            loudspeakerButton.setImageResource(R.drawable.gzb_icon_microphone_s);
            loudspeakerText.setTextColor(getResources().getColor(R.color.blue_007aff));
        }else{
            loudspeakerButton.setImageResource(R.drawable.gzb_icon_microphone_n);
            loudspeakerText.setTextColor(getResources().getColor(R.color.white_ffffff));
        }
    }

    public void updateMuteState(boolean isMute){
        if(isMute){
            muteButton.setImageResource(R.drawable.gzb_icon_voice_s);
            muteText.setTextColor(getResources().getColor(R.color.blue_007aff));
        }else{
            muteButton.setImageResource(R.drawable.gzb_icon_voice_n);
            muteText.setTextColor(getResources().getColor(R.color.white_ffffff));
        }
    }

    public void updateRecordState(boolean isRecord){
        if(isRecord){
            recordButton.setImageResource(R.drawable.gzb_icon_record_s);
            recordText.setTextColor(getResources().getColor(R.color.blue_007aff));
        }else{
            recordButton.setImageResource(R.drawable.gzb_icon_record_n);
            recordText.setTextColor(getResources().getColor(R.color.white_ffffff));
        }
    }

    public void updateVideoState(boolean isVideo){
        if(isVideo){
            videoButton.setImageResource(R.drawable.gzb_icon_video_s);
            videoText.setTextColor(getResources().getColor(R.color.blue_007aff));
        }else{
            videoButton.setImageResource(R.drawable.gzb_icon_video_n);
            videoText.setTextColor(getResources().getColor(R.color.white_ffffff));
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener, a click changes nothing, not even the local flags.
        if (dialActionListener == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.mute_btn) {
            // The flag flips before notifying, so the first click from the initial false sends
            // mute(true) and shows the selected style.
            muted = !muted;
            if (muted) {
                dialActionListener.mute(true);
                updateMuteState(true);
            } else {
                dialActionListener.mute(false);
                updateMuteState(false);
            }
        } else if (viewId == R.id.loudspeaker_btn) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Reads the live speakerphone state and requests its opposite; the icon is set to that
            // opposite whether or not the switch takes effect.
            boolean isOpen = audioManager.isSpeakerphoneOn();
            dialActionListener.hangFree(!isOpen);
            updateLoudspeakerState(!isOpen);
        } else if (viewId == R.id.record_btn) {
            recording = !recording;
            if (recording) {
                dialActionListener.record(true);
                updateRecordState(true);
            } else {
                dialActionListener.record(false);
                updateRecordState(false);
                // After recording stops, the button is disabled for 3000 ms so a click cannot
                // restart recording at once; it is re-enabled on the main thread.
                recordButton.setEnabled(false);
                MainThreadExecutor.newInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recordButton.setEnabled(true);
                    }
                }, 3000L);
            }
        } else if (viewId == R.id.video_btn) {
            videoOn = !videoOn;
            if (videoOn) {
                dialActionListener.video(true);
                updateVideoState(true);
            } else {
                dialActionListener.video(false);
                updateVideoState(false);
                // Turning video off likewise disables the video button, here for 2000 ms, before
                // it is enabled again on the main thread.
                videoButton.setEnabled(false);
                MainThreadExecutor.newInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoButton.setEnabled(true);
                    }
                }, 2000L);
            }
        }
    }
}
