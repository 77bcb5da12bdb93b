/*
 * Runs a four-step flow that replaces the account's bound phone number. The steps are: show the
 * current number, confirm the login password against the locally stored one, enter a new number
 * the server must report as unbound, then enter a code that the server verifies before the binding
 * is submitted. Each step's layout is inflated from a ViewStub the first time it is reached and
 * only shown again afterwards, while mCurrentStep records the visible step so the toolbar back
 * button can walk backwards. Server results arrive through IResult callbacks, and their UI updates
 * are posted through MainThreadExecutor. A Timer drives the resend countdown and an
 * SmsVerifyCatcher fills the code field from incoming messages.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.utils.Utils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;
import com.stfalcon.smsverifycatcher.OnSmsCatchListener;
import com.stfalcon.smsverifycatcher.SmsVerifyCatcher;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReBindAuthPhoneActivity extends BaseActivity {
    private static final String TAG = ReBindAuthPhoneActivity.class.getSimpleName();

    private GzbToolBar mGzbToolBar;

    // 绑定手机
    private View mLayoutBindPhone = null;
    private TextView mOldAuthPhoneText;
    private Button mChangePhoneBtn;

    // 输入登录密码
    private View mLayoutInputPassword = null;
    private EditText mPasswordEdit;
    private Button mPasswordNextBtn;

    // 输入手机号码
    private View mLayoutInputPhone = null;
    private EditText mAuthPhoneEdit;
    private Button mNextStepBtn;

    // 输入验证码
    private View mLayoutInputAuthCode = null;
    private EditText mAuthCodeEdit;
    private Button mRetryGetAuthCodeBtn;
    private Button mVerifyAuthCodeBtn;

    /**
     * Container shared by every step for guidance and error text; each transition decides whether
     * mTipsText (guidance) or mWarningText (error) is shown inside it.
     */
    private View layout_tips = null;
    private TextView mTipsText;
    private TextView mWarningText;
    private Dialog mProgressDialog;
    /**
     * Drives the resend countdown; delayShowButton cancels any previous instance before creating a
     * new one, so at most one countdown runs, and leaving the code step or destroying the activity
     * cancels it.
     */
    private Timer timer;
    private SmsVerifyCatcher smsVerifyCatcher;

    /**
     * Overwritten in onCreate by the "authPhone" extra, which is null if the caller omitted it; in
     * that case the label is empty and the same-number check at the phone step never matches.
     */
    private String mOldPhoneNum = "";
    private String mNewPhoneNum = "";
    private String mPassword = "";
    private String mAuthCode = "";
    /**
     * Holds one of the STEP_ constants below and must be updated on every forward and backward
     * transition, because the toolbar back handler switches on it to decide which layout to hide
     * and which to restore.
     */
    private int mCurrentStep = 1;

    public static final int STEP_REBIND_INIT = 1;
    public static final int STEP_INPUT_PASSWORD = 2;
    public static final int STEP_INPUT_PHONENUM = 3;
    public static final int STEP_INPUT_AUTHCODE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rebind_authphone);
        mOldPhoneNum = getIntent().getStringExtra("authPhone");
        // Registers the SMS catcher at creation, before any code has been requested, so a message
        // that arrives while the code step is open can still be caught.
        requestPermissions();
        // 0.init titleBar(toolbar)
        initToolBar();
        // 1.init views
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown stops the SMS catcher, calls shutdownNow on the executor returned by
        // MainThreadExecutor.newInstance, hides the keyboard and cancels the countdown so no
        // further tick updates views of a destroyed activity.
        unRegisterSMSReceiver();
        MainThreadExecutor.newInstance().shutdownNow();
        KeyBoardUtils.hideKeyboard(this);
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * init toolbar
     */
    @Override
    protected void initToolBar() {
        mGzbToolBar = (GzbToolBar) ViewUtils.findViewById(this, R.id.toolbar);
        // 0.hide rightIcon
        mGzbToolBar.setRightLayoutVisibility(View.GONE);

        // 1.setToolBar onclickListener
        mGzbToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip area is hidden first, and each case re-shows it with the text that suits
                // the step it returns to; step 1 simply closes the activity. Example: from step 3
                // the phone layout is hidden, the password layout returns with an empty field, and
                // the step becomes 2.
                layout_tips.setVisibility(View.INVISIBLE);
                switch (mCurrentStep) {
                    case STEP_REBIND_INIT:
                        finish();
                        break;
                    case STEP_INPUT_PASSWORD:
                        mLayoutInputPassword.setVisibility(View.GONE);
                        mLayoutBindPhone.setVisibility(View.VISIBLE);
                        mCurrentStep = STEP_REBIND_INIT;
                        KeyBoardUtils.hideKeyboard(ReBindAuthPhoneActivity.this);
                        break;
                    case STEP_INPUT_PHONENUM:
                        mLayoutInputPhone.setVisibility(View.GONE);
                        mLayoutInputPassword.setVisibility(View.VISIBLE);
                        mCurrentStep = STEP_INPUT_PASSWORD;
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.VISIBLE);
                        mWarningText.setVisibility(View.GONE);
                        mTipsText.setText(getResources().getString(R.string.confirm_password));
                        mPasswordEdit.setText("");
                        KeyBoardUtils.hideKeyboard(ReBindAuthPhoneActivity.this);
                        break;
                    case STEP_INPUT_AUTHCODE:
                        mLayoutInputAuthCode.setVisibility(View.GONE);
                        mLayoutInputPhone.setVisibility(View.VISIBLE);
                        mCurrentStep = STEP_INPUT_PHONENUM;
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.VISIBLE);
                        mWarningText.setVisibility(View.GONE);
                        mTipsText.setText(getResources().getString(R.string.input_bind_mobile_num));
                        // The next button was made unclickable when the search request was sent,
                        // and nothing on the successful code-request path re-enables it, so it is
                        // restored here when the user returns to the phone step.
                        mNextStepBtn.setClickable(true);
                        // Stops the countdown so its ticks no longer rewrite the retry button of
                        // the now hidden code layout.
                        if (null != timer) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void initViews() {
        layout_tips = getViewById(R.id.layout_tips);
        mTipsText = (TextView) getViewById(R.id.text_content);
        mWarningText = (TextView) getViewById(R.id.warning_text);

        // A ViewStub can only be inflated once, so the null check inflates and wires the step on
        // the first visit and merely shows it afterwards.
        if (null == mLayoutBindPhone) {
            mLayoutBindPhone = ((ViewStub) getViewById(R.id.rebind_phone_layout)).inflate();
            mOldAuthPhoneText = (TextView) getViewById(mLayoutBindPhone, R.id.phonenum_text);
            mOldAuthPhoneText.setText(mOldPhoneNum);

            mChangePhoneBtn = (Button) getViewById(mLayoutBindPhone, R.id.change_phonenum);
            mChangePhoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentStep = STEP_INPUT_PASSWORD;
                    mLayoutBindPhone.setVisibility(View.GONE);
                    buildInputPasswordView();
                }
            });
        } else {
            mLayoutBindPhone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setListeners() {

    }

    // 创建输入密码界面
    private void buildInputPasswordView() {
        layout_tips.setVisibility(View.VISIBLE);
        mTipsText.setVisibility(View.VISIBLE);
        mWarningText.setVisibility(View.GONE);
        mTipsText.setText(getResources().getString(R.string.confirm_password));
        if (null == mLayoutInputPassword) {
            mLayoutInputPassword = ((ViewStub) getViewById(R.id.input_password_layout)).inflate();
            mPasswordEdit = (EditText) getViewById(mLayoutInputPassword, R.id.input_password);
            mPasswordEdit.requestFocus();

            mPasswordNextBtn = (Button) getViewById(mLayoutInputPassword, R.id.next_step_btn);
            mPasswordNextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The password is checked only locally, against the snapshot stored by
                    // SharePreHelper; no server call is made, and a match advances to the phone
                    // step.
                    mPassword = mPasswordEdit.getText().toString();
                    if (TextUtils.isEmpty(mPassword)) {
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.GONE);
                        mWarningText.setVisibility(View.VISIBLE);
                        mWarningText.setText(getResources().getString(R.string.password_not_empty));
                    } else if (!mPassword.equals(SharePreHelper.getXmppLoginSnapshotPasswd(ReBindAuthPhoneActivity.this))) {
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.GONE);
                        mWarningText.setVisibility(View.VISIBLE);
                        mWarningText.setText(getResources().getString(R.string.password_incorrect));
                    } else {
                        mCurrentStep = STEP_INPUT_PHONENUM;
                        mLayoutInputPassword.setVisibility(View.GONE);
                        buildInputPhoneView();
                    }
                }
            });
        } else {
            // On a revisit the listener is already attached, so only the layout is shown and the
            // field is cleared so an earlier password is not left in it.
            mLayoutInputPassword.setVisibility(View.VISIBLE);
            mPasswordEdit.setText("");
        }
    }

    // 创建输入新手机号界面
    private void buildInputPhoneView() {
        layout_tips.setVisibility(View.VISIBLE);
        mTipsText.setVisibility(View.VISIBLE);
        mWarningText.setVisibility(View.GONE);
        mTipsText.setText(getResources().getString(R.string.input_bind_mobile_num));
        if (null == mLayoutInputPhone) {
            mLayoutInputPhone = ((ViewStub) getViewById(R.id.input_phonenum_layout)).inflate();
            mAuthPhoneEdit = (EditText) getViewById(mLayoutInputPhone, R.id.input_mobile_num);
            mAuthPhoneEdit.requestFocus();
            mNextStepBtn = (Button) getViewById(mLayoutInputPhone, R.id.next_step_btn);
            mNextStepBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation order: empty input and a number equal to the current one are
                    // rejected locally with a warning, and only a different, non-empty number
                    // reaches the server search.
                    mNewPhoneNum = mAuthPhoneEdit.getText().toString();
                    if (TextUtils.isEmpty(mNewPhoneNum)) {
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.GONE);
                        mWarningText.setVisibility(View.VISIBLE);
                        mWarningText.setText(getResources().getString(R.string.input_num_empty));
                    } else if (mNewPhoneNum.equals(mOldPhoneNum)) {
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.GONE);
                        mWarningText.setVisibility(View.VISIBLE);
                        mWarningText.setText(getResources().getString(R.string.mobile_num_is_same));
                    } else {
                        GzbIMClient.getInstance().contactModule().searchUserName(mNewPhoneNum,
                                new IResult<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError>, GzbErrorCode>() {
                            @Override
                            public void onSuccess(GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError> response) {
                                GzbApisService.SearchUserNameApisService.SearchUserNameResult result = response.getResult();
                                String userName = "";
                                String status = "";
                                if (null != result) {
                                    userName = result.getUsername();
                                    status = result.getStatus();
                                }
                                Logger.d(TAG, "username:[" + userName + "], status:[" + status + "]");

                                // The number counts as free when the search returns no result, an
                                // empty username or status, or status "inactive", and then a text
                                // code is requested. Any other combination, for example a username
                                // with status "active", leaves the user on this step with the
                                // already-bound warning.
                                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(status)
                                        || status.equals("inactive")) {
                                    applyAuthCode("text");
                                } else {
                                    // Cancels any countdown left from an earlier code request,
                                    // because the flow stays on the phone step.
                                    if (null != timer) {
                                        timer.cancel();
                                        timer.purge();
                                        timer = null;
                                    }
                                    MainThreadExecutor.newInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            mNextStepBtn.setClickable(true);
                                            layout_tips.setVisibility(View.VISIBLE);
                                            mTipsText.setVisibility(View.GONE);
                                            mWarningText.setVisibility(View.VISIBLE);
                                            mWarningText.setText(getResources().getString(R.string.mobile_num_is_binded));
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(GzbErrorCode code) {
                                Logger.d(TAG, "JeJSONRPCException " + code);
                                // When the device is offline, netWorkConnected itself posts the
                                // warning and the settings dialog, so this branch only re-enables
                                // the button. When online, a JSON-RPC error is shown as a
                                // connection failure, and any other error code still goes on to
                                // request a code.
                                if (netWorkConnected()) {
                                    switch (code) {
                                        case ERROR_JSONRPC_ERROR:
                                            MainThreadExecutor.newInstance().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mNextStepBtn.setClickable(true);
                                                    mWarningText.setVisibility(View.VISIBLE);
                                                    mWarningText.setText(getResources().getString(R.string.network_connected_fail));
                                                }
                                            });
                                            break;
                                        default:
                                            applyAuthCode("text");
                                            break;
                                    }
                                } else {
                                    MainThreadExecutor.newInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            mNextStepBtn.setClickable(true);
                                        }
                                    });
                                }
                            }
                        });
                        // Disabled after the search is dispatched so repeated taps cannot start
                        // parallel searches; the failure paths of the search and of applyAuthCode
                        // make it clickable again.
                        mNextStepBtn.setClickable(false);
                    }
                }
            });
        } else {
            mLayoutInputPhone.setVisibility(View.VISIBLE);
            mAuthPhoneEdit.setText("");
        }
    }

    // 创建输入验证码界面
    private void buildInputAuthCodeView() {
        if (null == mLayoutInputAuthCode) {
            mLayoutInputAuthCode = ((ViewStub) getViewById(R.id.input_authcode_layout)).inflate();
            mAuthCodeEdit = (EditText) getViewById(mLayoutInputAuthCode, R.id.input_auth_code);
            mAuthCodeEdit.requestFocus();
            mRetryGetAuthCodeBtn = (Button) getViewById(mLayoutInputAuthCode, R.id.retry_get_authcode);
            // The retry button stays unclickable until the countdown in delayShowButton reaches
            // its last tick.
            mRetryGetAuthCodeBtn.setClickable(false);
            mRetryGetAuthCodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests a new text code for the same mNewPhoneNum; on success applyAuthCode
                    // shows this layout again, clears the field and restarts the countdown.
                    applyAuthCode("text");
                    mRetryGetAuthCodeBtn.setClickable(false);
                }
            });

            mVerifyAuthCodeBtn = (Button) getViewById(mLayoutInputAuthCode, R.id.verify_authcode);
            mVerifyAuthCodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAuthCode = mAuthCodeEdit.getText().toString();
                    // The code is checked locally for being non-empty and digits only before it is
                    // sent to the server with the new number.
                    if (TextUtils.isEmpty(mAuthCode)) {
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.GONE);
                        mWarningText.setVisibility(View.VISIBLE);
                        mWarningText.setText(getResources().getString(R.string.authcode_empty));
                    } else if (!TextUtils.isDigitsOnly(mAuthCode)) {
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.GONE);
                        mWarningText.setVisibility(View.VISIBLE);
                        mWarningText.setText(getResources().getString(R.string.invalid_authcode));
                    } else {
                        GzbIMClient.getInstance().contactModule().requestVerifyCodeByAuthKey(mNewPhoneNum,
                                mAuthCode, new IResult<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>, GzbErrorCode>() {
                                    @Override
                                    public void onSuccess(GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError> response) {
                                        MainThreadExecutor.newInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The catcher is stopped before the binding is
                                                // submitted so a later message cannot overwrite the
                                                // verified code.
                                                unRegisterSMSReceiver();
                                                reBindAuthPhone(mNewPhoneNum, mAuthCode);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(GzbErrorCode code) {
                                        StringBuilder errBuild = new StringBuilder();
                                        // Errors are mapped to messages only when the device is
                                        // online; offline, netWorkConnected shows its own warning
                                        // and dialog. ERROR_RESOURCE_NOT_EXISTS reads as an
                                        // invalid code, and every other error code reads as a
                                        // wrong code.
                                        if (netWorkConnected()) {
                                            switch (code) {
                                                case ERROR_RESOURCE_NOT_EXISTS:
                                                    errBuild.append(getResources().getString(R.string.invalid_authcode));
                                                    break;
                                                case ERROR_AUTH_FAIL:
                                                    errBuild.append(getResources().getString(R.string.authcode_error));
                                                    break;
                                                default:
                                                    errBuild.append(getResources().getString(R.string.authcode_error));
                                                    break;
                                            }
                                            MainThreadExecutor.newInstance().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    layout_tips.setVisibility(View.VISIBLE);
                                                    mTipsText.setVisibility(View.GONE);
                                                    mWarningText.setVisibility(View.VISIBLE);
                                                    mWarningText.setText(errBuild.toString());
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                }
            });
        } else {
            mLayoutInputAuthCode.setVisibility(View.VISIBLE);
            mAuthCodeEdit.setText("");
        }
    }

    // 延时显示再次获取验证码按钮
    private void delayShowButton() {
        if (null != timer) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        timer = new Timer();

        // Ticks every 1000 ms starting immediately, with i from 60. The ticks at 0 s through 58 s
        // show the remaining count (60 down to 2) before the resend text. The tick at 59 s, when i
        // is 1, restores the plain resend text, makes the button clickable and cancels the timer
        // from inside its own task.
        timer.schedule(new TimerTask() {
            int i = 60;

            @Override
            public void run() {
                if (i == 1) {
                    MainThreadExecutor.newInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            String resentText = getResources().getString(R.string.resent);
                            mRetryGetAuthCodeBtn.setText(resentText);
                            mRetryGetAuthCodeBtn.setClickable(true);
                        }
                    });
                    if (null != timer) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                } else {
                    MainThreadExecutor.newInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            String resentText = getResources().getString(R.string.resent);
                            // The count is formatted into the plan_time string and the resend text
                            // is appended after it.
                            mRetryGetAuthCodeBtn.setText(String.format(getResources().getString(R.string.plan_time), String.valueOf(i)) + resentText);
                        }
                    });
                }
                i = i - 1;
            }
        }, 0, 1000);
    }

    private void applyAuthCode(final String sendChannel) {
        // Asks the server to send a code to mNewPhoneNum, passing "bindMobile" and "byPhone"
        // unchanged together with the caller's channel. It is used both for the first request from
        // the phone step and for resends from the code step.
        GzbIMClient.getInstance().contactModule().requestAuthCodeByAuthKey(mNewPhoneNum, "bindMobile", "byPhone", sendChannel,
                new IResult<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>, GzbErrorCode>() {
                    @Override
                    public void onSuccess(GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError> response) {
                        MainThreadExecutor.newInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // On success the flow moves to step 4, and the code layout is
                                // built or shown again before its tip text is set.
                                mCurrentStep = STEP_INPUT_AUTHCODE;
                                mLayoutInputPhone.setVisibility(View.GONE);
                                buildInputAuthCodeView();
                                layout_tips.setVisibility(View.VISIBLE);
                                mWarningText.setVisibility(View.GONE);
                                mTipsText.setVisibility(View.VISIBLE);
                                // Only "text" and "voice" set a tip message; any other channel
                                // leaves the tip text unchanged.
                                if (sendChannel.equals("text")) {
                                    mTipsText.setText(String.format(getResources().getString(R.string.authcode_sent_to), mNewPhoneNum));
                                } else if (sendChannel.equals("voice")) {
                                    mTipsText.setText(getResources().getString(R.string.authcode_sent_by_voice));
                                }
                                // Restarts the countdown on every successful request, which
                                // disables resending until it finishes.
                                delayShowButton();
                            }
                        });
                    }

                    @Override
                    public void onError(GzbErrorCode code) {
                        Logger.e(TAG, "apply auth code failed, errorCode: " + code);
                        if (netWorkConnected()) {
                            int errStrId;
                            switch (code) {
                                // ERROR_POLICY_VIOLATION is reported as requesting too often;
                                // every other error code gets the generic failure message. Either
                                // way the phone step's next button becomes clickable again.
                                case ERROR_POLICY_VIOLATION:
                                    errStrId = R.string.authcode_too_often;
                                    break;
                                default:
                                    errStrId = R.string.get_authcode_failed;
                                    break;
                            }
                            final int finalErrStrId = errStrId;
                            MainThreadExecutor.newInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    mNextStepBtn.setClickable(true);
                                    layout_tips.setVisibility(View.VISIBLE);
                                    mTipsText.setVisibility(View.GONE);
                                    mWarningText.setVisibility(View.VISIBLE);
                                    mWarningText.setText(getResources().getString(finalErrStrId));
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Returns whether the device has a network connection. When it has none, it also posts a
     * warning and a dialog offering the Wi-Fi settings, so callers need no offline handling of
     * their own beyond restoring their controls.
     */
    private boolean netWorkConnected() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            MainThreadExecutor.newInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The callback can run after the activity has closed, so it returns early
                    // rather than touching views or showing a dialog on a destroyed activity.
                    if (ContextUtils.isActivityDestroyed(ReBindAuthPhoneActivity.this)) {
                        return;
                    }
                    layout_tips.setVisibility(View.VISIBLE);
                    mTipsText.setVisibility(View.GONE);
                    mWarningText.setVisibility(View.VISIBLE);
                    mWarningText.setText(getResources().getString(R.string.network_unavailable));
                    new MaterialDialog.Builder(ReBindAuthPhoneActivity.this).theme(Theme.LIGHT)
                            .title(getResources().getString(R.string.tip))
                            .content(getResources().getString(R.string.network_unavailable))
                            .positiveText(R.string.goto_setting)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                    startActivity(intent);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            return false;
        }
        return true;
    }

    private void registerSMSReceiver() {
        Logger.d(TAG, "to register SMSReceiver");
        // The null guard makes repeated calls do nothing while a catcher is active;
        // unRegisterSMSReceiver resets it to null so a later call would create a new one.
        if (null == smsVerifyCatcher) {
            smsVerifyCatcher = new SmsVerifyCatcher(this, new OnSmsCatchListener<String>() {
                @Override
                public void onSmsCatch(String message) {
                    Logger.d(TAG, "onSmsCatch");
                    // Utils.spliteNumberFromString pulls the number out of the message, which is
                    // placed in the code field with the cursor after its last character; the user
                    // still taps verify.
                    String authCode = Utils.spliteNumberFromString(message);
                    mAuthCodeEdit.setText(authCode);
                    mAuthCodeEdit.setSelection(authCode.length());
                }
            });
            smsVerifyCatcher.onStart();
        }
    }

    private void unRegisterSMSReceiver() {
        // An IllegalArgumentException from stopping the catcher is caught and only printed, so
        // teardown and the rebind step continue.
        try {
            if (null != smsVerifyCatcher) {
                smsVerifyCatcher.onStop();
                smsVerifyCatcher = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void reBindAuthPhone(final String newPhoneNum, String authCode) {
        // A modal progress dialog stays up while the binding request runs, and both callbacks
        // dismiss it if it is still showing.
        mProgressDialog = GzbDialogUtils.showProgressDialog(ReBindAuthPhoneActivity.this,
                getResources().getString(R.string.bind_mobile_num),
                getResources().getString(R.string.submitting));

        //prevent hardware back
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key keeps the dialog open, so the user cannot dismiss it
                // while the request is in progress.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        // Submits the verified code and the new number, with an empty string as the third
        // argument.
        GzbIMClient.getInstance().contactModule().bindAuthKey(authCode, newPhoneNum, "", new IResult<Void, GzbErrorCode>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // The caller receives RESULT_OK with the new number in the "content"
                        // extra; on error the activity stays open and only a toast is shown.
                        Intent intent = new Intent();
                        intent.putExtra("content", newPhoneNum);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(GzbErrorCode code) {
                        if (null != mProgressDialog && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        ToastUtils.showToast(ReBindAuthPhoneActivity.this, R.string.do_fail, Toast.LENGTH_LONG);
                    }
                });
    }

    /**
     * Only registers the SMS catcher; no runtime permission request is made here.
     */
    private void requestPermissions() {
        registerSMSReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 12 is handled here; all other codes are passed to the superclass.
        switch (requestCode) {
            case 12:
                List<String> permissionsGranted = new LinkedList<>();
                List<String> permissionsDenied = new LinkedList<>();
                // Sorts each permission by its grant result; results that are neither granted nor
                // denied fall into neither list.
                for (int i = 0, length = permissions.length; i < length; i++) {
                    if (PackageManager.PERMISSION_GRANTED == grantResults[i]) {
                        permissionsGranted.add(permissions[i]);
                    } else if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                        permissionsDenied.add(permissions[i]);
                    }
                }
                // The catcher is started only when nothing was denied, which also holds when the
                // permission array is empty.
                if (permissionsDenied.isEmpty()) {
                    smsVerifyCatcher.onStart();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
