/*
 * Last step of sign-up: it takes account, auth code, nickname, avatar path and sex from the
 * launching intent, lets the user enter a password, and registers the account through the contact
 * module. Local checks on length, equality with the account and spaces run before the request.
 * When a user id comes back, the login snapshot is saved, the login type is set to AUTO_LOGIN and
 * LoginConnectActivity is started with the new credentials. Each submit disables the button, and a
 * Timer turns it back on three seconds later on the main thread. The toolbar's cancel button and
 * the back key both open LoginInputActivity and finish.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.TextDrawable;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册时设置密码页面
 */
public class SetPasswordActivity extends BaseActivity {
    private final String TAG = SetPasswordActivity.class.getSimpleName();

    /**
     * The empty defaults are replaced in onCreate by getStringExtra, which returns null for a
     * missing extra, so these may be null later; mPassword is set on every submit click.
     */
    private String mAccount = "";
    private String mAuthCode = "";
    private String mNickName = "";
    private String mAvatarPath = "";
    private String mPassword = "";
    private String mSex = "";

    private EditText mPassWordEdit;

    private Button mRegisterBtn;

    /**
     * A new Timer is created on each submit; onDestroy cancels the one held here.
     */
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        // These keys must match the extras put by the screen that launches this one.
        mAccount = getIntent().getStringExtra("account");
        mAuthCode = getIntent().getStringExtra("auth_code");
        mNickName = getIntent().getStringExtra("user_name");
        mAvatarPath = getIntent().getStringExtra("avatar_path");
        mSex = getIntent().getStringExtra("sex");

        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mPassWordEdit = (EditText) getViewById(R.id.input_auth_code);
        mRegisterBtn = (Button) getViewById(R.id.submit_btn);
        //若密码为空，注册按钮enable为false
        mRegisterBtn.setEnabled(!TextUtils.isEmpty(mPassWordEdit.getText()));
    }

    @Override
    protected void initToolBar() {
        GzbToolBar mToolBar = (GzbToolBar) getViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);

        // The cancel button is drawn as a square text drawable holding the cancel string on the
        // theme color.
        int w = getResources().getDimensionPixelOffset(R.dimen.dim_18_dp);
        int width = DensityUtils.convertToPixels(this, w);
        Drawable drawable = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .width(width)
                .height(width)
                .fontSize(DensityUtils.convertToPixels(this, 16.0F))
                .endConfig()
                .buildRect(getResources().getString(R.string.cancel), GzbConfiguration.getThemeColor(SetPasswordActivity.this));
        mToolBar.setLeftImageResource(drawable);
        // Same outcome as the back key in onKeyDown: a fresh LoginInputActivity is started and
        // this screen finishes.
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetPasswordActivity.this, LoginInputActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void setListeners() {
        mPassWordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The watcher enables the button for any non-empty text, so typing during the
            // three-second wait after a submit turns it back on early.
            @Override
            public void afterTextChanged(Editable s) {
                //当密码为空时，注册按钮enable为false
                mRegisterBtn.setEnabled(!TextUtils.isEmpty(s));
            }
        });

        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order and stop at the first failure. Lengths 6 to 15 are accepted,
                // so "12345" (5 chars) gets the length toast, a password equal to the account gets
                // its own toast, and "abc 1234" (8 chars) passes the length check but fails on the
                // space.
                mPassword = mPassWordEdit.getText().toString();
                if (TextUtils.isEmpty(mPassword)) {
                    ToastUtils.showToast(SetPasswordActivity.this, R.string.password_not_empty, Toast.LENGTH_SHORT);
                    return;
                }
                if (mPassword.length() < 6 || mPassword.length() > 15) {
                    ToastUtils.showToast(SetPasswordActivity.this, R.string.new_password_lenth_limit, Toast.LENGTH_SHORT);
                    return;
                }
                if (mPassword.equals(mAccount)) {
                    ToastUtils.showToast(SetPasswordActivity.this, R.string.str_registkeyequelphone, Toast.LENGTH_SHORT);
                    return;
                }

                if (mPassword.contains(" ")) {
                    ToastUtils.showToast(SetPasswordActivity.this, R.string.str_registkeylimit, Toast.LENGTH_SHORT);
                    return;
                }

                // Sends account, auth code, nickname and password; avatar path and sex are not
                // part of this request and are only passed on to LoginConnectActivity afterwards.
                GzbIMClient.getInstance().contactModule().requestUserRegister(mAccount, mAuthCode, mNickName, mPassword,
                        new IResult<GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError>, GzbErrorCode>() {

                            @Override
                            public void onSuccess(GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError> userRegisterResultUserRegisterErrorJsonRpcResponse) {
                                // A null or empty user id counts as failure: only the failure
                                // toast is shown and the screen stays open.
                                final String userId = userRegisterResultUserRegisterErrorJsonRpcResponse.getResult().getUserId();
                                if (!TextUtils.isEmpty(userId)) {
                                    Logger.d(TAG, "return userId:" + userId);
                                    // The snapshot user name and password and the AUTO_LOGIN type
                                    // are stored before LoginConnectActivity starts, and the same
                                    // credentials also go in its extras with auto_login set to
                                    // false.
                                    SharePreHelper.saveXmppLoginSnapshotUserName(SetPasswordActivity.this, mAccount);
                                    SharePreHelper.saveXmppLoginSnapshotPasswd(SetPasswordActivity.this, mPassword);
                                    GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.AUTO_LOGIN);
                                    Intent intent = new Intent(SetPasswordActivity.this, LoginConnectActivity.class);
                                    intent.putExtra("auto_login", false);
                                    intent.putExtra("user_name", mAccount);
                                    intent.putExtra("password", mPassword);
                                    intent.putExtra("avatar_path", mAvatarPath);
                                    intent.putExtra("user_id", userId);
                                    intent.putExtra("sex", mSex);
                                    intent.putExtra("is_recomend", true);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Logger.e(TAG, "Request RPCUserRegisterRequesterListener success, but return value is not correct.");
                                    ToastUtils.showToast(SetPasswordActivity.this, R.string.str_registfailed, Toast.LENGTH_SHORT);
                                }
                            }

                            @Override
                            public void onError(final GzbErrorCode gzbErrorCode) {
                                // The toast is posted through MainThreadExecutor; an empty error
                                // description falls back to the generic registration-failed
                                // string.
                                MainThreadExecutor.newInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String errMsg = gzbErrorCode.getDescription();
                                        errMsg = TextUtils.isEmpty(errMsg) ? getResources().getString(R.string.str_registfailed) : errMsg;
                                        ToastUtils.showToastText(SetPasswordActivity.this, errMsg, Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        });

                // The keyboard is hidden as soon as the request is sent, without waiting for
                // either callback.
                KeyBoardUtils.hideKeyboard(SetPasswordActivity.this);

                //3秒后重新启用注册按钮
                mTimer = new Timer();
                // TimerTask runs on the Timer's own thread, so the enable call is posted to the
                // main thread, where views may be touched. It fires 3000 ms later whatever the
                // request's outcome.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MainThreadExecutor.newInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                mRegisterBtn.setEnabled(true);
                            }
                        });
                    }
                }, 3000);

                //立即禁用注册按钮，防止重复提交
                mRegisterBtn.setEnabled(false);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed (true) after opening LoginInputActivity, so the default back
        // handling does not also run; all other keys fall through to super.
        boolean bRet = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(this, LoginInputActivity.class);
                startActivity(intent);
                finish();
                bRet = true;
                break;
            default:
                bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending re-enable task from touching the button after the activity is
        // gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        MainThreadExecutor.newInstance().shutdownNow();
    }

    /**
     * Returns at once: false when there is no network, with the dialog shown later when the posted
     * runnable runs on the main thread, and true otherwise with no dialog. The positive button
     * opens the system Wi-Fi settings; the negative one only dismisses.
     */
    private boolean netWorkConnected() {
        if (! NetworkUtils.isNetworkConnected(this)) {
            MainThreadExecutor.newInstance().execute(new Runnable() {
                @Override
                public void run() {
                    new MaterialDialog.Builder(SetPasswordActivity.this)
                            .theme(Theme.LIGHT)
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
                            }).show();
                }
            });
            return false;
        }
        return true;
    }
}
