/*
 * Shows the string from the SHOW_TEXT extra on its own screen with emoticons rendered inline, and
 * closes with a zoom exit animation on a tap or on back. onCreate must read the text before
 * initViews, which renders it.
 */
package com.renlelia.gzb.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.GzbSmileUtils;

public class ShowTextActivity extends BaseActivity {

    private static final String TAG = ShowTextActivity.class.getSimpleName();
    public static String SHOW_TEXT = "show_text";
    private TextView mShowTextView;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_text_layout);
        text = getIntent().getStringExtra(SHOW_TEXT);
        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mShowTextView = getViewById(R.id.show_text);
        // The current text size in pixels, cut to an int, is used as both width and height of each
        // emoticon so they match the text.
        int textSize = (int) mShowTextView.getTextSize();
        CharSequence smiledText = GzbSmileUtils.getSmiledText(this, text, textSize, textSize);
        mShowTextView.setText(smiledText);
    }

    @Override
    protected void setListeners() {
        mShowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish: 0 gives the returning screen no enter animation, and
                // zoom_exit animates this one out.
                overridePendingTransition(0, R.anim.zoom_exit);
            }
        });
    }

    @Override
    protected void initToolBar() {
        setStatusBarColor(getResources().getColor(R.color.white_ffffffff));
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.zoom_exit);
    }
}
