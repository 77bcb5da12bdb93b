/*
 * Confirms the user's login password before destroying or leaving a tenement, chosen by the "type"
 * extra with the tenement from "tid". The submit button is enabled only while the password field
 * has text, and a click compares the input with the password saved at login before opening a
 * confirmation dialog. Confirming runs deleteTenement or exitTenement on a serial executor with no
 * callback, so the outcome arrives only as an OrgManagerEvent, handled on the main thread. Success
 * sets RESULT_OK and finishes; failure dismisses the dialog and shows an error in the warning
 * text, or a dialog for a refused destroy. The EventBus registration in onCreate is released in
 * onDestroy.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.event.OrgManagerEvent;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.GzbColorButton;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 描述:废除企业输入密码界面,销毁企业
 */

public class VerifyPasswordActivity extends BaseActivity {

    private final String TAG = VerifyPasswordActivity.class.getSimpleName();

    private GzbToolBar mToolBar;
    private EditText mPasswdEdit;
    private GzbColorButton mOKBtn;
    private TextView mWarnningText;

    /**
     * Holds the text read from the field at the moment of the submit click, not a live copy of the
     * input.
     */
    private String mPassword = "";
    private String mTenementId = "";
    /**
     * Defaults to 6 when the intent has no "type", which takes the exit branch because only 5
     * selects destroy.
     */
    private int mType = 0;

    private Handler mHandler;
    /**
     * Kept so that the cancel button, onDestroy and the result handler can dismiss the
     * confirmation dialog.
     */
    private Dialog mConfirmDialog = null;
    /**
     * Holds the acknowledgment dialog shown only when a destroy is refused with
     * ERROR_XMPP_NOT_ALLOWED.
     */
    private Dialog mIKnowDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_password);

        mTenementId = getIntent().getStringExtra("tid");
        mType = getIntent().getIntExtra("type", 6);
        mHandler = new Handler();

        // The subscriber is sticky, so an OrgManagerEvent already held by EventBus is delivered as
        // soon as this registration happens.
        EventBus.getDefault().register(this);

        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initToolBar() {
        mToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        mToolBar.setBackgroundColor(UserPreHelper.getThemeColorFromPreferece(this));
        // The title is the tenement's name, looked up from its id.
        mToolBar.setTitle(TenementHelper.getTenementNameByTid(mTenementId));
        mToolBar.setRightLayoutVisibility(View.GONE);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        mWarnningText = (TextView) getViewById(R.id.text_tips);
        mPasswdEdit = (EditText) getViewById(R.id.input_auth_code);
        mOKBtn = (GzbColorButton) getViewById(R.id.submit_btn);
        mOKBtn.setRoundRect(12);
        // type 5 means destroying the tenement, otherwise exiting it
        if (mType == 5) {
            mOKBtn.setText(R.string.str_destroy_team);
        } else {
            mOKBtn.setText(R.string.str_exit_team);
        }
        // Starts disabled and is toggled by the TextWatcher: typing "a" enables it, and clearing
        // the field back to "" disables it again.
        mOKBtn.setEnabled(false);
    }

    @Override
    protected void setListeners() {
        mPasswdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    mOKBtn.setEnabled(false);
                } else {
                    mOKBtn.setEnabled(true);
                }
            }
        });

        mOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPassword = mPasswdEdit.getText().toString();
                // The button is already disabled for empty text, so this branch is a second guard
                // that shows a centered toast.
                if (TextUtils.isEmpty(mPassword)) {
                    Toast toast = Toast.makeText(VerifyPasswordActivity.this, R.string.password_not_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The input must equal the stored login password exactly, with no trimming, so
                    // "abc " does not match "abc".
                    String userPasswd = SharePreHelper.getXmppLoginSnapshotPasswd(VerifyPasswordActivity.this);
                    if (!mPassword.equals(userPasswd)) {
                        Toast toast = Toast.makeText(VerifyPasswordActivity.this, R.string.password_incorrect, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        String cancelTitle = getResources().getString(R.string.cancel);
                        String okTitle = getResources().getString(R.string.ok);
                        // Cancelling clears the field, which through the TextWatcher also disables
                        // the submit button until a password is typed again.
                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
                                    mPasswdEdit.setText("");
                                    mConfirmDialog.dismiss();
                                }
                            }
                        };
                        if (mType == 5) {// 废除企业
                            Logger.d(TAG, "destroy tenement");
                            String title = getResources().getString(R.string.sub_destroy_team);
                            String tips = getResources().getString(R.string.str_tips_destroy_team);
                            mConfirmDialog = GzbDialogUtils.showCommonDialog(VerifyPasswordActivity.this,
                                    title, tips, cancelTitle, okTitle,
                                    cancelListener,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The SDK call runs on a serial executor rather than
                                            // the UI thread, and its null callback means the
                                            // result comes back only through OrgManagerEvent.
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    GzbIMClient.getInstance().contactModule().deleteTenement(mTenementId, null);
                                                }
                                            };
                                            SerialExecutor.newInstance("For OrgContact").execute(runnable);
                                        }
                                    });
                        } else {// 退出企业
                            String title = getResources().getString(R.string.sub_exit_team);
                            String tips = getResources().getString(R.string.str_tips_exit_team);
                            mConfirmDialog = GzbDialogUtils.showCommonDialog(VerifyPasswordActivity.this,
                                    title, tips, cancelTitle, okTitle,
                                    cancelListener,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    GzbIMClient.getInstance().contactModule().exitTenement(mTenementId, null);
                                                }
                                            };
                                            SerialExecutor.newInstance("For OrgContact").execute(runnable);
                                        }
                                    });
                        }
                        mConfirmDialog.show();
                    }
                }
            }
        });
    }

    /**
     * The confirmation dialog is dismissed here because a dialog still showing after its activity
     * is destroyed leaks its window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }

    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onOrgManagerEvent(OrgManagerEvent event) {
        // A failed exit keeps the screen open with the failure text, so the user can enter the
        // password and try again.
        if (event.getEventType() == OrgManagerEvent.EventType.exit) {// 退出企业
            if (event.isSuccess()) {
                KeyBoardUtils.hideKeyboard(this);
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
                    mConfirmDialog.dismiss();
                }
                mWarnningText.setText(getResources().getString(R.string.str_tips_exit_team_failed));
            }
        } else if (event.getEventType() == OrgManagerEvent.EventType.delete) {// 废除企业
            // Success hides the keyboard before finishing and reports RESULT_OK to the caller.
            if (event.isSuccess()) {
                KeyBoardUtils.hideKeyboard(this);
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
                    mConfirmDialog.dismiss();
                }

                // A not-allowed refusal gets a dialog whose button finishes the screen without
                // setting a result, so the caller sees the default cancelled result; any other
                // error shows only the failure text and the screen stays open.
                if (GzbErrorCode.ERROR_XMPP_NOT_ALLOWED.equals(event.getErrorCode())) {
                    mIKnowDialog = GzbDialogUtils.showCommonDialog(this,
                            getResources().getString(R.string.str_tips_destroy_team_err),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mIKnowDialog != null && mIKnowDialog.isShowing()) {
                                        mIKnowDialog.dismiss();
                                    }

                                    KeyBoardUtils.hideKeyboard(VerifyPasswordActivity.this);
                                    finish();
                                }
                            });
                } else {
                    mWarnningText.setText(getResources().getString(R.string.str_tips_destroy_team_failed));
                }
            }
        }
    }
}
