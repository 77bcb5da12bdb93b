/*
 * Shows the incoming conference call screen and lets the user answer or reject the call. On
 * creation it first checks for a current SIP call; if there is none, it closes itself after one
 * second and sets nothing else up. Otherwise it starts ringing, asks for the microphone permission
 * if needed, and fills in the conference title. The title is loaded at once when the IM connection
 * is already up, or later from the authentication callback. Answering hands over to
 * ConfOperationActivity, and every call-end callback stops the ringing and closes the screen.
 * onDestroy unregisters the call and connection callbacks added in onCreate.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.voip.listener.ICallCallback;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.GzbAlertUtil;
import com.renlelia.gzb.view.FloatWindowManager;
import com.joker.api.Permissions4M;

public class ConfCallActivity extends BaseActivity implements View.OnClickListener, ICallCallback {
    private String TAG = ConfCallActivity.class.getSimpleName();

    /**
     * Must stay equal to the case 11 in ConfCallActivity$$PermissionsProxy; if only one side
     * changes, audioGranted and audioDenied are no longer called.
     */
    private static final int AUDIO_CODE = 11;

    private TextView mConfNameText, mConfTip;
    private ImageButton mHangupBtn, mAnswerBtn;
    /**
     * Replaced by the "sipAccount" extra in onCreate, so it is null when that extra is absent. It
     * is the lookup key for queryConference and the fallback extra when mConference is still null.
     */
    private String mSipAccount = "";
    /**
     * Null until queryConference succeeds; answerCall and onCallDisconnected then pass mSipAccount
     * instead.
     */
    private Conference mConference;
    private boolean isChairMan = false;
    /**
     * Kept as a field so stopNetWorkMonitor can remove the same instance. It stays null when no
     * call existed at creation, because the monitor is never started in that case.
     */
    private GzbConnection.IConnChangeCallback mConnChangeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conf_call);

        // Lets the ringing screen appear over the lock screen, wake the display and keep it on
        // while it is shown.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        mSipAccount = getIntent().getStringExtra("sipAccount");
        isChairMan = getIntent().getBooleanExtra("isChairMan", false);
        Logger.d(TAG, "[Conference Log] CurrentCall is null: " + (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() == null));
        // With no active call, none of the views or listeners are set up, so any path that touches
        // them must not run in this branch.
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() == null) {
            MainThreadExecutor.newInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000L);
        } else {
            GzbAlertUtil.getInstance(this).startRingAndVibrate();
            setStatusBarColor(getResources().getColor(R.color.black_ff000000));
            // The request is made only when RECORD_AUDIO is not granted yet. The answer comes back
            // through onRequestPermissionsResult.
            int audio = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (audio != PackageManager.PERMISSION_GRANTED) {
                Permissions4M.get(this).requestUnderM(true).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}).requestCodes(new int[]{AUDIO_CODE}).requestPageType(0).request();
            }
            // initViews must run before setListeners, which uses the button fields it assigns.
            // startNetWorkMonitor covers the case where initViews skipped the query because the
            // connection was not ready.
            initViews();
            startNetWorkMonitor();
            setListeners();
        }

    }

    @Override
    protected void initViews() {
        mConfNameText = getViewById(R.id.txt_conf_name);
        mConfTip = getViewById(R.id.txt_conf_tips);
        mHangupBtn = getViewById(R.id.ibtn_hangup_call);
        mAnswerBtn = getViewById(R.id.ibtn_answer_call);
        // If not connected yet, the title is filled in later by onAuthenticated instead.
        GzbConnection.ConnState connState = GzbIMClient.getInstance().getConnState();
        if (connState == GzbConnection.ConnState.CONNECTED) {
            Logger.d(TAG, "[Conference Log]  confCall connState is connencted!");
            queryConference();
        }
    }

    @Override
    protected void setListeners() {
        mHangupBtn.setOnClickListener(this);
        mAnswerBtn.setOnClickListener(this);
        GzbVoIPClient.getInstance().sipCallModule().addCallCallback(this);
    }

    @Override
    protected void initToolBar() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back sends the user to the home screen instead of finishing, so the call screen stays
        // alive. Returning true consumes every key, including those not handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Either volume key only silences ringing and vibration.
            GzbAlertUtil.getInstance(this).stopRingAndVibrate();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        // Hides the floating window while this screen is in the foreground.
        FloatWindowManager.getInstance(getApplicationContext()).setFloatVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GzbVoIPClient.getInstance().sipCallModule().removeCallCallback(this);
        stopNetWorkMonitor();
    }

    public void queryConference() {
        // onSuccess stores the result and posts the title update through runOnWeakMainThread.
        // onError does nothing, so on failure the title keeps its layout text.
        GzbIMClient.getInstance().confModule().queryConferenceAsync("", mSipAccount, new IResult<Conference, GzbErrorCode>() {
            @Override
            public void onSuccess(Conference result) {
                mConference = result;
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mConfNameText.setText(mConference.getConfTitle());
                    }
                });
            }

            @Override
            public void onError(GzbErrorCode errorCode) {

            }
        });
    }

    private void startNetWorkMonitor() {
        mConnChangeCallback = new GzbConnection.IConnChangeCallback() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onAuthenticated() {
                Logger.d(TAG, "[Conference Log]  onAuthenticated");
                // Re-queries after each authentication, so the title also appears when the
                // connection came up after onCreate. The query may run twice if both paths fire.
                queryConference();
            }

            @Override
            public void connectionClosed() {

            }

            @Override
            public void finishReconnection() {

            }

            @Override
            public void connectionClosedOnError(GzbErrorCode gzbErrorCode) {

            }
        };
        GzbIMClient.getInstance().addConnChangeCallback(mConnChangeCallback);
    }

    private void stopNetWorkMonitor() {
        // Guards the case where onCreate took the no-call branch and never registered the
        // callback.
        if (mConnChangeCallback != null) {
            GzbIMClient.getInstance().removeConnChangeCallback(mConnChangeCallback);
        }
    }

    private boolean answerCall() {
        boolean success = true;
        GzbAlertUtil.getInstance(this).stopRingAndVibrate();
        // Only a successful answer moves on. It passes the conference if it is known, otherwise
        // the SIP account, plus view_flag 4 and pick_from_where 4, then closes this screen.
        if (GzbVoIPClient.getInstance().sipCallModule().answerCall()) {
            Intent answerIntent = new Intent(this, ConfOperationActivity.class);
            Logger.d(TAG, "[Conference Log] conference is null: " + (mConference == null));
            if (mConference != null) {
                answerIntent.putExtra("conference", mConference);
            } else {
                answerIntent.putExtra("sipAccount", mSipAccount);
            }
            answerIntent.putExtra("view_flag", 4);
            answerIntent.putExtra("pick_from_where", 4);
            startActivity(answerIntent);
            finish();
        } else {
            Logger.e(TAG, "answer confCall failed");
            ToastUtils.showToast(this, R.string.answer_failed, Toast.LENGTH_LONG);
            // On failure the screen stays open and a toast is shown.
            success = false;
        }
        return success;
    }

    private void hangupCall() {
        // The result of rejectCall(0) only picks the toast. The version reset, stopping the ring
        // and finishing happen either way.
        if (GzbVoIPClient.getInstance().sipCallModule().rejectCall(0))
            Toast.makeText(this, getResources().getString(R.string.hang_up_sucess), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, getResources().getString(R.string.hang_up_fail), Toast.LENGTH_SHORT).show();
        GzbIMClient.getInstance().confModule().setVersion(-1);
        GzbAlertUtil.getInstance(this).stopRingAndVibrate();
        finish();
        // Called right after finish so this exit uses the fade animations.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_hangup_call:
                hangupCall();
                break;
            case R.id.ibtn_answer_call:
                answerCall();
                // The answer button is disabled after the first tap, whether or not answerCall
                // succeeded.
                mAnswerBtn.setEnabled(false);
                break;
        }
    }

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCallState(CallState newState) {

    }

    @Override
    public void onCallState(CallState newState, String ext) {
        Logger.d(TAG, "[Conference Log] onCallState!");
    }

    @Override
    public void onCallDisconnected(CallState state) {
        Logger.i(TAG, "onCallDisconnected, state: " + state);
        GzbAlertUtil.getInstance(this).stopRingAndVibrate();
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    public void onCallDisconnected(CallState state, int cause, String ext) {
        Logger.i(TAG, "onCallDisconnected, state: " + state + ", ext: " + ext);
        GzbAlertUtil.getInstance(this).stopRingAndVibrate();
        // When the cause code is 602 and the SIP module reports a locally begun conference, it
        // opens ConfOperationActivity with the same extras as answerCall. Every other disconnect
        // just closes the screen.
        if (cause == 602 && GzbVoIPClient.getInstance().sipCallModule().isLocalBeginConf()) {
            Intent hangupIntent = new Intent(this, ConfOperationActivity.class);
            Logger.d(TAG, "[Conference Log] conference is null: " + (mConference == null));
            if (mConference != null) {
                hangupIntent.putExtra("conference", mConference);
            } else {
                hangupIntent.putExtra("sipAccount", mSipAccount);
            }
            hangupIntent.putExtra("view_flag", 4);
            hangupIntent.putExtra("pick_from_where", 4);
            startActivity(hangupIntent);
            finish();
        } else {
            finish();
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }

    @Override
    public void onAnswerFail() {

    }

    @Override
    public void onHangupFail() {

    }

    @Override
    public void onHangup() {
        // Same teardown as the other end-of-call paths: stop the alert, close, fade out.
        GzbAlertUtil.getInstance(this).stopRingAndVibrate();
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the permission result to Permissions4M, which calls audioGranted, audioDenied or
        // audioCustomRationale through ConfCallActivity$$PermissionsProxy.
        Permissions4M.onRequestPermissionsResult(this, requestCode,grantResults);
        // The library is notified before the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //麦克风权限获取成功
    public void audioGranted() {
    }

    //麦克风权限获取失败
    public void audioDenied() {
        // On denial only a toast is shown; the call screen stays open.
        ToastUtils.showToast(this, R.string.permission_microphone_dialog_content, Toast.LENGTH_SHORT);
    }

    //麦克风权限自定义拒绝弹窗
    public void audioCustomRationale() {
        // Asks again for RECORD_AUDIO under the same request code, this time through the rationale
        // flow.
        Permissions4M.get(this)
                .requestOnRationale()
                .requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO})
                .requestCodes(new int[]{AUDIO_CODE})
                .request();
    }
}
