/*
 * Shows the department path of one contact as a vertical list of text rows. newIntent packs a tid
 * and a jid into the intent, and onCreate reads them back. initViews asks the contact module for
 * the full department list and adds one TextView per returned string.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;

import java.util.List;

public class DepartmentInfoActivity extends BaseActivity{
    private static final String TAG = DepartmentInfoActivity.class.getSimpleName();

    private static final String KEY_TID = "key_tid";
    private static final String KEY_JID = "key_jid";

    private String mTid;
    private String mJid;

    private LinearLayout mLvGroupLayout;

    /**
     * Use this to start the activity; the extra keys must match the ones read in onCreate.
     */
    public static Intent newIntent(Context context, String tid, String jid) {
        Intent intent = new Intent(context, DepartmentInfoActivity.class);
        intent.putExtra(KEY_TID, tid);
        intent.putExtra(KEY_JID, jid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_info);

        // Read before initViews runs, because it passes both values to getFullDepartment.
        mTid = getIntent().getStringExtra(KEY_TID);
        mJid = getIntent().getStringExtra(KEY_JID);

        initToolBar();
        initViews();
    }

    @Override
    protected void initViews() {
        mLvGroupLayout = (LinearLayout)getViewById(R.id.lv_group);
        GzbIMClient.getInstance().contactModule().getFullDepartment(mTid, mJid, new IResult<List<String>, GzbErrorCode>() {
            @Override
            public void onSuccess(final List<String> stringList) {
                // The SDK callback is not assumed to run on the UI thread, so the rows are built
                // inside runOnWeakMainThread.
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty list adds no rows. Rows keep the list's order, and each one is
                        // gray 20sp text that fills the width.
                        for (String str : stringList){
                            TextView textView = new TextView(DepartmentInfoActivity.this);
                            textView.setText(str);
                            textView.setTextColor(getResources().getColor(R.color.gray_666666));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            // setMargins takes pixels, so this 20-pixel gap looks different in
                            // size across screen densities.
                            params.setMargins(20, 20, 20, 20);
                            textView.setLayoutParams(params);
                            mLvGroupLayout.addView(textView);
                        }
                    }
                });
            }

            @Override
            public void onError(GzbErrorCode gzbErrorCode) {

            }
        });
    }

    @Override
    protected void initToolBar() {
        GzbExtToolBar mToolBar = (GzbExtToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mToolBar);
        mToolBar.setTitle(R.string.department);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
