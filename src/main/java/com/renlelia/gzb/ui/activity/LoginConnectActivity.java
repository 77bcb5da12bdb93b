/*
 * Runs one login attempt behind a full-screen progress dialog and sends the user on to the next
 * screen according to the outcome. onCreate copies credentials and flags from the launching intent
 * into fields, then initViews builds the dialog and calls doLogin, which picks a login route on
 * the client's login module. The routes shown in doLogin, doRealLogin and onActivityResult report
 * to the shared iLoginResult callback. On success, loginSuccess pushes optional avatar and gender
 * updates, asks for the VoIP config and opens the main, recommend-friend or password-reset screen.
 * On error, the callback may start client binding (finished in onActivityResult), offer an
 * optional upgrade, or go back to the login input screen after a short timer.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.version.Version;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.upgrade.UpgradeDownloadTask;
import com.renlelia.gzb.upgrade.UpgradeProgressHandler;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.StartImgConfig;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.service.AppMonitorService;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.DialogUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * 点击登录按钮之后正式进入登陆连接过程 <br/>
 * 处理被踢下线、版本升级、绑定客户端等异常情况
 *
 */
public class LoginConnectActivity extends BaseActivity {
    /**
     * Request code that gotoBindClient passes to startActivityForResult; onActivityResult matches
     * it before saving the bind id and retrying the login.
     */
    public static final int REQUEST_SERVER_CLIENT_BIND = 2;

    /**
     * Log tag used for every Logger call in this class.
     */
    private static final String TAG = "LoginConnectActivity";

    /**
     * user_name
     */
    private String mLoginAccount;

    /**
     * password
     */
    private String mLoginPassWord;

    /**
     * Whether auto login or not .
     */
    private boolean mAutoLogin;

    /**
     * Timer for returning to the login input screen after a failed login.
     */
    private Timer mTimer;

    /**
     * new version update dialog.
     */
    private Dialog mVersionUpdateDialog;

