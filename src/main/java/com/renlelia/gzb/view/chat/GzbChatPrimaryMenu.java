/*
 * Builds the chat input bar and forwards user actions to the listener held by the base class. It
 * inflates its layout and routes clicks on the send, mode, more and emoji buttons and on the text
 * field through one onClick. Typing switches between the voice-mode button and the send button:
 * text shows send, and an empty field shows voice mode. Voice mode swaps the text field for the
 * press-to-speak area, whose touches go straight to the listener, and keyboard mode swaps them
 * back. Text changes reach the listener's TextWatcher methods after the bar has updated its own
 * buttons.
 */
package com.renlelia.gzb.view.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.syvitec.uisdk.R;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.utils.GzbSmileUtils;
import com.renlelia.gzb.view.theme.GzbTintStateListButton;

/**
 * 基本的聊天消息菜单
 * 只包含消息输入框，表情按钮，扩展按钮，发送按钮，发送语音消息按钮
 */
public class GzbChatPrimaryMenu extends GzbChatPrimaryMenuBase implements View.OnClickListener {

    private Context context;

    private EditText editText;
    private RelativeLayout editTextLayout;
    private View pressToSpeakButton;
    private View sendButton;
    private GzbTintStateListButton keyboardModeButton;
    private GzbTintStateListButton voiceModeButton;
    private GzbTintStateListButton faceButton;
    private GzbTintStateListButton moreButton;

    private GzbVoiceRecorderView voiceRecorderView;

    public GzbChatPrimaryMenu(Context context) {
        super(context);
        initView(context, null);
    }

