/*
 * Provides an EditText that hides the soft keyboard whenever it gains or loses focus or is
 * touched. Its accessibility events are rewritten so that text changes are reported one character
 * at a time.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syvitec.uisdk.R;

public class DigitsEditText extends EditText {

    public DigitsEditText(Context context) {
        this(context, null);
    }

    /**
     * defStyle is not passed on; this simply delegates to the two-argument constructor.
     */
    public DigitsEditText(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); //普通文本，不显示输入建议
        // getDimension already returns pixels, hence the pixel unit; using SP here would scale the
        // size a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dim_30_sp));
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // 焦点改变时，隐藏系统输入法（如果显示）
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && inputManager.isActive(this)) {
            inputManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles the touch first, so cursor placement and focus still work before
        // the keyboard is hidden.
        boolean result = super.onTouchEvent(event);

        // 触摸时，隐藏系统输入法（如果显示）
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && inputManager.isActive(this)) {
            inputManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }

        return result;
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            int removedCount = event.getRemovedCount();
            int addedCount = event.getAddedCount();
            // The length of the old text serves as the position, so every change is reported at
            // the end of that text.
            int cursorPosition = event.getBeforeText().length();
            // Any insertion becomes one added character and any deletion one removed; e.g. old
            // text "123" with 2 added gives 1 added at index 3, and with 1 removed gives 1 removed
            // at index 2.
            if (addedCount > removedCount) {
                event.setRemovedCount(0);
                event.setAddedCount(1);
                event.setFromIndex(cursorPosition);
            } else if (removedCount > addedCount) {
                event.setRemovedCount(1);
                event.setAddedCount(0);
                event.setFromIndex(cursorPosition - 1);
            } else {
                return; // 增删数量相同时不发送事件
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            // Focus announcements are dropped and never reach the superclass.
            return;
        }

        super.sendAccessibilityEventUnchecked(event);
    }

}
