package com.renlelia.gzb.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.uisdk.R;

/**
 * The action buttons at the right of the chat toolbar: call, files and settings. Which of them
 * show depends on the kind of chat (see the show* methods); taps go to the listener.
 */
public class ChatBarButtonLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the taps on the toolbar buttons.
     */
    public interface ChatBarButtonListener {
        void onTabCall();

        void onTabFile();

        void onTabSetting();
    }

    private GzbRippleImageButton mCallButton;
    private GzbRippleImageButton mFileButton;
    private GzbRippleImageButton mSettingButton;
    private ChatBarButtonListener mListener;

    public ChatBarButtonLayout(Context context) {
        this(context, null);
    }

    public ChatBarButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatBarButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mCallButton = createButton(context, R.drawable.icon_callout);
        mFileButton = createButton(context, R.drawable.icon_myfile);
        mSettingButton = createButton(context, R.drawable.tlb_more_n);
        hideAllButtons();
    }

    private GzbRippleImageButton createButton(Context context, int iconRes) {
        GzbRippleImageButton button = new GzbRippleImageButton(context);
        button.setImageResource(iconRes);
        button.setScaleType(ImageView.ScaleType.CENTER);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        addView(button, new LayoutParams(size, LayoutParams.MATCH_PARENT));
        button.setOnClickListener(this);
        return button;
    }

    public void setChatBarButtonListener(ChatBarButtonListener listener) {
        mListener = listener;
    }

    public void hideAllButtons() {
        showButtons(false, false, false);
    }

    /**
     * Group chat: files, settings and the call (a conference); ChatActivity lets the admin start one
     * and tells a member when the room doesn't allow members to.
     */
    public void showChatRoomButtons(ChatRoom chatRoom) {
        showButtons(chatRoom != null, true, true);
    }

    /**
     * Public account: the call when the account has a number to call, and its settings.
     */
    public void showPublicAccountButtons(String chatWithId, PublicAccount publicAccount) {
        boolean canCall = publicAccount != null && !TextUtils.isEmpty(publicAccount.getCallNum());
        showButtons(canCall, false, true);
    }

    /**
     * One-to-one chat with a colleague or friend: files and settings, and the call while the other
     * side's client is enabled.
     */
    public void showPrivateButtons(String chatWithId, boolean isClientEnabled) {
        showButtons(isClientEnabled, true, true);
    }

    /**
     * Web app conversation: only its settings.
     */
    public void showWebAppButtons() {
        showButtons(false, false, true);
    }

    /**
     * Visitor conversation: only the visitor's details (the settings button).
     */
    public void showVisitorButtons() {
        showButtons(false, false, true);
    }

    private void showButtons(boolean call, boolean file, boolean setting) {
        mCallButton.setVisibility(call ? VISIBLE : GONE);
        mFileButton.setVisibility(file ? VISIBLE : GONE);
        mSettingButton.setVisibility(setting ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        if (v == mCallButton) {
            mListener.onTabCall();
        } else if (v == mFileButton) {
            mListener.onTabFile();
        } else if (v == mSettingButton) {
            mListener.onTabSetting();
        }
    }
}
