/*
 * Login screen where the user enters an account and password, pre-filled from saved snapshot
 * preferences, with the login button enabled only while both fields hold text. A valid click saves
 * the credentials and, if the network is up, hands them to LoginConnectActivity and finishes. On
 * creation it sets manual login mode, shows a message for any kick-out reason in the intent, and
 * fetches general configuration in the background. The shared flag mShowSecurityTips decides
 * whether a security toast appears shortly after the screen pauses. In-app navigation, the back
 * and home keys, and home or recent-apps broadcasts clear it, and onResume re-arms it.
 */
package com.renlelia.gzb.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.version.Version;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.upgrade.ForceUpdateDownloader;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.DialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

public class LoginInputActivity extends BaseActivity {

    private final String TAG = LoginInputActivity.class.getSimpleName();

    public static final int REQUEST_SERVER_CLIENT_BIND = 2;

    /**
     * Request code passed to startActivityForResult when a customized build opens
     * ServerSettingActivity.
     */
    private static final int REQUEST_SERVER_SETTING = 1;

    private TextView mCompanyNameText;
    private TextView mResetPasswdText;
    private EditText mPhoneEdit;
    private EditText mPasswdEdit;
    private Button mLoginBtn;
    private TextView mChangePlatFormText;
    private TextView mChangeCorpCodeText;
    private GzbToolBar mToolbar;
    private TextView mPhoneSettingText; //手机设置

    /**
     * Account the phone field is compared against: reloaded from the saved snapshot by initViews
     * and refreshView, and overwritten with the trimmed input on login or reset-password clicks.
     * The phone watcher restores the saved password only while the field text equals this value.
     */
    private String mAccount = "";
    /**
     * Read untrimmed from the password field on a login click and passed on to
     * LoginConnectActivity.
     */
    private String mPassWord = "";

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregisterReceiver throws for a receiver that is not registered.
     */
    InnerReceiver innerReceiver = new InnerReceiver();

