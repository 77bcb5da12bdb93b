/*
 * Lets the user enter a corporate code, resolves it to a login address and then fetches the
 * general configuration before handing over to LoginInputActivity. A click on the next-step button
 * starts the first request and shows a progress dialog. The success callback moves to a background
 * task that picks the outer or inner HTTPS host, requests the configuration, optionally
 * pre-downloads a launch image, and finally opens the login screen. Every error path either toasts
 * and keeps the user here, or still continues to the login screen. The dialog held in mDialog is
 * shared state: it blocks duplicate requests and is dismissed on the main thread.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CharUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.config.StartImgConfig;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class ChangeCorpCodeActivity extends BaseActivity {
    private final String TAG = "ChangeCorpCodeActivity";

    /**
     * Progress dialog for the running lookup; non-null and showing means a request is in flight,
     * and dismissDialog resets it to null.
     */
    private Dialog mDialog;

    private EditText mCorpCodeEdit;
    private TextView mPhoneSettingText;
    private TextView mTips;
    private TextView mChangePlatFormText;
    private Button mNextStepBtn;

    private InputFilter[] mIdCodeInputFilters;
    /**
     * Builds the filter pair once and reuses it: it allows only digits, Chinese characters and
     * letters, and caps input at 10 characters.
     */
    private InputFilter[] createIdCodeInputFiltersIfNeed() {
        if (mIdCodeInputFilters == null || mIdCodeInputFilters.length < 1) {
            mIdCodeInputFilters = new InputFilter[] { new CharUtils.ConditionInputFilter(new CharUtils.CharFilter() {
                @Override
                public boolean isAllows(char c, CharSequence source, int start, int end, Spanned dest,
                                        int dstart, int dend) {
                    return CharUtils.isDigit(c) || CharUtils.isChinese(c)
                            || CharUtils.isLetter(c);
                }
            }), new InputFilter.LengthFilter(10) };
        }
        return mIdCodeInputFilters;
    }
    private String mCompanyName = "";
    private String mTitleTxt = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_corp_code);
        mTitleTxt = getIntent().getStringExtra("title");
        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mTips = getViewById(R.id.corp_code_tips);
        mCorpCodeEdit = getViewById(R.id.corp_code_edit);
        mPhoneSettingText = getViewById(R.id.tv_phone_setting);
        mPhoneSettingText.setVisibility(View.GONE);
        mNextStepBtn = getViewById(R.id.next_step_btn);
        // Disabled here but re-enabled in setListeners, which onCreate calls right after
        // initViews, so the button is usable once setup ends.
        mNextStepBtn.setEnabled(false);
        mChangePlatFormText = getViewById(R.id.tv_change_platform);
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = getViewById(R.id.toolbar);
        toolBar.setLeftLayoutVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void setListeners() {
        mNextStepBtn.setEnabled(true);
        // This activity is the click handler for all three views, so onClick dispatches on the
        // view id.
        mNextStepBtn.setOnClickListener(this);
        mChangePlatFormText.setOnClickListener(this);
        mPhoneSettingText.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step_btn:
                // An empty or whitespace-only entry falls back to the code "GZB", so the lookup
                // always gets a non-empty corpCode.
                mCompanyName = mCorpCodeEdit.getText().toString().trim();
                final String corpCode = TextUtils.isEmpty(mCompanyName) ? "GZB" : mCompanyName;
                getLoginAddressByCorpCode(corpCode);

                // The dialog is created after the request is issued, so the guard in
                // getLoginAddressByCorpCode only sees a dialog left showing by an earlier click
                // and rejects the repeat request.
                mDialog = GzbDialogUtils.showProgressDialog(this,
                                                            getResources().getString(R.string.tip),
                                                            getResources().getString(R.string.querying_configs));
                break;

            case R.id.tv_phone_setting:
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
                break;

            // Clicks on the platform text land here and do nothing.
            default:
                break;
        }
    }

    /**
     * SDK and executor callbacks can arrive off the main thread, so the dismiss is posted to the
     * main thread. Clearing the field afterwards lets the next click pass isDialogShowing.
     */
    private void dismissDialog() {
        runOnWeakMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }

    /**
     * Used by both outcomes of the configuration request. The dialog is dismissed first, and
     * finish removes this screen from the back stack.
     */
    private void gotoLoginInputActivity() {
        dismissDialog();
        startActivity(new Intent(ChangeCorpCodeActivity.this, LoginInputActivity.class));
        finish();
    }

    private boolean isDialogShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    private void getLoginAddressByCorpCode(String corpCode) {
        if (isDialogShowing()) {
            Logger.w(TAG, "another request is in progress");
            return;
        }

        Logger.w(TAG, "[Login Process] getLoginAddressByCorpCode corpCode " + mCompanyName);
        GzbIMClient.getInstance().loginModule().getLoginAddressByCorpCode("login.example", 10086, corpCode, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String response) {
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        getGeneralConfig();
                    }
                });
            }

            @Override
            public void onError(final GzbErrorCode errorCode) {
                dismissDialog();

                // A custom error and unlisted codes show the SDK description. Request or decrypt
                // failures show local strings. All of these leave the user here to retry.
                if (errorCode == GzbErrorCode.ERROR_CODE_CUSTOM) {
                    ToastUtils.showToastText(ChangeCorpCodeActivity.this, errorCode.getDescription(), Toast.LENGTH_SHORT);
                } else if (errorCode == GzbErrorCode.ERROR_REQUEST_FAILED) {
                    ToastUtils.showToast(ChangeCorpCodeActivity.this, R.string.request_fail, Toast.LENGTH_SHORT);
                } else if (errorCode == GzbErrorCode.ERROR_DECRYPT_FAILED) {
                    ToastUtils.showToast(ChangeCorpCodeActivity.this, R.string.decrypt_error, Toast.LENGTH_SHORT);
                } else if (errorCode == GzbErrorCode.ERROR_GET_GENERALCONFIG_FAILED) {
                    Logger.e(TAG, "[Login Process] getLoginAddressByCorpCode getGeneralconfigFailed but still go to LoginInputActivity");
                    startActivity(new Intent(ChangeCorpCodeActivity.this, LoginInputActivity.class));
                    finish();
                } else {
                    ToastUtils.showToastText(ChangeCorpCodeActivity.this, errorCode.getDescription(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Runs on a background thread and reads the host and port pairs saved in preferences by the
     * previous address lookup.
     */
    private void getGeneralConfig() {
        String outerHost = SharePreHelper.getHttpsOuterIp(this);
        int outerPort = SharePreHelper.getHttpsOutPort(this);
        String innerHost = SharePreHelper.getHttpsInnerIp(this);
        int innerPort = SharePreHelper.getHttpsInnerPort(this);
        // Use the inner address when the outer one is unreachable
        boolean isReachable = NetworkUtils.isHostReachable(outerHost, outerPort, 2 * 1000, 1);
        String hostName = isReachable ? outerHost : innerHost;
        int port = isReachable ? outerPort : innerPort;
        // The stored version id is sent with the request, letting the server compare it with the
        // configuration version already held.
        String versionId = SharePreHelper.getGeneralConfig(this, "general.config.version");
        GzbIMClient.getInstance().loginModule().getGeneralConfig(hostName, port, versionId, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String response) {
                Logger.w(TAG, "[Login Process] getLoginAddressByCorpCode corpCode onSuccess");
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        // download LaunchImg
                        String launchImgUrl = StartImgConfig.getInstance(ChangeCorpCodeActivity.this).load().getSuitableImageUrl();
                        if (!TextUtils.isEmpty(launchImgUrl)) {
                            File file = GlideImageLoader.findInDiskCache(ChangeCorpCodeActivity.this, launchImgUrl);
                            // The download happens only when Glide's disk cache has no file for
                            // the URL, so later launches reuse the cached image.
                            if (file == null || !file.exists()) {
                                GlideUrl glideUrl = new GlideUrl(GzbIMClient.mServerAddr.replaceUrlDomain(launchImgUrl));

                                com.bumptech.glide.request.FutureTarget priorityImgFutureTargetTemp = null;
                                try {
                                    priorityImgFutureTargetTemp = Glide
                                            .with(getApplicationContext())
                                            .load(glideUrl)
                                            .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
                                    Logger.i(TAG, "downloadLaunchImage start, imgUrl: " + launchImgUrl);
                                    // Blocks this background thread until the download ends, so
                                    // the login screen opens only after the image is cached or has
                                    // failed.
                                    priorityImgFutureTargetTemp.get();
                                    Logger.i(TAG, "downloadLaunchImage finished, imgUrl: " + launchImgUrl);
                                } catch (InterruptedException | ExecutionException e) {
                                    Logger.e(TAG, "Download priorityImg Task:", e);
                                } finally {
                                    if (priorityImgFutureTargetTemp != null) {
                                        // Releases the Glide request whether or not the download
                                        // succeeded.
                                        priorityImgFutureTargetTemp.clear();
                                    }
                                }
                            }
                        }

                        Logger.w(TAG, "[Login Process] go to LoginInputActivity");
                        gotoLoginInputActivity();
                    }
                });
            }

            @Override
            public void onError(final GzbErrorCode errorCode) {
                Logger.e(TAG, "[Login Process] getLoginAddressByCorpCode getGeneralconfigFailed but still go to LoginInputActivity");
                gotoLoginInputActivity();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key so that it does nothing on this screen; all other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
