/*
 * Builds the in-call button bar with mute, loudspeaker and hang-up buttons, and sends each click
 * through onClick to the registered OnDialActionListener. The mute state lives only in the muted
 * flag, which a click flips before notifying the listener. The loudspeaker state is not stored; it
 * is read from the system AudioManager each time. Icons change only while their button is enabled,
 * so the enable state must be set before an icon refresh. Clicks are ignored until a listener is
 * set.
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

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;

/**
 * 拨号中 按钮组
 */
public class DialerCallBarNew extends LinearLayout implements View.OnClickListener {

    /**
     * Receives every button action; while null, onClick returns before any state changes.
     */
    private OnDialActionListener dialActionListener;
    View hangUpButton;
    ImageButton muteButton;
    ImageButton loudspeakerButton;

    private Context context;
    /**
     * Flipped by clicks; setMute changes it without touching the icon, so callers pair it with
     * updateMuteIcon to keep the two matched.
     */
    private boolean muted = false;

    public DialerCallBarNew(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public DialerCallBarNew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public DialerCallBarNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.context = context;

        // The layout must be attached to this view before the findViewById calls below, which look
        // up its children.
        LayoutInflater.from(context).inflate(R.layout.gzb_call_view_btn_bar_new, this, true);

        muteButton = (ImageButton) findViewById(R.id.mute_btn);
        loudspeakerButton = (ImageButton) findViewById(R.id.loudspeaker_btn);
        hangUpButton = findViewById(R.id.hangUp_btn);

        muteButton.setOnClickListener(this);
        loudspeakerButton.setOnClickListener(this);
        hangUpButton.setOnClickListener(this);

        AudioManager audioManager = (AudioManager) this.context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The first icon reflects whatever speakerphone state the system already has, so a bar
        // built mid-call shows the speaker as on if it is.
        updateLoudspeakerIcon(audioManager.isSpeakerphoneOn());
        int orientation = this.getOrientation();
        // In vertical orientation each child's width and height are swapped and the child is
        // centered horizontally; e.g. width 0 and height WRAP_CONTENT become width WRAP_CONTENT
        // and height 0.
        if (orientation == VERTICAL) {
            // iterate over all the children.
            for (int i = 0; i < this.getChildCount(); ++i) {
                // get the view to change the orientation of.
                LayoutParams layoutParams = (LayoutParams) this.getChildAt(i).getLayoutParams();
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

    public boolean isMute() {
        return muted;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    /**
     * 启用或禁用免提开关
     */
    public void setLoudspeakerEnabled(boolean isEnabled) {
        loudspeakerButton.setEnabled(isEnabled);
        // The button is enabled before the icon refresh because updateLoudspeakerIcon does nothing
        // on a disabled button.
        if (isEnabled) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            updateLoudspeakerIcon(audioManager.isSpeakerphoneOn());
        } else {
            // While the button is disabled this drawable stays regardless of speakerphone state,
            // since later icon updates skip disabled buttons.
            loudspeakerButton.setImageResource(R.drawable.gzb_icon_microphone_d);
        }
    }

    public void updateLoudspeakerIcon(boolean isOpen) {
        if (loudspeakerButton.isEnabled()) {
            if (isOpen) {
                loudspeakerButton.setImageResource(R.drawable.gzb_icon_microphone_s);
            } else {
                loudspeakerButton.setImageResource(R.drawable.gzb_icon_microphone_n);
            }
        }
    }

    public void updateMuteIcon(boolean isOpen) {
        // As with the loudspeaker, the icon is left untouched while the mute button is disabled.
        if (muteButton.isEnabled()) {
            if (isOpen) {
                muteButton.setImageResource(R.drawable.gzb_icon_voice_s);
            } else {
                muteButton.setImageResource(R.drawable.gzb_icon_voice_n);
            }
        }
    }

    /**
     * Shows or hides the in-call controls (mute and loudspeaker, each with its word); the hang-up button always stays.
     */
    public void showCallCtrlButtons(boolean show) {
        // GONE rather than INVISIBLE, so the hidden containers give up their space in the bar.
        int visibility = show ? VISIBLE : GONE;
        ((View) muteButton.getParent()).setVisibility(visibility);
        ((View) loudspeakerButton.getParent()).setVisibility(visibility);
    }

    /**
     * hangFree's return value decides whether the loudspeaker icon follows the requested state.
     */
    public interface OnDialActionListener {
        public void hangUp();

        public void mute(boolean isMute);

        /**
         * 免提
         *
         * @param isAllow 是否允许使用免提模式
         */
        public boolean hangFree(boolean isAllow);
    }

    public void setOnDialActionListener(OnDialActionListener listener) {
        dialActionListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (dialActionListener == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.mute_btn) {
            Logger.d("DialerCallBarNew", "click on mute_btn");
            // The flag flips first, so the listener and icon receive its new value; from the
            // initial false, the first click sends mute(true).
            muted = !muted;
            if (muted) {
                dialActionListener.mute(true);
                updateMuteIcon(true);
            } else {
                dialActionListener.mute(false);
                updateMuteIcon(false);
            }
        } else if (viewId == R.id.loudspeaker_btn) {
            Logger.d("DialerCallBarNew", "click on loudspeaker_btn");
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // The current state comes from the system and the listener is asked for the opposite;
            // e.g. with speakerphone off it receives hangFree(true).
            boolean isOpen = audioManager.isSpeakerphoneOn();
            // If the listener returns false, the icon keeps showing the unchanged state.
            if (dialActionListener.hangFree(!isOpen)) {
                updateLoudspeakerIcon(!isOpen);
            }
        } else if (viewId == R.id.hangUp_btn) {
            Logger.d("DialerCallBarNew", "click on hangUp_btn");
            dialActionListener.hangUp();
        }
    }
}
