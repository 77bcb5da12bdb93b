/*
 * Shows the launch screen and routes the user to the right login screen. onCreate first handles
 * relaunches that are not the task root: it finishes, switches account or runs a URI command.
 * Otherwise it sets up the fading splash view, the cached launch image and the theme color, and
 * makes sure storage permission is held before the application is initialised. Login routing
 * happens in prepareLogin, reached either from onStart's background thread or from the permission
 * grant callback. It ends in ssoLogin, goToGuide, decideLogin or a direct hand-off to
 * LoginConnectActivity, and every route starts the next activity and finishes this one.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.GzbBaseActivity;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ProcessUtils;
import com.renlelia.gzb.GzbApplication;
import com.renlelia.gzb.R;
import com.renlelia.gzb.config.StartImgConfig;
import com.renlelia.gzb.service.AppMonitorService;
import com.renlelia.gzb.service.GzbNotificationService;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.Utils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.joker.api.Permissions4M;
import com.joker.api.wrapper.Wrapper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends GzbBaseActivity {

    /**
     * Equals 4097, the only request code the permissions proxy forwards to granted, denied and
     * rationale; changing it here without changing the proxy's switch cases would stop those
     * callbacks.
     */
    private static final int CODE_REQUEST_WRITE_EXTERNAL_STORAGE = 0x1001;
    private RelativeLayout mSplashLayout;
    /**
     * Set only on the main thread when SSO login fails, so that onDestroy can cancel a pending 100
     * ms hop to LoginInputActivity.
     */
    private Timer mTimer;
    private static final String TAG = "SplashActivity";
    private TextView mTvMessage;

    Wrapper mPermissionWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate isTaskRoot " + isTaskRoot());
        // Launch info is used for logging only; an absent bundle or empty value is logged as a
        // launch by the system.
        Bundle bundle = getIntent().getBundleExtra("extra_bundle");
        String launchInfo = bundle != null ? bundle.getString("launch_info", "") : "";
        Logger.d(TAG, (TextUtils.isEmpty(launchInfo) ? "launch app by system" : launchInfo) + " pid " + ProcessUtils.getPid());
        GzbNotificationService.cancelNotification(this);
        // A launch that is not the task root and carries no push_type is treated as a second entry
        // into a running app. With no URI it just finishes. With a ticket and a command while the
        // IM client is connected, it either switches account or runs the command. Any other case
        // falls through to the normal splash.
        if (!isTaskRoot() && TextUtils.isEmpty(getIntent().getStringExtra("push_type"))) {
            Uri uri = getIntent().getData();
            if (null == uri) {
                finish();
                return;
            } else {
                String ticket = uri.getQueryParameter("ticket");
                String command = uri.getQueryParameter("command");
                if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(command) && GzbIMClient.isInit() &&
                        GzbIMClient.getInstance().getConnState() == GzbConnection.ConnState.CONNECTED) {
                    // The user id is the ticket text before its first dot, e.g. "u1.abc" gives
                    // "u1"; a ticket with no dot gives "", so the account check is skipped and the
                    // command runs.
                    String uid = ticket.indexOf('.') < 0 ? "" : ticket.substring(0, ticket.indexOf('.'));
                    // A ticket for another user logs the current account out through
                    // AppMonitorService and restarts at LoginInputActivity in a cleared task.
                    if (!TextUtils.isEmpty(uid) && !GzbIMClient.getInstance().getCurrentUserId().equals(uid)) {
                        Logger.w(TAG, "to change Account by SSO");
                        Intent intent = new Intent(this, AppMonitorService.class);
                        intent.setAction("app.logout.action");
                        startService(intent);
                        intent = new Intent(this, LoginInputActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        return;
                    } else {
                        Utils.dealWithIPCCommand(this, command);
                        finish();
                        return;
                    }
                }
            }
        }
        setContentView(R.layout.activity_splash);
        Logger.w(TAG, "[Login Process] SplashActivity onCreate");
        UserPreHelper.savePidToPreference(this, ProcessUtils.getPid());
        mSplashLayout = (RelativeLayout) getViewById(R.id.rv_splash);
        // Fades the splash layout from 30% to full opacity over 1.5 seconds.
        AlphaAnimation alpha = new AlphaAnimation(0.3f, 1.0f);
        alpha.setDuration(1500);
        mSplashLayout.startAnimation(alpha);
        setLaunchImage((ImageView) findViewById(R.id.launch_image_view));
        initThemeColor();
        initViews();
        GzbApplication app = (GzbApplication)getApplication();

        // Push launches skip the permission check and initialise the application at once. Other
        // launches initialise only when storage access is not denied; otherwise a prompt is shown
        // whose confirm button leads to requestPermissions.
        if (TextUtils.isEmpty(getIntent().getStringExtra("push_type"))) {
            Logger.w(TAG, "[Login Process] SplashActivity requestPermissions");
            // Compares against DENIED rather than GRANTED, so any value other than
            // PERMISSION_DENIED counts as held.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
                ((GzbApplication) getApplication()).initApp();
            } else {
                GzbDialogUtils.showCommonDialog(this, getString(R.string.warm_prompt),
                        getString(R.string.use_storage_permission_tips), false, null,
                        getString(R.string.confirm), null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPermissions();
                            }
                        }).show();
            }
        } else {
            Logger.w(TAG, "[Login Process] SplashActivity app.initApp");
            app.initApp();
        }
    }

    /**
     * Forced request through Permissions4M; the outcome comes back through
     * onRequestPermissionsResult and the proxy to granted, denied or rationale with the 0x1001
     * code.
     */
    private void requestPermissions() {
        mPermissionWrapper = Permissions4M.get(this)
                .requestForce(true)
                .requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .requestCodes(new int[]{CODE_REQUEST_WRITE_EXTERNAL_STORAGE})
                .requestAndGet();
    }

    /**
     * Runs initApp before prepareLogin, the same order as the path in onCreate where the
     * permission is already held.
     */
    public void granted(int requestCode) {
        if (requestCode == CODE_REQUEST_WRITE_EXTERNAL_STORAGE) {
            ((GzbApplication)getApplication()).initApp();
            prepareLogin();
        }
    }

    /**
     * Any denial ends in a dialog whose two buttons both kill the process, so the app does not
     * continue without storage access.
     */
    public void denied(int requestCode) {
        if (requestCode == CODE_REQUEST_WRITE_EXTERNAL_STORAGE) {
            showApplyPermissionDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, @NonNull String[] strings, @NonNull int[] ints) {
        Permissions4M.onRequestPermissionsResult(this, i, ints);
        super.onRequestPermissionsResult(i, strings, ints);
    }

    /**
     * The proxy calls this for 0x1001 and reports the rationale as handled; the permission is then
     * requested again in rationale mode.
     */
    public void rationale(int requestCode) {
        if (requestCode == CODE_REQUEST_WRITE_EXTERNAL_STORAGE) {
            Permissions4M.get(this)
                    .requestOnRationale()
                    .requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .requestCodes(new int[]{CODE_REQUEST_WRITE_EXTERNAL_STORAGE})
                    .request();
        }
    }

    private void showApplyPermissionDialog(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.apply_for_permission_dialog_title)
                .setMessage("在设置-应用权限管理中开启存储空间权限，以确保功能正常使用")
                .setPositiveButton(R.string.goto_to_app_list_in_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent permissionSetIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        permissionSetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SplashActivity.this.startActivity(permissionSetIntent);
                        // The settings screen is started first, then the process is killed, so the
                        // app does not resume from this dialog.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).setCancelable(false).show();
    }

    /**
     * Hides the message text; nothing else in this class shows it.
     */
    protected void initViews() {
        mTvMessage = (TextView) getViewById(R.id.tv_message);
        mTvMessage.setVisibility(View.GONE);
    }

    private void initThemeColor(){
        // A stored color of 0 is treated as unset and replaced with the configured theme color.
        if(UserPreHelper.getThemeColorFromPreferece(this) == 0){
            UserPreHelper.saveThemeColorToPreferece(this, ContextCompat.getColor(this, R.color.config_theme_color));
        }
    }

    /**
     * Uses only an image already found in the Glide disk cache; with no prepared URL or no cached
     * file, the layout's own image stays.
     */
    private void setLaunchImage(ImageView view) {
        StartImgConfig config = StartImgConfig.getInstance(getApplicationContext()).load();
        String url = config.getPreparedStartImgUrl();
        if (TextUtils.isEmpty(url))
            return;

        File file = GlideImageLoader.findInDiskCache(this, url);
        if (file != null && file.exists()) {
            setLaunchImage(view, file);
            BitmapUtils.setCustomScaleType(view, BitmapUtils.getImageOptions(file));
        }
    }

    /**
     * Decode failures, whether a null bitmap or an exception, leave the view untouched.
     */
    private void setLaunchImage(ImageView view, File file) {
        BitmapDrawable drawable = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                drawable = new BitmapDrawable(getResources(), bitmap);
            } else {
                drawable = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
        }

        if (null != drawable)
            view.setImageDrawable(drawable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on a separate thread so the 500 ms wait does not block the UI. Push launches go to
        // prepareLogin at once. Other launches wait, then continue only if storage permission is
        // granted, leaving the denied case to the permission callbacks. The finally block makes
        // the check run even when the sleep is interrupted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(getIntent().getStringExtra("push_type"))) {
                    prepareLogin();
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        prepareLogin();
                }
            }
        }, "SplashActivity.onStart").start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the background drops the layout's reference to its drawable.
        if (null != mSplashLayout)
            mSplashLayout.setBackgroundResource(0);
        // Cancelling the timer keeps a pending SSO-failure task from starting LoginInputActivity
        // after this activity is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Routing order: a URI ticket means SSO login; otherwise the guide if it is still needed; then
     * decideLogin if the user is logged out or, in a non-customized build, no identify code is
     * stored; then auto login via LoginConnectActivity if the user logged in before; else
     * decideLogin.
     */
    void prepareLogin() {
        Logger.w(TAG, "[Login Process] prepareLogin");
        Uri uri = getIntent().getData();
        // The SSO flag is written on every launch with a URI, true with a ticket and false
        // without; launches with no URI leave the stored flag as it is.
        if (uri != null) {
            String ticket = uri.getQueryParameter("ticket");
            if (!TextUtils.isEmpty(ticket)) {
                //sso 登录
                SharePreHelper.saveSSOLoginFlagToPreference(this, true);
                // Customized builds fill in the default inner and outer HTTPS hosts when none are
                // stored, keeping the stored ports.
                if (getResources().getBoolean(R.bool.config_customized)) {
                    String in_ip = SharePreHelper.getHttpsInnerIp(this);
                    String out_ip = SharePreHelper.getHttpsOuterIp(this);
                    int in_port = SharePreHelper.getHttpsInnerPort(this);
                    int out_port = SharePreHelper.getHttpsOutPort(this);
                    SharePreHelper.saveHttpsServers(this,
                            TextUtils.isEmpty(in_ip) ? getResources().getString(R.string.config_default_in_ip) : in_ip,
                            in_port,
                            TextUtils.isEmpty(out_ip) ? getResources().getString(R.string.config_default_out_ip) : out_ip,
                            out_port);
                }
                ssoLogin(ticket);
                return;
            } else {
                SharePreHelper.saveSSOLoginFlagToPreference(this, false);
            }
        }
        if (SharePreHelper.getNeedGuideFlagFromPreference(this)) {
            goToGuide();
        } else {
            if (SharePreHelper.getLogoutFlagFromPreference(this)) {
                decideLogin();
            } else if (TextUtils.isEmpty(SharePreHelper.getIdentifyCodeFromPreference(this)) && !getResources().getBoolean(R.bool.config_customized)) {
                decideLogin();
            } else {
                if (GzbIMClient.getInstance().loginModule().isLoginBefore()) {
                    Logger.w(TAG, "[Login Process] go to LoginConnectActivity");
                    Intent loginIntent = new Intent(this, LoginConnectActivity.class);
                    loginIntent.putExtra("auto_login", true);
                    // push_type and the share bundle are passed through unchanged, as null when
                    // the launching intent lacks them.
                    loginIntent.putExtra("push_type", getIntent().getStringExtra("push_type"));
                    loginIntent.putExtra("gzb.intent.extra.SHARE_MSG_BUNDLE", getIntent().getBundleExtra("gzb.intent.extra.SHARE_MSG_BUNDLE"));
                    startActivity(loginIntent);
                    finish();
                } else {
                    decideLogin();
                }
            }
        }
    }

    /**
     * Non-customized builds without an identify code must pick a company first, so SSO is not
     * attempted and ChangeCorpCodeActivity opens instead. Otherwise the ticket is sent with the
     * client id "qxAndroid", and the callback routes on the outcome.
     */
    void ssoLogin(String ticket) {
        Logger.w(TAG, "[Login Process] ssoLogin");
        String identifyCode = SharePreHelper.getIdentifyCodeFromPreference(this);
        if (TextUtils.isEmpty(identifyCode) && !getResources().getBoolean(R.bool.config_customized)) {
            startActivity(new Intent(this, ChangeCorpCodeActivity.class));
            finish();
        } else {
            GzbIMClient.getInstance().loginModule().ssoLogin(ticket, "qxAndroid", new IResult<GzbApisService.JsonRpcResponse<GzbApisService.SSOLoginApisService.SSOLoginResult, GzbApisService.SSOLoginApisService.SSOLoginError>, GzbErrorCode>() {
                @Override
                public void onSuccess(final GzbApisService.JsonRpcResponse<GzbApisService.SSOLoginApisService.SSOLoginResult, GzbApisService.SSOLoginApisService.SSOLoginError> result) {
                    SharePreHelper.saveNeedGuideFlagToPreference(SplashActivity.this, false);
                    // A result body means success: the returned credentials are stored as the XMPP
                    // login snapshot and passed, along with the original URI, to
                    // LoginConnectActivity for auto login.
                    if (null != result.getResult()) {
                        SharePreHelper.saveXmppLoginSnapshotUserName(SplashActivity.this, result.getResult().getUsername());
                        SharePreHelper.saveXmppLoginSnapshotPasswd(SplashActivity.this, result.getResult().getPassword());
                        Intent intent = new Intent(SplashActivity.this, LoginConnectActivity.class);
                        intent.putExtra("auto_login", true);
                        intent.putExtra("user_name", result.getResult().getUsername());
                        intent.putExtra("password", result.getResult().getPassword());
                        intent.setData(getIntent().getData());
                        intent.putExtra("gzb.intent.extra.SHARE_MSG_BUNDLE", getIntent().getBundleExtra("gzb.intent.extra.SHARE_MSG_BUNDLE"));
                        startActivity(intent);
                        finish();
                    } else {
                        Logger.e(TAG,"[Login Process] go to LoginInputActivity: " + result.getError().getMessage());
                        // On failure the code hops to the main thread to create the timer, then
                        // after 100 ms opens LoginInputActivity. Error code 615 is reported as
                        // ERROR_TOKEN_INVALID; anything else is reported as ERROR_GENERAL_ERROR.
                        MainThreadExecutor.newInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                mTimer = new Timer();
                                mTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(SplashActivity.this, LoginInputActivity.class);
                                        if (result.getError() != null && result.getError().getCode() == 615) {
                                            intent.putExtra("kick_out_reason", GzbErrorCode.ERROR_TOKEN_INVALID);
                                        } else {
                                            intent.putExtra("kick_out_reason", GzbErrorCode.ERROR_GENERAL_ERROR);
                                        }
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 100);
                            }
                        });
                    }
                }

                @Override
                public void onError(final GzbErrorCode error) {
                    Logger.e(TAG, "[Login Process]  go to LoginInputActivity, error: " + error);
                    // Call errors take the same 100 ms timer route, passing the GzbErrorCode
                    // straight through as the kick-out reason.
                    MainThreadExecutor.newInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            mTimer = new Timer();
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(SplashActivity.this, LoginInputActivity.class);
                                    intent.putExtra("kick_out_reason", error);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 100);
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears the guide flag so later launches skip this step. Customized builds store the default
     * hosts when none are saved, set both ports to 9091 and go to LoginInputActivity; other builds
     * go to ChangeCorpCodeActivity.
     */
    void goToGuide(){
        Class clazz = ChangeCorpCodeActivity.class;
        if (getResources().getBoolean(R.bool.config_customized)) {
            String default_in_ip = SharePreHelper.getHttpsInnerIp(this);
            String default_out_ip = SharePreHelper.getHttpsOuterIp(this);
            final int default_in_port = 9091;
            final int default_out_port = 9091;
            SharePreHelper.saveHttpsServers(this,
                    TextUtils.isEmpty(default_in_ip) ? getResources().getString(R.string.config_default_in_ip) : default_in_ip,
                    default_in_port,
                    TextUtils.isEmpty(default_out_ip) ? getResources().getString(R.string.config_default_out_ip) : default_out_ip,
                    default_out_port);
            clazz = LoginInputActivity.class;
        }
        SharePreHelper.saveNeedGuideFlagToPreference(this, false);
        startActivity(new Intent(this, clazz));
        finish();
    }

    /**
     * Customized builds always go to LoginInputActivity. Other builds need an identify code first
     * and open ChangeCorpCodeActivity when none is stored.
     */
    void decideLogin(){
        Class clazz;
        if(getResources().getBoolean(R.bool.config_customized)) {
            clazz = LoginInputActivity.class;
            Logger.w(TAG, "[Login Process] go to LoginInputActivity");
        }else{
            String identifyCode = SharePreHelper.getIdentifyCodeFromPreference(this);
            clazz = TextUtils.isEmpty(identifyCode) ? ChangeCorpCodeActivity.class : LoginInputActivity.class;
            Logger.w(TAG, "[Login Process] go to "+clazz.getSimpleName());
        }
        startActivity(new Intent(this, clazz));
        finish();
    }
}
