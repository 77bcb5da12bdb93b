/*
 * Shows a scanned text on its own screen. Callers build the launch intent with createIntent, which
 * stores the text under the "result" extra. onCreate reads it back before initViews puts it in the
 * text view, and the toolbar's left area closes the screen.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

public class ScannerResultActivity extends BaseActivity {
    private static final String TEXT_RESULT = "result";
    private TextView mShowTextView;
    private String text;

    public static Intent createIntent(Context context, String text) {
        return new Intent(context, ScannerResultActivity.class).putExtra(TEXT_RESULT, text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_result);
        // If the intent was not built with createIntent, this is null, and setText(null) leaves
        // the view empty.
        text = getIntent().getStringExtra(TEXT_RESULT);
        initViews();
        initToolBar();
    }

    @Override
    protected void initViews() {
        mShowTextView = (TextView) getViewById(R.id.show_text);
        mShowTextView.setText(text);
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolbar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.scan_result));
        toolbar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScannerResultActivity.this.finish();
            }
        });
    }
}
