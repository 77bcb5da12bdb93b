/*
 * Adds a clear icon to an EditText, shown at its right end only while the field has focus and
 * contains text. Releasing a touch over the icon's area empties the field. Focus changes and text
 * changes both call setClearIconVisible. The icon is the right drawable from XML or, when that is
 * absent, gzb_edit_close_selector.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.syvitec.uisdk.R;

/**
 * des: 自定义带清除记录的EditText
 */

public class GzbClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

    private Drawable clearIcon;
    private boolean hasFocus;

    public GzbClearEditText(Context context) {
        this(context, null);
    }

    public GzbClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public GzbClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Index 2 of the compound drawables (left, top, right, bottom) is the right drawable.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.gzb_edit_close_selector);
        }
        // setCompoundDrawables needs bounds set in advance, so they are taken from the intrinsic
        // size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // The icon starts hidden until the field gains focus with text in it.
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The hit area lies between the start of the right compound padding and the plain
                // right padding; with width 600, total right padding 80 and right padding 20, x
                // must be between 520 and 580.
                boolean isClearActionArea = (event.getX() > getWidth() - getTotalPaddingRight() &&
                        event.getX() < getWidth() - getPaddingRight());
                if (isClearActionArea) {
                    // Emptying the text fires onTextChanged, which hides the icon while the field
                    // has focus.
                    setText("");
                }
            }
        }
        // The event is still passed on, so the normal cursor and focus handling runs.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Stored so that onTextChanged shows the icon only while focused.
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    /**
     * 设置清除按钮的显隐，调用setCompoundDrawables为其设置Drawable
     */
    protected void setClearIconVisible(boolean visible) {
        // Only the right drawable is swapped; the other three are read back and kept.
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                right, getCompoundDrawables()[3]);
    }

    /**
     * 当输入框里面内容发生变化的时候回调的方法
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int count,
                              int after) {
        // Without focus the icon stays hidden whatever the text.
        if (hasFocus) {
            setClearIconVisible(text.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
