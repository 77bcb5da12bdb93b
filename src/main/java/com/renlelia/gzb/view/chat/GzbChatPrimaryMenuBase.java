/*
 * Base for chat input bars. On construction it casts the context to an Activity and fetches the
 * input method service, which hideKeyboard relies on. It holds the listener that subclasses call
 * into, and the primary colour that setColorPrimary stores before passing it to the subclass's
 * applyTintColor. The listener interface extends TextWatcher, so one object receives both text
 * edits and button events.
 */
package com.renlelia.gzb.view.chat;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * 输入消息菜单基类
 */
public abstract class GzbChatPrimaryMenuBase extends RelativeLayout {

    protected Activity activity;
    protected InputMethodManager inputMethodManager;
    protected GzbChatPrimaryMenuListener listener;
    @ColorInt
    private int colorPrimary;

    public GzbChatPrimaryMenuBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initServices(context);
    }

    public GzbChatPrimaryMenuBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initServices(context);
    }

    public GzbChatPrimaryMenuBase(Context context) {
        super(context);
        initServices(context);
    }

    private void initServices(Context context) {
        // The context must be an Activity: any other context makes this cast throw
        // ClassCastException during construction.
        activity = (Activity) context;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setChatPrimaryMenuListener(GzbChatPrimaryMenuListener listener) {
        // A null listener is accepted; subclasses check for null before each call.
        this.listener = listener;
    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard() {
        // Skipped when the window's soft input mode equals the hidden state. It is also skipped
        // when nothing has focus, since the window token comes from the focused view.
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 设置主色彩
     */
    public void setColorPrimary(@ColorInt int color) {
        // The colour is stored before tinting, so getColorPrimary already returns it while
        // applyTintColor runs.
        this.colorPrimary = color;
        applyTintColor(color);
    }

    public void setColorPrimaryRes(@ColorRes int colorRes) {
        // Resolves the resource id to a colour int and goes through setColorPrimary, so the tint
        // is applied as well.
        this.setColorPrimary(getResources().getColor(colorRes));
    }

    @ColorInt
    public int getColorPrimary() {
        return colorPrimary;
    }

    /**
     * 应用新的色彩
     */
    public abstract void applyTintColor(@ColorInt int color);

    /**
     * 插入表情
     */
    public abstract void insertSmileyText(CharSequence text);

    /**
     * 删除文本
     */
    public abstract void deleteText();

    /**
     * 隐藏附加菜单
     */
    public abstract void hideExtendMenu();

    /**
     * 聊天消息菜单事件监听器
     */
    public interface GzbChatPrimaryMenuListener extends TextWatcher {

        /**
         * 在语音和键盘间切换
         */
        void onToggleVoiceBtnClicked();

        /**
         * 表情图标被点击时触发此事件表示表情view显示或隐藏状态被修改了
         */
        void onToggleEmojiconClicked();

        /**
         * 扩展应用菜单显示或隐藏状态发生变换
         */
        void onToggleExtendClicked();

        /**
         * 发送按钮被点击
         *
         * @param content 要发送的消息内容
         */
        void onSendBtnClicked(String content);

        /**
         * 按住说话区域被点击
         */
        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);

        /**
         * 编辑框被点击
         */
        void onEditTextClicked();

    }

    /**
     * Returns the subclass's message input field.
     */
    public abstract EditText getInputEditText();
}
