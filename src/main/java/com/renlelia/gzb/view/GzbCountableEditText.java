/*
 * A RelativeLayout that wraps an EditText and a counter TextView showing "count/max", and trims
 * input that grows past maxLength characters. The limit and the emoji switch are read from XML
 * attributes before the children are looked up, so onFinishInflate already sees them. A limit of 0
 * or less hides the counter and attaches no watcher, and setMaxLength can turn counting on or off
 * later.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.uisdk.R;

/**
 * 可计数的EditText
 */

public class GzbCountableEditText extends RelativeLayout {
    
    private EditText editText;
    
    private TextView countView;
    /**
     * The limit is counted by countLength, which is String.length, so it counts UTF-16 units and a
     * character outside the Basic Multilingual Plane counts as 2.
     */
    private int maxLength = 100;
    private int textCount = 0;
    private boolean supportEmoji = true;
    
    public GzbCountableEditText(Context context) {
        this(context, null);
    }
    
    /**
     * Attributes are applied before onFinishInflate is called here, so the watcher and counter are
     * set up with the XML limit rather than the default of 100.
     */
    public GzbCountableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.gzb_count_edittext, this, true);
        applyAttributes(attrs, 0);
        onFinishInflate();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Guards against a second setup if the framework calls onFinishInflate again, which would
        // add a duplicate watcher and filter.
        if(editText != null) {
            return;
        }
        editText = (EditText) findViewById(R.id.et_content);
        countView = (TextView) findViewById(R.id.tv_count);
        if(maxLength > 0) {
            editText.addTextChangedListener(textWatcher);
            countView.setText("0/" + maxLength);
        } else {
            countView.setVisibility(GONE);
        }
        if(!supportEmoji) {
            EmojiInputFilter filter = new EmojiInputFilter();
            // setFilters replaces whatever filters the EditText had, so only the emoji filter
            // remains.
            editText.setFilters(new InputFilter[]{filter});
        }
    }
    
    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.GzbCountableEditText, defStyleAttr, 0);
        if(array.hasValue(R.styleable.GzbCountableEditText_maxLength)) {
            maxLength = array.getInteger(R.styleable.GzbCountableEditText_maxLength, 100);
        }
        if(array.hasValue(R.styleable.GzbCountableEditText_supportEmoji)) {
            supportEmoji = array.getBoolean(R.styleable.GzbCountableEditText_supportEmoji, true);
        }
        array.recycle();
    }
    
    private TextWatcher textWatcher = new TextWatcher() {
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            
        }
        
        // Removes characters just before the cursor until the text fits. Example with a limit of
        // 5: "abcde" plus pasted "xy" gives "abcdexy" with the cursor at 7; the loop deletes 6..7
        // and then 5..6, leaving "abcde". With the cursor at 0 it deletes from the end instead.
        public void afterTextChanged(Editable s) {
            int selection = editText.getSelectionStart();
            int selectionEnd = editText.getSelectionEnd();
            // The watcher detaches itself while deleting, since each delete would otherwise call
            // afterTextChanged again from inside this loop.
            editText.removeTextChangedListener(this);
            while(countLength(s.toString()) > maxLength) { // 当输入字符个数超过限制的大小时，进行截断操作
                if(selection <= 0) {
                    s.delete(s.length() - 1, s.length());
                    continue;
                }
                s.delete(selection - 1, selectionEnd);
                selection--;
                selectionEnd--;
            }
            editText.addTextChangedListener(this);
            textCount = countLength(s.toString());
            countView.setText(textCount + "/" + maxLength);
        }
    };
    
    private static int countLength(String str) {
        return str.length();
    }
    
    public Editable getText() {
        return editText.getText();
    }
    
    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setSelection(int end) {
        editText.setSelection(end);
    }

    /**
     * A non-positive value turns counting off. For a positive value the counter shows textCount as
     * last computed; text already longer than the new limit is trimmed only on the next edit.
     */
    public void setMaxLength(int newMaxLength) {
        if(newMaxLength <= 0) {
            maxLength = 0;
            editText.removeTextChangedListener(textWatcher);
            countView.setVisibility(GONE);
        } else {
            // the watcher is only detached while there is no limit
            if(maxLength <= 0) {
                editText.addTextChangedListener(textWatcher);
            }
            maxLength = newMaxLength;
            countView.setVisibility(VISIBLE);
            countView.setText(textCount + "/" + maxLength);
        }
    }

    /**
     * Returns the count from the watcher's last run, not a fresh count of the text.
     */
    public int getTextCount() {
        return textCount;
    }

}