    /**
     * True means the next pause shows the security toast. Every path that leaves the screen on
     * purpose sets it false first, and onResume and the delayed check set it back to true.
     */
    private boolean mShowSecurityTips = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_login);
        // Set before views and config are touched, so the login module is already in manual mode
        // for anything this screen starts.
        GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
        initViews();
        initToolBar();
        setListeners();
        getGeneralConfig();
        // Present only when the screen was opened after a session ended; on a normal launch it is
        // null and no message is shown.
        GzbErrorCode errorCode = (GzbErrorCode) getIntent().getSerializableExtra("kick_out_reason");
        if (errorCode != null) {
            // Any EnumConstantNotPresentException raised while building the message is printed and
            // swallowed, so the screen still opens.
            try {
                showKickOutDialogs(errorCode);
            } catch (EnumConstantNotPresentException e) {
                e.printStackTrace();
            }
        }

        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the home key or the recent-apps list is
        // used; InnerReceiver reads its reason to suppress the toast in those cases.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(innerReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The check is delayed so that a home or recent-apps broadcast arriving just after onPause
        // can still clear the flag before it is read.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mShowSecurityTips) {
                    ToastUtils.showToast(LoginInputActivity.this, R.string.security_tips, Toast.LENGTH_SHORT);
                }

                // Re-armed after every check, so a suppression covers a single pause only.
                mShowSecurityTips = true;
            }
        }, 200);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first; refreshView reloads it before setting the field text, so the phone
        // watcher compares against the fresh value.
        mAccount = "";
        refreshView();
        // Re-armed here because a navigation that cleared the flag has now returned to this
        // screen.
        mShowSecurityTips = true;
    }

    @Override
    protected void initViews() {
        // After a logout, the stored login password is cleared before any field is pre-filled.
        if (SharePreHelper.getLogoutFlagFromPreference(this)) {
            SharePreHelper.clearXmppLoginPasswd(this);
        }

        mCompanyNameText = (TextView) getViewById(R.id.company_name);
        mCompanyNameText.setText(SharePreHelper.getCompanyNameFromPreference(getApplicationContext()));

        mResetPasswdText = (TextView) getViewById(R.id.reset_password_text);
        mChangePlatFormText = (TextView) getViewById(R.id.tv_change_platform);
        mPhoneEdit = (EditText) getViewById(R.id.input_phone_num);
        mPasswdEdit = (EditText) getViewById(R.id.input_password);
        mLoginBtn = (Button) getViewById(R.id.btn_login);
        mChangeCorpCodeText = (TextView) getViewById(R.id.change_corp_code_text);

        // Shown by default when the key is absent; INVISIBLE rather than GONE keeps the layout
        // space.
        if (SharePreHelper.getGeneralConfig(this, "client.retrieve.pwd.enabled", true)) {
            mResetPasswdText.setVisibility(View.VISIBLE);
        } else {
            mResetPasswdText.setVisibility(View.INVISIBLE);
        }

        mChangePlatFormText.setVisibility(View.GONE);

        // Three branding modes: standard builds show the company name and a change-identify-code
        // link; customized server builds hide the name and relabel the link as server settings;
        // other customized builds remove the link.
        if (!getResources().getBoolean(R.bool.config_customized)) {
            mCompanyNameText.setVisibility(View.VISIBLE);
            mChangeCorpCodeText.setText(R.string.change_identify_code);
        } else if (getResources().getBoolean(R.bool.config_server)) {
            mCompanyNameText.setVisibility(View.INVISIBLE);
            mChangeCorpCodeText.setText(R.string.server_setting_login);
        } else {
            mCompanyNameText.setVisibility(View.INVISIBLE);
            mChangeCorpCodeText.setVisibility(View.GONE);
        }

        mPhoneSettingText = (TextView) getViewById(R.id.tv_phone_setting);
        mPhoneSettingText.setVisibility(View.GONE);

        mPhoneEdit.setHint(R.string.account);

        // Pre-fills only when a snapshot account exists and the last login was not SSO; the cursor
        // is then moved to the end of the account.
        mAccount = SharePreHelper.getXmppLoginSnapshotUserName(this);
        if (!TextUtils.isEmpty(mAccount) && !SharePreHelper.isSSOLogin(this)) {
            mPhoneEdit.setText(mAccount);
            mPhoneEdit.setSelection(mPhoneEdit.getText().length());
            mPasswdEdit.setText(SharePreHelper.getXmppLoginSnapshotPasswd(this));
        }

        // Initial button state; after this the two text watchers keep it in sync.
        mLoginBtn.setEnabled(!TextUtils.isEmpty(mPhoneEdit.getText()) && !TextUtils.isEmpty(mPasswdEdit.getText()));
    }

    @Override
    protected void initToolBar() {
        mToolbar = (GzbToolBar) getViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setRightText(R.string.register);
        mToolbar.setRightTextSize(getResources().getDimension(R.dimen.dim_16_sp));

        mToolbar.getRightLayout().setMinimumWidth(getResources().getDimensionPixelOffset(R.dimen.dim_72_dp));
        // The register entry stays hidden unless the server config enables it; refreshView applies
        // this again on each resume.
        if (SharePreHelper.getGeneralConfig(this, "user.register.enabled", false)) {
            mToolbar.setRightLayoutVisibility(View.VISIBLE);
        } else {
            mToolbar.setRightLayoutVisibility(View.GONE);
        }

        mToolbar.setLeftLayoutVisibility(View.GONE);
        mToolbar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration replaces this screen, and finish keeps back from returning to it.
                Intent intent = new Intent(LoginInputActivity.this, InputPhoneActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void setListeners() {
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: the saved account is "alice". Typing "alic" clears the password; typing
                // "alice" again restores the saved password. With no saved account, every edit
                // clears the password.
                if (!TextUtils.isEmpty(mAccount) && s.toString().equals(mAccount)) {
                    mPasswdEdit.setText(SharePreHelper.getXmppLoginSnapshotPasswd(LoginInputActivity.this));
                } else {
                    mPasswdEdit.setText("");
                }

                // Checked again here because the password field was just rewritten above.
                mLoginBtn.setEnabled(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(mPasswdEdit.getText()));
            }
        });

        mPasswdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same check as the phone watcher, so emptying either field disables login.
                mLoginBtn.setEnabled(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(mPhoneEdit.getText()));
            }
        });

        mChangeCorpCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before leaving, so the pause this navigation causes shows no toast.
                mShowSecurityTips = false;
                // Customized builds open server settings for a result; standard builds open the
                // corp-code screen.
                if (getResources().getBoolean(R.bool.config_customized)) {
                    Logger.w(TAG, "[Login Process] go to " + ServerSettingActivity.class.getSimpleName());
                    Intent intent = new Intent(LoginInputActivity.this, ServerSettingActivity.class);
                    startActivityForResult(intent, REQUEST_SERVER_SETTING);
                } else {
                    Logger.w(TAG, "[Login Process] go to " + "ChangeCorpCodeActivity" + ChangeCorpCodeActivity.class.getSimpleName());
                    Intent intent = new Intent(LoginInputActivity.this, ChangeCorpCodeActivity.class);
                    startActivity(intent);
                }
            }
        });

        mResetPasswdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.w(TAG, "[Login Process] go to " + "Password" + " AppWebViewActivity");
                // The flag is cleared and the web view opened only when the server supplies a
                // reset URL; otherwise the click does nothing.
                String retrievePasdUrl = SharePreHelper.getGeneralConfig(LoginInputActivity.this, "client.resetPwd.url");
                if (!TextUtils.isEmpty(retrievePasdUrl)) {
                    mShowSecurityTips = false;
                    mAccount = mPhoneEdit.getText().toString().trim();
                    // The _account_ placeholder takes the trimmed account. Example:
                    // "reset?acct=_account_" with the field holding " alice " becomes
                    // "reset?acct=alice".
                    retrievePasdUrl = retrievePasdUrl.replace("_account_", TextUtils.isEmpty(mAccount) ? "" : mAccount);
                    Bundle data = new Bundle();
                    data.putString("web_url", retrievePasdUrl);
                    data.putBoolean("with_share", false);
                    Intent intent = IntentUtils.openWebView(LoginInputActivity.this, AppWebViewActivity.class, data);
                    startActivity(intent);
                }
            }
        });

        mPhoneSettingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening system settings also leaves the screen on purpose, so the toast is
                // suppressed.
                mShowSecurityTips = false;
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed but the password is not, so leading or trailing spaces
                // stay part of the password.
                mAccount = mPhoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(mAccount)) {
                    ToastUtils.showToast(LoginInputActivity.this, R.string.input_account_empty, Toast.LENGTH_SHORT);
                    return;
                }

                mPassWord = mPasswdEdit.getText().toString();
                if (TextUtils.isEmpty(mPassWord)) {
                    String msg = getResources().getString(R.string.password) + getResources().getString(R.string.cannot_be_empty);
                    ToastUtils.showToastText(LoginInputActivity.this, msg, Toast.LENGTH_SHORT);
                    return;
                }

                KeyBoardUtils.hideKeyboard(LoginInputActivity.this);
                // Saved before the network check, so the entered credentials are pre-filled on the
                // next resume even when login cannot start now. Clearing the SSO flag is what lets
                // refreshView pre-fill them.
                SharePreHelper.saveXmppLoginSnapshotUserName(LoginInputActivity.this, mAccount);
                SharePreHelper.saveXmppLoginSnapshotPasswd(LoginInputActivity.this, mPassWord);
                SharePreHelper.saveSSOLoginFlagToPreference(LoginInputActivity.this, false);

                if (NetworkUtils.isNetworkConnected(LoginInputActivity.this)) {
                    Logger.w(TAG, "[Login Process] go to " + "LoginConnectActivity");
                    gotoLoginConnectActivity();
                } else {
                    Logger.e(TAG, "[Login Process] Network is not Connected");
                    ToastUtils.showToastText(LoginInputActivity.this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT);
                }
            }
        });

        mChangePlatFormText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Identify code "GZB" opens the corp-code screen; any other code asks the login
                // module to resolve the login address for "GZB".
                String corpCode = SharePreHelper.getIdentifyCodeFromPreference(LoginInputActivity.this);
                Logger.w(TAG, "[Login Process] go to Corp Code " + corpCode);
                if (corpCode.equals("GZB")) {
                    mShowSecurityTips = false;
                    Logger.w(TAG, "[Login Process] go to " + "ChangeCorpCodeActivity");
                    Intent intent = new Intent(LoginInputActivity.this, ChangeCorpCodeActivity.class);
                    startActivity(intent);
                } else {
                    Logger.w(TAG, "[Login Process] getLoginAddressByCorpCode");
                    GzbIMClient.getInstance().loginModule().getLoginAddressByCorpCode(
                            "corp-directory.example",
                            10086, "GZB",
                            new IResult<String, GzbErrorCode>() {
                                @Override
                                public void onSuccess(String corpCode) {
                                    // Success and error both just refresh the view, posted back to
                                    // the main thread through runOnWeakMainThread.
                                    runOnWeakMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshView();
                                        }
                                    });
                                }

                                @Override
                                public void onError(GzbErrorCode errorCode) {
                                    runOnWeakMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshView();
                                        }
                                    });
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Re-reads all preference-driven state into the views on each resume: both fields, the company
     * name, config-gated links, theme colour and branding mode.
     */
    private void refreshView() {
        // Assigned before the setText below, because setText fires the phone watcher, which
        // compares against mAccount and restores the saved password; the password is then set
        // again just below.
        mAccount = SharePreHelper.getXmppLoginSnapshotUserName(this);
        if (!TextUtils.isEmpty(mAccount) && !SharePreHelper.isSSOLogin(this)) {
            mPhoneEdit.setText(mAccount);
            mPhoneEdit.setSelection(mPhoneEdit.getText().length());
            mPasswdEdit.setText(SharePreHelper.getXmppLoginSnapshotPasswd(this));
        } else {
            // Clearing the phone field also makes its watcher clear the password; the explicit
            // clear keeps both empty either way.
            mPhoneEdit.setText("");
            mPasswdEdit.setText("");
        }
        mCompanyNameText.setText(SharePreHelper.getCompanyNameFromPreference(getApplicationContext()));
        if (SharePreHelper.getGeneralConfig(this, "client.retrieve.pwd.enabled", true)) {
            mResetPasswdText.setVisibility(View.VISIBLE);
        } else {
            mResetPasswdText.setVisibility(View.INVISIBLE);
        }
        if (SharePreHelper.getGeneralConfig(this, "user.register.enabled", false)) {
            mToolbar.setRightLayoutVisibility(View.VISIBLE);
        } else {
            mToolbar.setRightLayoutVisibility(View.GONE);
        }
        // The theme colour is applied only here, so the toolbar and status bar pick it up on each
        // resume.
        int themeColor = GzbConfiguration.getThemeColor(this);
        mToolbar.setBackgroundColor(themeColor);
        setStatusBarColor(themeColor);
        if (!getResources().getBoolean(R.bool.config_customized)) {
            mCompanyNameText.setVisibility(View.VISIBLE);
            mChangeCorpCodeText.setText(R.string.change_identify_code);
        } else if (getResources().getBoolean(R.bool.config_server)) {
            mCompanyNameText.setVisibility(View.INVISIBLE);
            mChangeCorpCodeText.setText(R.string.server_setting_login);
        } else {
            mCompanyNameText.setVisibility(View.INVISIBLE);
            mChangeCorpCodeText.setVisibility(View.GONE);
        }
        mPhoneEdit.setHint(R.string.account);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are dropped before any request code is examined.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(innerReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key, so no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        // Back and home leave the screen on purpose, so the pause that follows shows no toast.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            mShowSecurityTips = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears mShowSecurityTips when the system reports the home key or the recent-apps list as the
     * reason for closing system dialogs.
     */
    class InnerReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Other reasons, and broadcasts with no reason extra, leave the flag unchanged.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        mShowSecurityTips = false;
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        mShowSecurityTips = false;
                    }
                }
            }
        }
    }

    /**
     * Turns the kick-out reason into a toast or dialog. Most cases prefer the server-supplied
     * description and fall back to a local string when it is empty; for example,
     * ERROR_ACCOUNT_REMOVED with an empty description shows acc_deleted_tip.
     */
    private void showKickOutDialogs(GzbErrorCode errorCode) {
        switch (errorCode) {
            case ERROR_IS_FORCE_PWD_CHANGE:
                ToastUtils.showToastText(this, errorCode.getDescription(), Toast.LENGTH_SHORT);
                break;
            case ERROR_ACCOUNT_CONFLICT:
                String conflict = getResources().getString(R.string.login_conflict);
                String loginConflict = TextUtils.isEmpty(errorCode.getDescription()) ? getResources().getString(R.string.login_conflict_tip) : errorCode.getDescription();
                ToastUtils.showToastText(this, loginConflict, Toast.LENGTH_SHORT);
                break;
            case ERROR_ACCOUNT_REMOVED:
            case ERROR_RESOURCE_NOT_EXISTS:
                String acc_deleted_tip = TextUtils.isEmpty(errorCode.getDescription()) ? getResources().getString(R.string.acc_deleted_tip) : errorCode.getDescription();
                ToastUtils.showToastText(this, acc_deleted_tip, Toast.LENGTH_SHORT);
                break;
            case ERROR_ACCOUNT_LIMITED:
            case ERROR_COMPANY_REMOVED:
            case ERROR_COMPANY_LIMITED:
            case ERROR_RESOURCE_LIMITED:
            case ERROR_LICENSE_DISABLED:
                String tip = getResources().getString(R.string.tip);
                String acc_source_limited_tip = TextUtils.isEmpty(errorCode.getDescription()) ? getResources().getString(R.string.acc_source_limited) : errorCode.getDescription();
                ToastUtils.showToastText(this, acc_source_limited_tip, Toast.LENGTH_SHORT);
                break;
            case ERROR_ACCOUNT_PASSWORD_INCORRECT:
                ToastUtils.showToastText(this, getResources().getString(R.string.account_password_incorrect), Toast.LENGTH_SHORT);
                break;

            case ERROR_GENERAL_ERROR:
                ToastUtils.showToastText(this, getString(R.string.connect_fail), Toast.LENGTH_SHORT);
                break;
            case ERROR_NOT_AUTHORIZED:
                String not_authorized = getResources().getString(R.string.tip);
                String not_authorized_desc = TextUtils.isEmpty(errorCode.getDescription()) ? getResources().getString(R.string.password_modified_in_other_place) : errorCode.getDescription();
                ToastUtils.showToastText(this, not_authorized_desc, Toast.LENGTH_SHORT);
                break;
            // A version update shows a dialog instead of a toast, using the version currently held
            // by the version module.
            case ERROR_VERSION_UPDATE:
                final Version version = GzbIMClient.getInstance().versionModule().getVersion();
                DialogUtils.showHasNewVerAlert(this, version, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Accepting starts the forced-update download from that version's URL.
                        ForceUpdateDownloader updateDownloader = new ForceUpdateDownloader(LoginInputActivity.this, version.getDownloadUrl(), version.getVersionStr());
                        updateDownloader.startDownload();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining records this version string in preferences as delayed.
                        SharePreHelper.setDelayedVersion(LoginInputActivity.this, version.getVersionStr());
                    }
                });
                break;
            case ERROR_LOGIN_FAIL_CLIENT_KEY_INVALID:
                ToastUtils.showToastText(this, getString(R.string.data_broken), Toast.LENGTH_SHORT);
                break;
            case ERROR_TOKEN_INVALID:
                ToastUtils.showToastText(this, getString(R.string.token_invalid), Toast.LENGTH_SHORT);
                break;
            default:
                // Unlisted codes show their own description, or connect_fail when it is empty.
                String connectFailMsg = TextUtils.isEmpty(errorCode.getDescription()) ? getString(R.string.connect_fail) : errorCode.getDescription();
                ToastUtils.showToastText(this, connectFailMsg, Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * Clears the flag so this hand-off shows no toast, passes the credentials with auto_login set
     * to false, and finishes so back cannot return to the form.
     */
    private void gotoLoginConnectActivity() {
        mShowSecurityTips = false;
        Intent intent = new Intent(this, LoginConnectActivity.class);
        intent.putExtra("auto_login", false);
        intent.putExtra("user_name", mAccount);
        intent.putExtra("password", mPassWord);

        startActivity(intent);
        finish();
    }

    private void getGeneralConfig() {
        // Runs through ExecutorHelper rather than on the main thread, because the reachability
        // probe below waits on the network.
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                String ip = SharePreHelper.getHttpsOuterIp(LoginInputActivity.this);
                int port = SharePreHelper.getHttpsOutPort(LoginInputActivity.this);
                String innerIp = SharePreHelper.getHttpsInnerIp(LoginInputActivity.this);
                int innerPort = SharePreHelper.getHttpsInnerPort(LoginInputActivity.this);
                // fall back to the inner address when the outer one is unreachable
                boolean reachable = NetworkUtils.isHostReachable(ip, port, 2000, 1);
                ip = reachable ? ip : innerIp;
                port = reachable ? port : innerPort;
                // Sends the locally stored config version; the null callback means the reply is
                // not handled by this screen.
                String version = SharePreHelper.getGeneralConfig(LoginInputActivity.this, "general.config.version");
                GzbIMClient.getInstance().loginModule().getGeneralConfig(ip, port, version, null);
            }
        });
    }
}