    /**
     * login loading dialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Added to GzbIMClient in onCreate and removed in onDestroy. Of its callbacks, only
     * connectionClosed and connectionClosedOnError have a body, and only the error case acts on
     * the connection.
     */
    private GzbConnection.IConnChangeCallback mConnChangeCallback = new GzbConnection.IConnChangeCallback() {

        @Override
        public void onConnected() {

        }

        @Override
        public void onAuthenticated() {
        }

        @Override
        public void finishReconnection() {
        }

        @Override
        public void connectionClosed() {
            Logger.e(TAG, "connectionClosed");
        }

        @Override
        public void connectionClosedOnError(final GzbErrorCode errorCode) {
            // The UI work goes through runOnWeakMainThread. The boolean from logoutOnKickOut is
            // ignored here, so an error outside its list leaves this screen as it is.
            runOnWeakMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.e(TAG, "connectionClosedOnError error " + errorCode);

                    logoutOnKickOut(LoginConnectActivity.this, errorCode);
                }
            });
        }
    };

    /**
     * Logs out and opens the login screen with the reason when the server ended the session for a
     * reason that forces a logout (the login screen and the main screen both use it); false when
     * the reason is none of those, and the session may be reconnected.
     */
    static boolean logoutOnKickOut(Activity activity, GzbErrorCode errorCode) {
        // Only these server-side reasons force a logout; any other connection error is
        // left to the caller.
        switch (errorCode) {
            case ERROR_ACCOUNT_CONFLICT:
            case ERROR_NOT_AUTHORIZED:
            case ERROR_ACCOUNT_REMOVED:
            case ERROR_ACCOUNT_LIMITED:
            case ERROR_COMPANY_REMOVED:
            case ERROR_COMPANY_LIMITED:
            case ERROR_RESOURCE_LIMITED:
            case ERROR_LICENSE_DISABLED:
            case ERROR_CLIENT_VERSION_LIMITED:
            case ERROR_SERVER_UPGRADING:
            case ERROR_WEAK_PASSWORD:
                // The logout action is sent to AppMonitorService before the login screen opens.
                // For example, ERROR_ACCOUNT_CONFLICT starts the service, opens LoginInputActivity
                // with the code as the "kick_out_reason" extra, finishes the given activity and
                // returns true.
                Intent intent = new Intent(activity, AppMonitorService.class);
                intent.setAction("app.logout.action");
                activity.startService(intent);

                Intent loginActivityIntent = new Intent(activity, LoginInputActivity.class);
                loginActivityIntent.putExtra("kick_out_reason", errorCode);
                activity.startActivity(loginActivityIntent);
                activity.finish();
                return true;
        }
        // Any code not listed above falls through with nothing started and the activity left
        // running.
        return false;
    }

    //login result callback..
    private IResult<String, GzbErrorCode> iLoginResult = new IResult<String, GzbErrorCode>() {

        // Success does no work of its own beyond logging; the follow-up steps and the choice of
        // next screen are all in loginSuccess.
        @Override
        public void onSuccess(String jid) {
            Logger.w(TAG, "[Login Process] GzbIMClient.login, onSuccess");
            // Login success process

            Logger.w(TAG, "[Login Process] getVoIPServerCfg");
            loginSuccess();
        }

        @Override
        public void onError(final GzbErrorCode errorCode) {
            //客户端绑定
            if (errorCode == GzbErrorCode.ERROR_CLIENT_BIND) {
                // The user id carried by the error code is kept for later. gotoBindClient sends it
                // to the web screen as "client_bind", and onActivityResult saves it as the bind id
                // if the bind screen returns no data.
                bindUserId = errorCode.getUserId();
                gotoBindClient();
            }

            //选择性升级,提示升级，但不强制升级
            else if (errorCode == GzbErrorCode.ERROR_VERSION_UPDATE) {
                Logger.w(TAG, "[Login Process] need to update version");
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The version offered in the dialog comes from the version module at the
                        // moment the dialog is built, and both buttons use that same object.
                        final Version version = GzbIMClient.getInstance().versionModule().getVersion();
                        mVersionUpdateDialog = DialogUtils.showHasNewVerAlert(LoginConnectActivity.this, version,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Accepting starts the upgrade download and also continues
                                        // the login through doRealLogin, so the download and the
                                        // login run at the same time.
                                        final UpgradeDownloadTask upgradeTask = new UpgradeDownloadTask(
                                                LoginConnectActivity.this, new UpgradeProgressHandler(LoginConnectActivity
                                                .this),
                                                version.getDownloadUrl(), version.getVersionStr());
                                        upgradeTask.execute(null, null, null);
                                        doRealLogin();
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //first write delayed version to preference .
                                        Logger.w(TAG, "[Login Process] version not force");
                                        // Declining saves the offered version string as the
                                        // delayed version in preferences, then continues the login
                                        // the same way as accepting.
                                        mVersionUpdateDialog.dismiss();
                                        SharePreHelper.setDelayedVersion(LoginConnectActivity.this, version.getVersionStr());
                                        Logger.e(TAG, "[Login Process] doRealLogin");
                                        doRealLogin();
                                    }
                                });
                    }
                });
            }
            //登陆信息错误，重新登录
            else {
                Logger.e(TAG, "[Login Process]  go to LoginInputActivity, errorCode: " + errorCode);
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A wrong password raises the stored failure count for this user name. If
                        // auto-reset is enabled (default true) and the new count reaches the
                        // maximum (default 5), the reset page opens instead. For example, a stored
                        // count of 4 is saved as 5, and 5 >= 5 opens the page.
                        if (errorCode == GzbErrorCode.ERROR_ACCOUNT_PASSWORD_INCORRECT) {
                            ToastUtils.showToast(LoginConnectActivity.this, R.string.account_password_incorrect,
                                    Toast.LENGTH_SHORT);
                            // Without an account from the intent, as in auto login, the snapshot
                            // user name is used. This keeps the count keyed to the same name that
                            // loginSuccess resets.
                            String userName = mLoginAccount;
                            if (TextUtils.isEmpty(userName)) {
                                userName = SharePreHelper.getXmppLoginSnapshotUserName(LoginConnectActivity.this);
                            }
                            int loginFailTimes = SharePreHelper.getLoginFailTimes(LoginConnectActivity.this, userName);
                            SharePreHelper.saveLoginFailTimes(LoginConnectActivity.this, (loginFailTimes + 1), userName);

                            boolean autoResetPwd = SharePreHelper.getGeneralConfig(LoginConnectActivity.this,
                                    "client.login.auto2ResetPwd.enabled", true);

                            int maxFailCount = SharePreHelper.getGeneralConfig(LoginConnectActivity.this, "client.login.auto2ResetPwd.maxCount", 5);

                            if (autoResetPwd && (loginFailTimes + 1) >= maxFailCount) {

                                String url = SharePreHelper.getGeneralConfig(LoginConnectActivity.this,
                                        "client.resetPwd.url");
                                // The "_account_" placeholder in the configured reset URL becomes
                                // the user name, or an empty string when there is none.
                                url = url.replace("_account_", TextUtils.isEmpty(userName) ? "" : userName);

                                Bundle bundle = new Bundle();
                                bundle.putString("web_url", url);
                                bundle.putBoolean("with_share", false);
                                bundle.putBoolean("is_forgot_password", true);
                                startActivity(IntentUtils.openWebView(LoginConnectActivity.this, AppWebViewActivity.class,
                                        bundle));
                                LoginConnectActivity.this.finish();
                                // Returning here skips the failure message and the timer, because
                                // the reset page has replaced this screen.
                                return;
                            }
                        } else if (errorCode == GzbErrorCode.ERROR_RESOURCE_NOT_EXISTS) {
                            // An unknown account only adds a toast and then takes the same failure
                            // path as every other error.
                            ToastUtils.showToast(LoginConnectActivity.this, R.string.account_not_exists, Toast
                                    .LENGTH_SHORT);
                        }
                        ((TextView) mProgressDialog.findViewById(R.id.message)).setText(getResources().getString(R
                                .string.login_fail));
                        // After 100 ms, a timer thread opens LoginInputActivity with the error
                        // code as "kick_out_reason" and finishes this screen. onDestroy cancels a
                        // pending timer.
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LoginConnectActivity.this, LoginInputActivity.class);
                                intent.putExtra("kick_out_reason", errorCode);
                                startActivity(intent);
                                LoginConnectActivity.this.finish();
                            }
                        }, 100);
                    }
                });
            }
            // Cleared after each error branch, including the bind and upgrade branches, whose own
            // work goes on asynchronously.
            mAutoLogin = false;
        }
    };
    /**
     * Filled only from an ERROR_CLIENT_BIND error in iLoginResult.onError.
     */
    private String bindUserId;
    /**
     * Image path from the "avatar_path" extra; a non-empty value makes loginSuccess upload it for
     * mUserId.
     */
    private String mAvatarPath;
    /**
     * From the "user_id" extra; it is used for the avatar upload and, for recommended-friend
     * logins, passed to setNewRegisteredUser.
     */
    private String mUserId;
    /**
     * From the "sex" extra: "1" and "2" are sent as they are, and any other non-empty value is
     * sent as gender "0".
     */
    private String mSex;
    /**
     * From the "is_recomend" extra. When the "friend" personal item is visible, it routes a
     * successful login to RecommendFriendActivity instead of MainActivity.
     */
    private boolean isRecommFriend;

    /**
     * Login success: update profile data, then get the VoIP server config and enter the main screen.
     */
    private void loginSuccess() {
        if (mAutoLogin && !TextUtils.isEmpty(mLoginAccount) && !TextUtils.isEmpty(mLoginPassWord)) {

        }
        // Without permission to read contacts, local contacts and the stored system contact
        // version are cleared on each login.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager
                .PERMISSION_GRANTED) {

            // 如果进入应用还没有获得用户授权读取联系人则clear掉local_contact表
            GzbIMClient.getInstance().localContactModule().cleanAllLocalContact();
            // 并且清掉sys_contact_version 的preference
            UserPreHelper.clearSysContactVersion(this);

            new GzbConfiguration.Builder(this).setIsAllowedSyncLocalContacts(false);
        }
        // Crash reports are tagged with the user id stored in preferences, read after login
        // succeeded.
        CrashReport.setUserId(UserPreHelper.getXmppUserIdFromPreference(this));
        // 判断是否是从callEvent推送后登录进去的，是就直接跳进入主界面
        if (GzbIMClient.getInstance().loginModule().getGzbLoginType() == GzbLoginType.CALL_EVENT) {
            // A call-event login skips the avatar, gender and VoIP config steps and goes straight
            // to MainActivity. The incoming data URI and the share bundle are passed on.
            Logger.i(TAG, "[Login Process] from callEvent");
            runOnWeakMainThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) mProgressDialog.findViewById(R.id.message)).setText(getResources().getString(R
                            .string.login_success));
                    Logger.i(TAG, "[Login Process]  login success And goto MainActivity.");
                    //Login Success to mainActivity
                    Intent intent = new Intent(LoginConnectActivity.this, MainActivity.class);
                    intent.setData(getIntent().getData());
                    intent.putExtra("gzb.intent.extra.SHARE_MSG_BUNDLE", getIntent().getBundleExtra
                            ("gzb.intent.extra.SHARE_MSG_BUNDLE"));
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            // 更新头像
            if (!TextUtils.isEmpty(mAvatarPath)) {
                // The upload runs on its own callback and does not hold up navigation; only
                // success is logged.
                Logger.d(TAG, "need to upLoadAvatar, mUserId: " + mUserId + ", mAvatarPath: " + mAvatarPath);

                GzbIMClient.getInstance().contactModule().upLoadAvatar(mUserId, mAvatarPath, new IResult<String,
                        GzbErrorCode>() {

                    @Override
                    public void onSuccess(String result) {
                        Logger.d(TAG, "upLoadAvatar onSuccess: " + result);
                    }

                    @Override
                    public void onError(GzbErrorCode errorCode) {
                    }
                });
            }
            //更新性别
            if (!TextUtils.isEmpty(mSex)) {
                List<VcardItem> vcardItems = new ArrayList<>();
                // A value of "2" is sent as gender "2" and "1" as "1"; anything else, such as
                // "male", is sent as "0".
                if (mSex.equals("2")) {
                    vcardItems.add(new VcardItem("", "gender", "2"));
                } else if (mSex.equals("1")) {
                    vcardItems.add(new VcardItem("", "gender", "1"));
                } else {
                    vcardItems.add(new VcardItem("", "gender", "0"));
                }
                // A null callback means no result is awaited for the vcard update.
                GzbIMClient.getInstance().contactModule().updateVcard(vcardItems, null);
            }
            // Both outcomes of the VoIP config request go on to the next screen. Only the success
            // path shows the success text, resets the failure count and checks for a forced
            // password change.
            GzbIMClient.getInstance().confModule().getVoIPServerCfg(new IResult<String, GzbErrorCode>() {

                //Login successful
                @Override
                public void onSuccess(String path) {
                    Logger.w(TAG, "[Login Process] getVoIPServerCfg success and go to MainActivity");
                    runOnWeakMainThread(new Runnable() {

                        @Override
                        public void run() {
                            ((TextView) mProgressDialog.findViewById(R.id.message)).setText(getResources()
                                    .getString(R
                                            .string.login_success));
                            String userName = mLoginAccount;
                            if (TextUtils.isEmpty(userName)) {
                                userName = SharePreHelper.getXmppLoginSnapshotUserName(LoginConnectActivity.this);
                            }
                            // A successful login resets the failure count to 0 for the same
                            // user-name key that onError increments.
                            SharePreHelper.saveLoginFailTimes(LoginConnectActivity.this, 0, userName);
                            // When a password change is forced, a dialog shows the stored
                            // password-check result, and its button opens the reset page with
                            // "_account_" replaced. This screen then stays until that button is
                            // pressed.
                            if (GzbIMClient.getInstance().privacyModule().queryIsForcePwdChange()) {
                                final String finalUserName = userName;
                                GzbDialogUtils.showCommonDialog(LoginConnectActivity.this, SharePreHelper.getPwdCheckResult
                                        (getApplicationContext()), false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String url = SharePreHelper.getGeneralConfig(LoginConnectActivity.this,
                                                "client.resetPwd.url");
                                        url = url.replace("_account_", TextUtils.isEmpty(finalUserName) ? "" : finalUserName);

                                        Bundle bundle = new Bundle();
                                        bundle.putString("web_url", url);
                                        bundle.putBoolean("with_share", false);
                                        bundle.putBoolean("is_forgot_password", true);
                                        startActivity(IntentUtils.openWebView(LoginConnectActivity.this, AppWebViewActivity.class,
                                                bundle));
                                        LoginConnectActivity.this.finish();
                                    }
                                });
                            } else {
                                // The recommend-friend screen counts as enabled unless the UI
                                // config has a "friend" item, in which case that item's visibility
                                // decides.
                                boolean enabled = true;
                                UIConfig uiConfig = UIConfig.getInstance(LoginConnectActivity.this);
                                ContactExtraInfo.PersonalItem item = uiConfig.getPersonalItem("friend");
                                if (item != null) {
                                    enabled = item.getVisible();
                                }
                                // The recommend-friend screen is chosen only for a
                                // recommended-friend login with the item enabled. Otherwise
                                // MainActivity gets the share bundle and the data URI from this
                                // screen's intent.
                                if (isRecommFriend && enabled) {
                                    startActivity(new Intent(LoginConnectActivity.this, RecommendFriendActivity.class));
                                } else {
                                    //Login Success to mainActivity
                                    Intent intent = new Intent(LoginConnectActivity.this, MainActivity.class);
                                    intent.putExtra("gzb.intent.extra.SHARE_MSG_BUNDLE", getIntent()
                                            .getBundleExtra("gzb.intent.extra.SHARE_MSG_BUNDLE"));
                                    intent.setData(getIntent().getData());
                                    startActivity(intent);
                                }
                                // This screen finishes on both routes, so pressing back does not
                                // return to the loading dialog.
                                LoginConnectActivity.this.finish();
                            }
                        }
                    });
                }

                @Override
                public void onError(final GzbErrorCode errorCode) {
                    Logger.e(TAG, "[Login Process] getVoIPServerCfg failed, errorCode: "
                            + errorCode + "\n but go to MainActivity");
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {

                            // Same routing as the success path, but the dialog text is not changed
                            // and the failure count is not reset.
                            boolean enabled = true;
                            UIConfig uiConfig = UIConfig.getInstance(LoginConnectActivity.this);
                            ContactExtraInfo.PersonalItem item = uiConfig.getPersonalItem("friend");
                            if (item != null) {
                                enabled = item.getVisible();
                            }
                            if (isRecommFriend && enabled) {
                                startActivity(new Intent(LoginConnectActivity.this, RecommendFriendActivity.class));
                            } else {
                                Intent intent = new Intent(LoginConnectActivity.this, MainActivity.class);
                                intent.putExtra("gzb.intent.extra.SHARE_MSG_BUNDLE", getIntent()
                                        .getBundleExtra("gzb.intent.extra.SHARE_MSG_BUNDLE"));
                                intent.setData(getIntent().getData());
                                startActivity(intent);
                            }
                            LoginConnectActivity.this.finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * 开始真正的去请求服务器进行鉴权
     */
    private void doRealLogin() {
        // A user id stored in preferences takes the place of the typed account. A missing password
        // falls back to the snapshot password, so this works after an auto login with no
        // credentials in the intent.
        String xmppUserIdFromPreference = UserPreHelper.getXmppUserIdFromPreference(this);
        String userName = mLoginAccount;
        String password = mLoginPassWord;
        if (!TextUtils.isEmpty(xmppUserIdFromPreference)) {
            userName = xmppUserIdFromPreference;
        }
        if (TextUtils.isEmpty(password)) {
            String userPwd = SharePreHelper.getXmppLoginSnapshotPasswd(LoginConnectActivity.this);
            password = userPwd;
        }
        // The result goes to iLoginResult again, so this retry's success or error takes the same
        // paths as the first attempt.
        GzbIMClient.getInstance().loginModule().doRealLogin(userName,
                password, iLoginResult);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i(TAG, "onCreate");

        // All extras are read once here; the login callbacks later read these fields instead of
        // the intent.
        mAutoLogin = getIntent().getBooleanExtra("auto_login", false);
        mLoginAccount = getIntent().getStringExtra("user_name");
        mLoginPassWord = getIntent().getStringExtra("password");
        mAvatarPath = getIntent().getStringExtra("avatar_path");
        mUserId = getIntent().getStringExtra("user_id");
        mSex = getIntent().getStringExtra("sex");
        isRecommFriend = getIntent().getBooleanExtra("is_recomend", false);

        if (isRecommFriend) {
            // Marks the user from the "user_id" extra as newly registered before any login request
            // is made.
            GzbIMClient.getInstance().loginModule().setNewRegisteredUser(mUserId);
        }

        // The logout flag is cleared in preferences before the login starts.
        SharePreHelper.saveLogoutFlagToPreference(this, false);
        // initViews already starts the login through doLogin, so the connection callback is added
        // only after the login request has been issued.
        initViews();

        GzbIMClient.getInstance().addConnChangeCallback(mConnChangeCallback);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy ");
        // The connection callback is removed, a pending return-to-input timer is cancelled, the
        // dialog is dismissed and the login callback reference is dropped.
        GzbIMClient.getInstance().removeConnChangeCallback(mConnChangeCallback);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        iLoginResult = null;
    }

    /**
     * Init loading progress.
     */
    @Override
    protected void initViews() {
        // The dialog is built and shown at once, then its message view is set to the connecting
        // text.
        mProgressDialog = buildFullScreenDialog();
        ((TextView) ViewUtils.findView(mProgressDialog, R.id.message)).setText(R.string.connecting);
        // When a corp identify code is stored, an address lookup is started with fixed arguments
        // and no callback, just before doLogin is called.
        String identifyCode = SharePreHelper.getIdentifyCodeFromPreference(this);
        if (!TextUtils.isEmpty(identifyCode)) {
            Logger.i(TAG, "[Login Process]  getLoginAddressByCorpCode");
            GzbIMClient.getInstance().loginModule().getLoginAddressByCorpCode("login.corp.example",
                    10086, identifyCode, null);
        }
        //The line into the most important actual login process.
        doLogin();
    }


    @Override
    protected void initToolBar() {

    }

    /**
     * start to really login :
     * autoLogin ? register with callEvent or login or autoLogin : login
     */
    private void doLogin() {
        // For auto login, a "push_type" of "push_msg" (any letter case) picks the call-event
        // route. Otherwise the type is AUTO_LOGIN, which uses login when both account and password
        // exist and autoLogin when either is empty.
        if (mAutoLogin) {
            Logger.i(TAG, "[Login Process] auto login");
            if (!TextUtils.isEmpty(getIntent().getStringExtra("push_type")) &&
                    getIntent().getStringExtra("push_type").equalsIgnoreCase("push_msg")) {
                GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.CALL_EVENT);
            } else {
                GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.AUTO_LOGIN);
            }
            //call event route and login
            if (GzbIMClient.getInstance().loginModule().getGzbLoginType() == GzbLoginType.CALL_EVENT) {
                GzbIMClient.getInstance().loginModule().loginForCallEvent(iLoginResult);
            }
            // just login  by user_name or password
            else if (!TextUtils.isEmpty(mLoginAccount) && !TextUtils.isEmpty(mLoginPassWord)) {
                GzbIMClient.getInstance().loginModule().login(mLoginAccount, mLoginPassWord, iLoginResult);
            }
            // autoLogin route and login
            else {
                GzbIMClient.getInstance().loginModule().autoLogin(iLoginResult);
            }
        } else {
            Logger.i(TAG, "[Login Process] normal login");
            // A manual login always calls login with the intent's account and password as they
            // are, without checking whether they are empty.
            GzbIMClient.getInstance().loginModule().setGzbLoginType(GzbLoginType.MANUAL_LOGIN);
            GzbIMClient.getInstance().loginModule().login(mLoginAccount, mLoginPassWord, iLoginResult);
        }
    }


    /**
     * build full screen dialog .
     * 1.set background with default launch image ,then replace it with the prepared launch image if cached
     * 2.set loading views layout to cover launch image
     * 3.set device full screen by device's height and width both.
     * 4.set not cancelable
     * 5.show and return
     *
     * @return ProgressDialog
     */
    private ProgressDialog buildFullScreenDialog() {
        // Shown before its content is set and not cancelable, so back cannot dismiss it while the
        // login runs.
        final ProgressDialog dialog = new ProgressDialog(this, R.style.commonDialog);
        dialog.setCancelable(false);
        dialog.show();

        View view = LayoutInflater.from(this).inflate(R.layout.layout_login_progress, null);

        //set default launch launchImageView logo
        final ImageView launchImageView = (ImageView) getViewById(view, R.id.launch_image_view);
        launchImageView.setImageResource(R.drawable.welcome);
        // The options read from the resource get the drawable's intrinsic size as their width and
        // height, so the custom scale type works from the size actually displayed.
        BitmapFactory.Options imageOptions = BitmapUtils.getImageOptions(getResources(), R.drawable.welcome);
        imageOptions.outWidth = launchImageView.getDrawable().getIntrinsicWidth();
        imageOptions.outHeight = launchImageView.getDrawable().getIntrinsicHeight();
        BitmapUtils.setCustomScaleType(launchImageView, imageOptions);

        // Display priority image
        String prepareUrl = StartImgConfig.getInstance(getApplicationContext()).load().getPreparedStartImgUrl();
        if (!TextUtils.isEmpty(prepareUrl)) {

            File imageFile = GlideImageLoader.findInDiskCache(this, prepareUrl);
            if (imageFile != null && imageFile.exists()) {
                setLaunchImage(launchImageView, imageFile);
                BitmapUtils.setCustomScaleType(launchImageView, BitmapUtils.getImageOptions(imageFile));
            }
        }

        // set loading views layout to cover launch image
        dialog.setContentView(view);

        // set full screen by the display size
        DisplayMetrics d = new DisplayMetrics();
        // The dialog window is sized to the display's full pixel width and height.
        this.getWindowManager().getDefaultDisplay().getMetrics(d);
        dialog.getWindow().getAttributes().width = d.widthPixels;
        dialog.getWindow().getAttributes().height = d.heightPixels;
        dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());

        return dialog;
    }

    /**
     * Applies the cached image for the given URL, if it is found on disk, with a scale type taken
     * from that file. A miss or an empty path keeps the image already shown.
     */
    private void setDefaultLaunchImage(ImageView imageView, String path, BitmapFactory.Options imageOptions) {
        if (!TextUtils.isEmpty(path)) {
            File imageFile = GlideImageLoader.findInDiskCache(this, path);
            if (imageFile != null && imageFile.exists()) {
                setLaunchImage(imageView, imageFile);
                BitmapUtils.setCustomScaleType(imageView, BitmapUtils.getImageOptions(imageFile));
            }
        }
    }

    /**
     * set launch image .
     *
     * @param launchImageView launch launchImageView
     * @param imageFile       origin image file
     */
    private void setLaunchImage(ImageView launchImageView, File imageFile) {

        // A file that decodes to null, or throws while decoding, leaves the image view unchanged.
        BitmapDrawable bitmapDrawable = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());

            if (bitmap != null) {
                bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmapDrawable != null) {
            launchImageView.setImageDrawable(bitmapDrawable);
        }
    }

    private void downloadLaunchImage(final String imgUrl) {
        if (!TextUtils.isEmpty(imgUrl)) {

            // Runs on a parallel executor because future.get blocks until the download completes.
            ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    // The image URL's domain is rewritten through the client's server address
                    // before Glide loads it.
                    final GlideUrl glideUrl = new GlideUrl(GzbIMClient.mServerAddr.replaceUrlDomain(imgUrl));

                    final com.bumptech.glide.request.FutureTarget future = Glide
                            .with(getApplicationContext())
                            .load(glideUrl)
                            .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
                    try {
                        Logger.e(TAG, "downloadLaunchImage start, imgUrl: " + imgUrl);
                        future.get();
                        Logger.e(TAG, "downloadLaunchImage finished, imgUrl: " + imgUrl);
                    } catch (InterruptedException | ExecutionException e) {
                        Logger.e(TAG, "Download priorityImg Task:", e);
                    } finally {
                        if (future != null) {
                            // The future is cleared in finally, so the request is released whether
                            // the download succeeds, fails or is interrupted.
                            future.clear();
                        }
                    }

                }
            });
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //强制绑定客户端时，结果不是RESULT_OK则返回登录界面，否则继续登录
        if (resultCode != RESULT_OK) {
            Intent intent = new Intent(LoginConnectActivity.this, LoginInputActivity.class);
            startActivity(intent);
            LoginConnectActivity.this.finish();
        } else {
            switch (requestCode) {
                case REQUEST_SERVER_CLIENT_BIND:
                    if (data != null) {
                        // The bind id returned in the "client_bind" extra is saved when data is
                        // present; otherwise the id kept from the bind error is saved. The login
                        // then runs again as an auto login.
                        String clientBindId = data.getStringExtra("client_bind");
                        SharePreHelper.saveClientBindId(this, clientBindId);
                    } else {
                        SharePreHelper.saveClientBindId(this, bindUserId);
                    }

                    GzbIMClient.getInstance().loginModule().autoLogin(iLoginResult);
                    break;
            }
        }
    }

    private void gotoBindClient() {
        // The bind request uses the snapshot user name from preferences, not the account from the
        // intent.
        GzbIMClient.getInstance().simpleServiceModule().bindClient(SharePreHelper.getXmppLoginSnapshotUserName(this),
                "ext.client.device",
                "bind", "", new IResult<String, GzbErrorCode>() {

                    @Override
                    public void onSuccess(String webUrl) {
                        // An empty URL leaves this screen waiting.
                        if (!TextUtils.isEmpty(webUrl)) {
                            //jump to webviewAppActivity
                            Bundle bundle = new Bundle();
                            bundle.putString("web_url", webUrl);
                            bundle.putBoolean("is_web_app", true);
                            bundle.putString("client_bind", bindUserId);
                            Intent appApprovalIntent = new Intent(LoginConnectActivity.this, AppWebViewActivity.class);
                            appApprovalIntent.putExtra(
                                    "web_bundle", bundle);
                            // Started for a result, so the outcome comes back through
                            // onActivityResult with REQUEST_SERVER_CLIENT_BIND.
                            startActivityForResult(appApprovalIntent, REQUEST_SERVER_CLIENT_BIND);

                        }
                    }

                    @Override
                    public void onError(GzbErrorCode code) {
                        // A failed bind request returns to the login input screen without a
                        // kick-out reason.
                        Logger.e(TAG, "[Login Process] bindClient failed, errorCode: " + code);
                        runOnWeakMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LoginConnectActivity.this, LoginInputActivity.class);
                                startActivity(intent);
                                LoginConnectActivity.this.finish();
                            }
                        });

                    }
                });
    }

}