    public GzbChatPrimaryMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GzbChatPrimaryMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Every constructor ends here, after the base constructor has stored the activity and input
     * method service. The lookups must follow the inflate because they search the children it adds
     * to this view.
     */
    private void initView(Context context, AttributeSet attrs) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.gzb_widget_chat_primary_menu, this);
        editText = (EditText) findViewById(R.id.et_sendmessage);
        keyboardModeButton = (GzbTintStateListButton) ViewUtils.findById(this, R.id.btn_set_mode_keyboard);
        editTextLayout = (RelativeLayout) findViewById(R.id.edittext_layout);
        voiceModeButton = (GzbTintStateListButton) ViewUtils.findById(this, R.id.btn_set_mode_voice);
        sendButton = findViewById(R.id.btn_send);
        pressToSpeakButton = findViewById(R.id.btn_press_to_speak);
        faceButton = (GzbTintStateListButton) ViewUtils.findById(this, R.id.rl_face);
        moreButton = (GzbTintStateListButton) ViewUtils.findById(this, R.id.btn_more);

        sendButton.setOnClickListener(this);
        keyboardModeButton.setOnClickListener(this);
        voiceModeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        faceButton.setOnClickListener(this);
        editText.setOnClickListener(this);

        // The field takes focus as soon as the bar is built, so typing goes straight into it.
        editText.requestFocus();
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        // Exactly one of the voice-mode and send buttons stays visible while typing. Each
        // forwarding call runs after that visibility update and is skipped when no listener is
        // set.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    voiceModeButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    voiceModeButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }

                if (null != listener)
                    listener.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (null != listener)
                    listener.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != listener)
                    listener.afterTextChanged(s);
            }
        });


        // The listener decides whether the touch is consumed. With no listener it returns false
        // and the event is left unhandled.
        pressToSpeakButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != listener)
                    return listener.onPressToSpeakBtnTouch(v, event);
                return false;
            }
        });
    }

    /**
     * Stores the recorder view passed in by the caller.
     */
    public void setPressToSpeakRecorderView(GzbVoiceRecorderView voiceRecorderView) {
        this.voiceRecorderView = voiceRecorderView;
    }


    @Override
    public void insertSmileyText(CharSequence text) {
        // The emoji size is the text size plus a third, cast down to an int. For example, 30px
        // text gives 30 + 10 = 40, used for both width and height.
        int fontSize = (int) (editText.getTextSize() + editText.getTextSize() / 3);
        CharSequence spannable = GzbSmileUtils.getSmiledText(getContext(), text, fontSize, fontSize);
        int index = editText.getSelectionStart();
        Editable edit = editText.getEditableText();
        // A negative selection start means there is no cursor. A cursor at or past the end also
        // appends. With five characters, a cursor at 2 inserts at 2, while a cursor at 5 appends.
        if (index < 0 || index >= edit.length()) {
            edit.append(spannable);
        } else {
            edit.insert(index, spannable);
        }
    }

    @Override
    public void deleteText() {
        if (!TextUtils.isEmpty(editText.getText())) {
            // Sends a synthetic soft-keyboard delete key-down into the field, so its own key
            // handling removes the character before the cursor. Nothing is sent when the field is
            // empty.
            KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            editText.dispatchKeyEvent(event);
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed here are ignored.
        int id = v.getId();
        if (id == R.id.btn_send) {
            if (null != listener) {
                // The text is read before the field is cleared. Clearing fires the watcher, which
                // swaps send back to the voice button. Without a listener nothing is sent and the
                // text stays.
                String content = editText.getText().toString();
                editText.setText("");
                listener.onSendBtnClicked(content);
            }
        } else if (id == R.id.btn_set_mode_voice) {
            showVoiceMode();
            if (null != listener)
                listener.onToggleVoiceBtnClicked();
        } else if (id == R.id.btn_set_mode_keyboard) {
            // Both mode buttons report through the same listener callback, after the bar has
            // already switched its own layout.
            showKeyboardMode();
            if (null != listener)
                listener.onToggleVoiceBtnClicked();
        } else if (id == R.id.btn_more) {
            // Shows the text field and hides press-to-speak and the keyboard button, but leaves
            // the voice and send buttons as they were.
            keyboardModeButton.setVisibility(View.GONE);
            editTextLayout.setVisibility(View.VISIBLE);
            pressToSpeakButton.setVisibility(View.GONE);
            if (null != listener)
                listener.onToggleExtendClicked();
        } else if (id == R.id.et_sendmessage) {
            if (null != listener)
                listener.onEditTextClicked();
        } else if (id == R.id.rl_face) {
            if (null != listener)
                listener.onToggleEmojiconClicked();
        }
    }

    /**
     * Dismisses the keyboard through the base class. Afterwards the keyboard button and the
     * press-to-speak area are the only ones of these views left visible.
     */
    protected void showVoiceMode() {
        hideKeyboard();
        editTextLayout.setVisibility(View.GONE);
        voiceModeButton.setVisibility(View.GONE);
        keyboardModeButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        pressToSpeakButton.setVisibility(View.VISIBLE);
    }

    protected void showKeyboardMode() {

        editTextLayout.setVisibility(View.VISIBLE);
        keyboardModeButton.setVisibility(View.GONE);
        voiceModeButton.setVisibility(View.VISIBLE);
        editText.requestFocus();
        moreButton.setVisibility(View.VISIBLE);
        pressToSpeakButton.setVisibility(View.GONE);

        // Picks send or voice from the current text, using the same rule as the watcher, because
        // voice mode hid send whatever the content.
        if (TextUtils.isEmpty(editText.getText())) {
            voiceModeButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            voiceModeButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideExtendMenu() {

    }

    @Override
    public EditText getInputEditText() {
        // Gives callers direct access to the input field.
        return editText;
    }

    /**
     * Each button has its own default state colour, so they tell apart; the given colour is used for
     * the other two states. Each button is null-checked, since the base setter may run at any time.
     */
    @Override
    public void applyTintColor(@ColorInt int color) {
        //默认颜色
        if (moreButton != null) {
            moreButton.setBackgroundTintListCompat(tintList(R.color.blue_5c5cff, color));
        }
        if (faceButton != null) {
            faceButton.setBackgroundTintListCompat(tintList(R.color.red_ffa00000, color));
        }
        if (keyboardModeButton != null) {
            keyboardModeButton.setBackgroundTintListCompat(tintList(R.color.gray_525252, color));
        }
        if (voiceModeButton != null) {
            voiceModeButton.setBackgroundTintListCompat(tintList(R.color.green_009688, color));
        }
    }

    private ColorStateList tintList(@ColorRes int normal, @ColorInt int color) {
        // The normal colour is resolved from its resource id to an int before it is combined with
        // the given colour.
        return GzbTintStateListButton.createColorStateList(getResources().getColor(normal), color, color);
    }
}
