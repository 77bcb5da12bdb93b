/*
 * Call screen that hosts either an incoming-call fragment or the in-call fragment in
 * R.id.call_frame, chosen from the call_type extra and the SIP call state. It shows over the lock
 * screen and keeps the display on. It watches IM connection changes to toggle the in-call
 * fragment's error tips and asks for RECORD_AUDIO on incoming calls. Fragments drive it through
 * ICallFragmentInteractionListener: switchToInCall swaps in the in-call fragment, backToMain
 * leaves a float window that reopens the call, and finishActivity closes. mCallType, 1 while
 * incoming and 2 once answered, decides how keys behave.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.event.EmptyEvent;
import com.renlelia.gzb.listener.ICallFragmentInteractionListener;
import com.renlelia.gzb.ui.fragment.GzbIncomingCallFragment;
import com.renlelia.gzb.ui.fragment.GzbVideoInCallFragment;
import com.renlelia.gzb.utils.GzbAlertUtil;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.operation.StartActivityUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.view.FloatWindowManager;
import com.renlelia.gzb.view.SipCallFloatWindowView;
import com.joker.api.Permissions4M;

import org.greenrobot.eventbus.EventBus;

public class CallActivity extends BaseActivity implements ICallFragmentInteractionListener {
    private static final String TAG = "CallActivity";

    private GzbVideoInCallFragment mVideoInCallFragment;
    /**
     * Read from the call_type extra with default 1; switchToInCall sets it to 2. With any other
     * value the in-call fragment is shown but the back key does nothing.
     */
    private int mCallType;
    private CallNumber mCallNumber;
    private String mAction;
    private AudioManager mAudioManager = null;

    private GzbConnection.IConnChangeCallback mConnChangeCallback;

    /**
     * Must match case 11 in the permissions proxy so the results reach audioGranted and the other
     * handlers.
     */
    private static final int AUDIO_CODE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        // Wakes the display, shows the screen above the lock screen and keeps it on for as long as
        // this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        // An intent without call_type gets 1 and so opens the incoming-call layout.
        mCallType = intent.getIntExtra("call_type", 1);
        mCallNumber = intent.getParcelableExtra("CallNumber");
        Logger.d(TAG, "onCreate, callNumber: " + mCallNumber);

        mAction = getIntent().getAction();
        // An intent with no action is treated as answer_call_action, which is handed to the
        // in-call fragment.
        if (TextUtils.isEmpty(mAction)) {
            mAction = "answer_call_action";
        }

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        setStatusBarColor(getResources().getColor(R.color.black_ff000000));

        // initViews must run after mCallNumber and mAction are read, because it builds the
        // fragments from them. The monitor then relies on mVideoInCallFragment existing.
        initViews();

        startNetWorkMonitor();

        setListeners();

        // Only incoming calls without the microphone ask here. The answer returns through
        // onRequestPermissionsResult with code 11.
        if (!isMicPermissionGranted() && isIncomingCall()) {
            Permissions4M.get(this).requestUnderM(true).requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}).requestCodes(new int[] {AUDIO_CODE}).requestPageType(0).request();
        }

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        // The float window stands for the call while this screen is away; it is hidden again
        // whenever the screen comes back.
        FloatWindowManager.getInstance(getApplicationContext()).setFloatVisibility(View.GONE);
    }

    @Override
    protected void initToolBar() {
        // nothing to prevent parent init.
    }

    @Override
    protected void initViews() {
        // The in-call fragment is always built, even while the incoming fragment is shown. This
        // lets switchToInCall swap it in later. The video.enabled setting defaults to false.
        mVideoInCallFragment = GzbVideoInCallFragment.newInstance(mCallNumber, mAction, SharePreHelper.getGeneralConfig(this, "video.enabled", false));

        // Same test as isIncomingCall: an INCOMING call state shows the ringing fragment even when
        // the extra says 2.
        if(mCallType == 1 || GzbVoIPClient.getInstance().sipCallModule().getCallState() == CallState.INCOMING) {
            GzbIncomingCallFragment incomingCallFragment = GzbIncomingCallFragment.newInstance(mCallNumber);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.call_frame, incomingCallFragment, "inComingCallFragment");
            // commitAllowingStateLoss lets the swap go through even after the activity state has
            // been saved, at the cost of the change not being restored.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.call_frame, mVideoInCallFragment, "inCallFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    @Override
    protected void setListeners() {
        //nothing
    }

    private boolean isMicPermissionGranted() {
        int re = ActivityCompat.checkSelfPermission(CallActivity.this, Manifest.permission.RECORD_AUDIO);
        return re == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isIncomingCall() {
        return mCallType == 1 || GzbVoIPClient.getInstance().sipCallModule().getCallState() == CallState.INCOMING;
    }

    private void startNetWorkMonitor() {
        // Each UI change is posted through runOnWeakMainThread. It touches the in-call fragment
        // only while that fragment is visible, so connection changes during the incoming stage
        // leave nothing behind.
        mConnChangeCallback = new GzbConnection.IConnChangeCallback() {
            @Override public void onConnected() {
                Logger.d(TAG, "onConnected");
                runOnWeakMainThread(new Runnable() {
                    @Override public void run() {
                        if (mVideoInCallFragment != null && mVideoInCallFragment.isVisible()) {
                            mVideoInCallFragment.showConnErrorTips(false);
                        }
                    }
                });
            }

            @Override public void onAuthenticated() {
                Logger.d(TAG, "onAuthenticated");
                runOnWeakMainThread(new Runnable() {
                    @Override public void run() {
                        if (mVideoInCallFragment != null && mVideoInCallFragment.isVisible()) {
                            mVideoInCallFragment.showConnErrorTips(false);
                        }
                    }
                });
            }

            // Only logged; error tips are raised by connectionClosedOnError instead.
            @Override public void connectionClosed() {
                Logger.d(TAG, "connnectionClosed");

            }

            @Override public void finishReconnection() {
                Logger.d(TAG, "finishRnnection");
                runOnWeakMainThread(new Runnable() {
                    @Override public void run() {
                        FloatWindowManager.getInstance(getApplicationContext()).setFloatVisibility(View.GONE);
                    }
                });
            }

            @Override public void connectionClosedOnError(GzbErrorCode gzbErrorCode) {
                Logger.d(TAG, "connectionClosedOnError");
                runOnWeakMainThread(new Runnable() {
                    @Override public void run() {
                        if (mVideoInCallFragment != null && mVideoInCallFragment.isVisible()) {
                            mVideoInCallFragment.showConnErrorTips(true);
                        }
                    }
                });
            }
        };
        GzbIMClient.getInstance().addConnChangeCallback(mConnChangeCallback);
    }

    /**
     * The anonymous callback holds a reference to this activity, so it must be removed in
     * onDestroy to release it from the IM client.
     */
    private void stopNetWorkMonitor() {
        if (mConnChangeCallback != null) {
            GzbIMClient.getInstance().removeConnChangeCallback(mConnChangeCallback);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While incoming: back sends the user to the home screen without ending the call screen,
        // volume keys silence ring and vibration, and the headset button answers.
        if (mCallType == 1) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                GzbAlertUtil.getInstance(CallActivity.this).stopRingAndVibrate();
            } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                GzbAlertUtil.getInstance(CallActivity.this).stopRingAndVibrate();
                // If answering fails, the incoming fragment stays up and only an error is logged.
                if (GzbVoIPClient.getInstance().sipCallModule().answerCall()) {
                    switchToInCall();
                } else {
                    Logger.e(TAG, "answer call failed");
                }

            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back leaves only once the call is answered. It first marks the fragment as going
                // back to main, then finishes.
                if (mCallType == 2) {
                    mVideoInCallFragment.setBackToMain(true);
                    finish();
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Volume keys adjust the voice-call stream and show the system volume UI.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                // During a call, the headset button hangs up.
                GzbVoIPClient.getInstance().sipCallModule().hangupCall();
            }
        }

        // Returning true consumes every key, including ones not matched above, so the superclass
        // never handles them.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause");
        // EmptyEvent is posted only while a current call exists.
        if(GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null)
            EventBus.getDefault().post(new EmptyEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.i(TAG, "onStop");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
        stopNetWorkMonitor();
    }

    @Override
    public void switchToInCall() {
        // Setting 2 moves key handling to the in-call branch. The action is reset to
        // answer_call_action before the fragment is shown.
        mCallType = 2;

        mVideoInCallFragment.setAction("answer_call_action");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.call_frame, mVideoInCallFragment, "inCallFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void backToMain() {
        // the float window stands for the call while it goes on; a tap brings its screen back
        final FloatWindowManager floatWindow = FloatWindowManager.getInstance(getApplicationContext());
        // A tap hides the float window and reopens this screen with call type 2 and
        // comeback_call_action. The app context is used because this activity finishes right
        // after.
        floatWindow.show(getApplicationContext(), R.layout.gzb_sip_call_float_window, R.id.sip_call_float_layout, R.string.qixin_incall);
        floatWindow.setFloatClickListener(new SipCallFloatWindowView.OnClickListener() {
            @Override
            public void click() {
                floatWindow.setFloatVisibility(View.GONE);
                getApplicationContext().startActivity(IntentUtils.openCall(getApplicationContext(), CallActivity.class, 2, mCallNumber, "comeback_call_action"));
            }
        });
        floatWindow.setFloatVisibility(View.VISIBLE);
        startActivity(new Intent(CallActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void openChat(GzbId contactGzbId) {
        StartActivityUtils.startChatActivity(contactGzbId, CallActivity.this);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Nothing to do on grant; the call screen is already set up.
     */
    public void audioGranted() {

    }

    public void audioDenied() {
        // Only a dialog is shown; the call screen itself is left as it is.
        GzbDialogUtils.showPermissionsDeniedDialog(this,
                getString(R.string.permission_microphone_dialog_content),
                null,
                null);
    }

    public void audioCustomRationale() {
        // Re-requests RECORD_AUDIO with the same code so the result returns through the same proxy
        // case.
        Permissions4M.get(this).requestOnRationale().requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}).requestCodes(new int[] {AUDIO_CODE}).request();
    }
}
