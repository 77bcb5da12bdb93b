/*
 * Runs the screen where the user types the verification code sent to their account during
 * registration. onCreate reads the account, name and send mode from the intent, starts the SMS
 * catcher for phone mode, requests a code and starts a 60-second countdown; when the countdown
 * ends, a resend link appears. Submitting checks the input and asks the server to verify it; on
 * success the account and code go to InputUserInfoActivity. Server callbacks and the Timer thread
 * touch views only through MainThreadExecutor. The timer and the SMS catcher are shared fields,
 * created and torn down by the methods below.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.Utils;
import com.renlelia.gzb.view.TextDrawable;
import com.renlelia.gzb.view.toolbar.GzbToolBar;
import com.stfalcon.smsverifycatcher.OnSmsCatchListener;
import com.stfalcon.smsverifycatcher.SmsVerifyCatcher;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 输入验证码
 */
public class InputAuthCodeActivity extends BaseActivity {

    /**
     * Log tag used when an SMS is caught.
     */
    private static final String TAG = "InputAuthCodeActivity";
    private EditText mAuthCodeEdit;
    private Button mSubmitBtn;
    private TextView mResendTextCodeText;
    private TextView mResendEmailCodeText;
    private TextView mTimerCount;
    /**
     * Countdown timer; delayShowButton replaces it, and both the final tick and onDestroy cancel
     * it and set it to null.
     */
    private Timer timer;
    private TextView mTipsText;
    private String mAccount = "";
    private String mNickName = "";
    private String mAuthCode = "";
    /**
     * Fixed code type sent with every code request made by requireAuthCodeByAuthKey.
     */
    private String mAuthCodeType="userRegister";
    /**
     * Default only; onCreate overwrites it with the "send_mode" extra.
     */
    private String mSendMode="byPhone";
    /**
     * Channel passed to the first code request; both resend links set it to "text".
     */
    private String mSendChannel="text";
    /**
     * Non-null only while the SMS listener is registered; registerSMSReceiver creates it and
     * unRegisterSMSReceiver stops and clears it.
     */
    private SmsVerifyCatcher smsVerifyCatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_authcode);

        mAccount       = getIntent().getStringExtra("account");
        mNickName      = getIntent().getStringExtra("user_name");
        mSendMode      = getIntent().getStringExtra("send_mode");
        // Registers the SMS catcher only when the mode is "byPhone"; its listener writes to
        // mAuthCodeEdit, which is assigned just after in initViews.
        requestPermissions(mSendMode);
        initToolBar();
        initViews();
        // Must run after initViews because the success callback writes to mAuthCodeEdit and
        // mTipsText.
        requireAuthCodeByAuthKey(mSendChannel,mSendMode);
        setListeners();
        // Countdown starts at once, so the resend link stays hidden for the first minute.
        delayShowButton();

    }

    @Override
    protected void initViews() {
        mTipsText = (TextView) getViewById(R.id.authcode_tips);
        mResendTextCodeText = (TextView) getViewById(R.id.resent_text_authcode);
        mResendTextCodeText.setVisibility(View.GONE);
        // Shows the account until the code request succeeds and replaces it with the server's
        // getSendTo value.
        mTipsText.setText(String.format(getResources().getString(R.string.str_authcode_sent_to),mAccount));
        mAuthCodeEdit = (EditText) getViewById(R.id.input_auth_code);
        mSubmitBtn = (Button) getViewById(R.id.submit_btn);
        // Submit starts disabled for an empty field; the TextWatcher in setListeners keeps this in
        // sync.
        mSubmitBtn.setEnabled(!TextUtils.isEmpty(mAuthCodeEdit.getText()));
        mTimerCount = (TextView)getViewById(R.id.timer);
        mTimerCount.setVisibility(View.VISIBLE);
        mResendEmailCodeText = (TextView) getViewById(R.id.resent_email_authcode);
        mResendEmailCodeText.setVisibility(View.GONE);

    }

    @Override
    protected void initToolBar() {
        GzbToolBar gzbToolBar = (GzbToolBar) getViewById(R.id.toolbar);
        setSupportActionBar(gzbToolBar);
        // The 18dp dimension is read in pixels and converted back to dp, and that dp number
        // becomes the width and height of the text drawable.
        int cancelSize = DensityUtils.pxToDip(this, getResources().getDimensionPixelOffset(R.dimen.dim_18_dp));
        gzbToolBar.setLeftImageResource(TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .width(cancelSize)
                .height(cancelSize)
                .fontSize(DensityUtils.dipToPx(this, 16.0F))
                .endConfig()
                .buildRect(getResources().getString(R.string.cancel), GzbConfiguration.getThemeColor(this)));
        // Cancel returns to LoginInputActivity and finishes this screen, the same as the back key
        // in onKeyDown.
        gzbToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InputAuthCodeActivity.this,LoginInputActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void setListeners() {
        // The activity is the click listener for all three views; onClick dispatches on the view
        // id.
        mSubmitBtn.setOnClickListener(this);
        mResendTextCodeText.setOnClickListener(this);
        mResendEmailCodeText.setOnClickListener(this);
        mAuthCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               // Runs on every edit, including text set by the SMS catcher, so a caught code also
               // enables submit.
               mSubmitBtn.setEnabled(!TextUtils.isEmpty(s));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.submit_btn:
                // Two local checks before any request: empty input shows the empty-code toast, and
                // input with a non-digit such as "12a4" shows the failed toast.
                mAuthCode = mAuthCodeEdit.getText().toString();
                if(TextUtils.isEmpty(mAuthCode)){
                    ToastUtils.showToast(this, R.string.str_verificationempty, Toast.LENGTH_SHORT);
                    return;
                }
                if(!TextUtils.isDigitsOnly(mAuthCode)){
                    ToastUtils.showToast(this, R.string.str_verifyfailed, Toast.LENGTH_SHORT);
                    return;
                }
                // Sends the account and typed code to the server; only the callback outcome is
                // used, not the response body.
                GzbIMClient.getInstance().contactModule().requestVerifyCodeByAuthKey(mAccount, mAuthCode,
                        new IResult<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>, GzbErrorCode>() {
                            @Override
                            public void onSuccess(GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError> authCodeByAuthKeyResultJsonRpcResponse) {
                                MainThreadExecutor.newInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stops the SMS listener before leaving so no later SMS
                                        // writes into this screen.
                                        unRegisterSMSReceiver();
                                        Intent intent = new Intent(InputAuthCodeActivity.this,InputUserInfoActivity.class);
                                        // The next screen receives the account and the code that
                                        // just passed verification.
                                        intent.putExtra("account",mAccount);
                                        intent.putExtra("auth_code",mAuthCode);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onError(GzbErrorCode gzbErrorCode) {
                                final StringBuilder errBuild = new StringBuilder();
                                // When offline, only the network dialog appears and no error toast
                                // is shown.
                                if(!netWorkConnected()){
                                    return;
                                }
                                // ERROR_RESOURCE_NOT_EXISTS gets the invalid-code text;
                                // ERROR_AUTH_FAIL and every other code get authcode_error.
                                switch (gzbErrorCode){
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
                                // The toast is posted to the main thread because this callback
                                // touches the UI.
                                MainThreadExecutor.newInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showToastText(InputAuthCodeActivity.this,errBuild.toString(), Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        });
                break;
            case R.id.resent_text_authcode:
                // Phone resend: asks for a new code by phone, hides both links, shows the timer
                // again and restarts the 60-second countdown.
                mSendChannel ="text";
                requireAuthCodeByAuthKey("text", "byPhone");
                mResendTextCodeText.setVisibility(View.GONE);
                mResendEmailCodeText.setVisibility(View.GONE);
                mTimerCount.setVisibility(View.VISIBLE);
                delayShowButton();
                break;
            case R.id.resent_email_authcode:
                // Email resend: the same steps, with "byEmail" as the send mode.
                mSendChannel ="text";
                requireAuthCodeByAuthKey("text","byEmail");
                mResendTextCodeText.setVisibility(View.GONE);
                mResendEmailCodeText.setVisibility(View.GONE);
                mTimerCount.setVisibility(View.VISIBLE);
                delayShowButton();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leads to LoginInputActivity and finishes this screen; returning true keeps the
        // default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, LoginInputActivity.class);
            startActivity(intent);
            finish();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Cancelling stops further ticks from posting view updates after the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Also stops the SMS listener if the screen closes before a successful verification.
        unRegisterSMSReceiver();
        MainThreadExecutor.newInstance().shutdownNow();


    }


    /**
     * Requests a code for mAccount with type mAuthCodeType over the given channel and mode; the
     * success and error paths only update the tip, the timer view and toasts.
     */
    private void requireAuthCodeByAuthKey(String sendChannel,String sendMode) {
        GzbIMClient.getInstance().contactModule().requestAuthCodeByAuthKey(mAccount,mAuthCodeType,sendMode,sendChannel,
                new IResult<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>, GzbErrorCode>() {
            @Override
            public void onSuccess(final GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError> applyAuthCodeByAuthKeyApisServiceApplyAuthCodeByAuthKeyResultApplyAuthCodeByAuthKeyErrorJsonRpcResponse) {
                MainThreadExecutor.newInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // On success the input gets focus and the tip shows the destination the
                        // server reports through getSendTo.
                        mAuthCodeEdit.requestFocus();
                        GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult authCodeByAuthKeyApisServiceApplyAuthCodeByAuthKeyResult = applyAuthCodeByAuthKeyApisServiceApplyAuthCodeByAuthKeyResultApplyAuthCodeByAuthKeyErrorJsonRpcResponse.getResult();
                        mTipsText.setText(String.format(getResources().getString(R.string.str_authcode_sent_to), authCodeByAuthKeyApisServiceApplyAuthCodeByAuthKeyResult.getSendTo()));

                    }
                });

            }

            @Override
            public void onError(GzbErrorCode gzbErrorCode) {
                // With no network, the settings dialog replaces any error message.
                if(!netWorkConnected()){
                    return;
                }
                switch (gzbErrorCode){
                    // Too many requests: the tip turns red with the too-often text and the timer
                    // view is hidden. The Timer itself is not cancelled here, so when it ends the
                    // resend link still appears and the tip text is replaced.
                    case ERROR_POLICY_VIOLATION:
                        MainThreadExecutor.newInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                mTipsText.setText(getResources().getString(R.string.str_getverify_too_often));
                                mTipsText.setTextColor(getResources().getColor(R.color.read_e00000));
                                mTimerCount.setVisibility(View.GONE);

                            }
                        });
                        break;
                    // Every other error code shows the generic failure toast.
                    default:
                        ToastUtils.showToastText(InputAuthCodeActivity.this,getResources().getString(R.string.str_getveriffailed), Toast.LENGTH_SHORT);

                }
            }
        });
    }

    /**
     * Cancels any running timer first so only one countdown is active, then ticks every 1000 ms
     * starting at once. The first tick shows 60, the tick about 58 s later shows 2, and the next
     * tick, at countdown 1, ends the countdown, so 1 is never displayed.
     */
    private void delayShowButton() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        timer = new Timer();
        timer.schedule ( new TimerTask() {
            // Per-task counter, so each restart begins again at 60; it drops by one after every
            // tick.
            int countdown = 60;
            @Override
            public void run() {
                if(countdown == 1){
                    MainThreadExecutor.newInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // End of countdown: the timer text is hidden, the phone resend link is
                            // shown and the tip asks whether the code arrived.
                            mTimerCount.setVisibility(View.GONE);
                            mResendTextCodeText.setVisibility(View.VISIBLE);
                            mTipsText.setText(R.string.str_not_receive_code);
                        }
                    });
                    // The task cancels its own Timer from the timer thread, which java.util.Timer
                    // allows, so no more ticks run.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                }else{
                    MainThreadExecutor.newInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Fills the remaining-time format string with the current counter
                            // value.
                            mTimerCount.setText(String.format(getResources().getString(R.string.str_remaintime), String.valueOf(countdown)));

                        }
                    });

                }
                countdown --;
            }
        }, 0, 1000);
    }

    private void registerSMSReceiver() {
        // The guard makes repeat calls do nothing while a catcher is already registered.
        if(smsVerifyCatcher == null) {
            smsVerifyCatcher = new SmsVerifyCatcher(this, new OnSmsCatchListener<String>() {
                @Override
                public void onSmsCatch(String message) {
                    Logger.d(TAG, "onSmsCatch");
                    // Puts the digits returned by Utils.spliteNumberFromString into the field and
                    // moves the cursor to its end.
                    String code = Utils.spliteNumberFromString(message);
                    mAuthCodeEdit.setText(code);
                    mAuthCodeEdit.setSelection(code.length());
                }
            });
            // Starts listening right away; onRequestPermissionsResult calls onStart again once the
            // permissions are granted.
            smsVerifyCatcher.onStart();
        }
    }

    private void unRegisterSMSReceiver() {
        // An IllegalArgumentException from onStop is printed instead of thrown, so destroy and
        // navigation continue.
        try {
            if (smsVerifyCatcher != null)
            {
                smsVerifyCatcher.onStop();
                // Clearing the field makes later calls, such as the one in onDestroy after
                // success, skip the stop.
                smsVerifyCatcher = null;
            }
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }
    /**
     * Returns false and posts a dialog offering the Wi-Fi settings when there is no network; the
     * callers then return without further handling.
     */
    private boolean netWorkConnected() {
        if(!NetworkUtils.isNetworkConnected(this)){
            MainThreadExecutor.newInstance().execute(new Runnable() {
                @Override
                public void run() {
                    new MaterialDialog.Builder(InputAuthCodeActivity.this)
                            .theme(Theme.LIGHT)
                            .title(getResources().getString(R.string.tip))
                            .content(getResources().getString(R.string.network_unavailable))
                            .positiveText(R.string.goto_setting)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog materialDialog) {
                                    materialDialog.dismiss();
                                    // Opens the system Wi-Fi settings screen.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                    startActivity(intent);

                                }
                                @Override
                                public void onNegative(MaterialDialog materialDialog) {
                                    materialDialog.dismiss();
                                }
                            }).show();
                }
            });
            return false;
        }
        return true;
    }
    /**
     * Only registers the SMS catcher, and only when sendMode is "byPhone"; no permission request
     * is made here.
     */
    private void requestPermissions(String sendMode) {
        if(sendMode.equals("byPhone")){
            registerSMSReceiver();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Result for request code 12: permissions are sorted into granted and denied lists.
            // For example, two permissions both granted leave reasonSet empty, so the SMS catcher
            // is started.
            case 12:
                {
                    List<String> permissionSet = new LinkedList<>();
                    List<String> reasonSet = new LinkedList<>();
                    for (int i = 0, len = permissions.length; i < len; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            permissionSet.add(permissions[i]);
                        } else if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                            reasonSet.add(permissions[i]);
                        }
                    }
                    if (reasonSet.isEmpty()) {
                        smsVerifyCatcher.onStart();
                    }
                }
                break;
            default:
                // Any other request code goes to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
