/*
 * Wraps a native SIP library behind Java methods for registering an account, placing and
 * controlling calls, and rendering call video, and passes call and registration events on to one
 * listener. Init, destroy, account registration and SBC switching are posted to a main-looper
 * Handler, so they run one at a time in posting order. Query and call-control methods go straight
 * to native code on the caller's thread. Registration first runs SBC detection; the detected
 * server is set through JNI_SetSBC and then the account is added or modified, and mCurSBCServer
 * and isSBCAdded keep that choice until unregAcc clears them. The static setup, teardown and
 * registration callbacks switch audio mode, Bluetooth SCO and audio focus, and they share the
 * saved mode in oldAudioMode.
 */
package com.syvitec.sdk.voip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.widget.Toast;

import com.syvitec.sdk.utils.audio.MusicFocusable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.listener.INativePhoneListener;
import com.syvitec.sdk.voip.sbc.IDetectResult;
import com.syvitec.sdk.voip.sbc.SBCDetectManager;
import com.syvitec.sdk.voip.sbc.SBCServer;

import org.pjsip.pjsua.Callback;

/**
 * @brief NativeSipPhone实现SIP协议上的基本功能，如注册、呼叫、接听、挂断。
 * 参考此类的实现，可以增加其他功能，如 会议 ，呼叫保持、 呼叫转移、 3方会议。
 */


public class NativeSipPhone {
    private static final String TAG = NativeSipPhone.class.getSimpleName();
    /**
     * Shared by every instance, so setPhoneListener replaces it for all of them; each static event
     * method checks it for null and drops the event while it is unset.
     */
    private static INativePhoneListener mNativePhoneListener;
    /**
     * Target of the timer and clock-rate wrappers and of on_set_micro_source; while it is null
     * those wrappers return -1 and on_set_micro_source does nothing.
     */
    private static Callback mCallback;
    /**
     * Static so the static audio callbacks can reach the AudioManager; each constructor call
     * overwrites it with the newest context.
     */
    private static Context mContext;
    /**
     * Main-looper handler whose runnables run one at a time in posting order, so a regAcc posted
     * before setRegistration has already stored mSipAccId when the later runnable checks it.
     */
    private static Handler mMainHandler;
    /**
     * SIP account id, -1 while no account is added.
     */
    private volatile int mSipAccId = -1;

    /**
     * Audio mode saved before call audio is set up, or -1 when none is saved; whichever of
     * onRegStateChanged (state 498, errcode 1) and on_setup_audio runs first saves it, and
     * on_teardown_audio restores it and resets it to -1.
     */
    private static int oldAudioMode = -1;
    /**
     * Created once per process by the first constructor; later instances reuse it even when they
     * are built with another context.
     */
    private static gzbVoIPAudioManager voipAudioManager = null;

    /**
     * Must run before any static audio callback that touches mContext or voipAudioManager, since
     * both start as null.
     */
    public NativeSipPhone(Context context) {
        this.mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        Logger.i(TAG, "construct voipAudioManager is null?" + (voipAudioManager == null));
        if (voipAudioManager == null) {
            voipAudioManager = gzbVoIPAudioManager.create(context);
        }
    }

    /**
     * Relies on the shared audio manager that the constructor creates, so it must be called only
     * after an instance exists.
     */
    public void setAudioFocusCb(MusicFocusable audioFocusCb) {
        voipAudioManager.setAudioFocusCb(audioFocusCb);
    }

    /**
     * set Phone Listener
     *
     * @param listener
     */
    void setPhoneListener(INativePhoneListener listener) {
        mNativePhoneListener = listener;
    }

    /**
     * on RegStateChanged
     *
     * @param state   state
     * @param errcode errcode
     */
    static void onRegStateChanged(int state, int errcode) {
        // State 498 with errcode 1 saves the current audio mode unless one is already saved, so a
        // later on_teardown_audio can restore it.
        if (498 == state && 1 == errcode) {
            if (-1 == oldAudioMode) {
                AudioManager am = (AudioManager) mContext.getApplicationContext().getSystemService(mContext.AUDIO_SERVICE);
                oldAudioMode = am.getMode();
                Logger.d(TAG, "audioModeDbg onRegStateChanged. save Current audio mode:" + oldAudioMode);
            }
        }
        // The same condition also requests audio focus; a refusal is only logged, and the event is
        // still forwarded.
        if (498 == state && 1 == errcode) {
            if (!voipAudioManager.voipRequestAudioFocus()) {
                Logger.e(TAG, "onRegStateChanged - voipRequestAudioFocus error");
            }
        }

        // State 498 with errcode 0 gives audio focus back; every other state and errcode pair
        // leaves the audio state alone and is only forwarded.
        if (498 == state && 0 == errcode) {
            voipAudioManager.voipAbandonAudioFocus();
        }

        if (null != mNativePhoneListener) {
            mNativePhoneListener.onRegStateChanged(state, errcode);
        }
    }

    /**
     * onIncomingCall
     *
     * @param cid cid
     */
    static void onIncomingCall(int cid) {
        // Like the other event methods below, it logs and forwards the values unchanged; nothing
        // is queued, so events that arrive before setPhoneListener are lost.
        Logger.i(TAG, "onIncomingCall, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onIncomingCall(cid);
        }
    }

    /**
     * onIncomingCallWithExt
     *
     * @param cid cid
     * @param ext ext
     */
    static void onIncomingCallWithExt(int cid, String ext) {
        Logger.i(TAG, "onIncomingCallWithExt: " + cid + ", ext: " + ext);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onIncomingCallWithExt(cid, ext);
        }
    }

    /**
     * onCallout
     *
     * @param cid cid
     */
    static void onCallout(int cid) {
        Logger.i(TAG, "onCallout, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCallOut(cid);
        }
    }

    /**
     * onCalleeRinging
     *
     * @param cid cid
     */
    static void onCalleeRinging(int cid) {
        Logger.i(TAG, "onCalleeRinging, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCalleeRinging(cid);
        }
    }

    /**
     * onCalleeRejected
     *
     * @param cid cid
     */
    static void onCalleeRejected(int cid) {
        Logger.i(TAG, "onCalleeRejected, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCalleeRejected(cid);
        }
    }

    /**
     * onCallerRequestTerminated
     *
     * @param cid cid
     */
    static void onCallerRequestTerminated(int cid) {
        Logger.i(TAG, "onCallerRequestTerminated, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCallerRequestTerminated(cid);
        }
    }

    /**
     * onCallerRequestTerminatedExt
     *
     * @param cid cid
     * @param ext ext
     */
    static void onCallerRequestTerminatedExt(int cid, String ext) {
        Logger.i(TAG, "onCallerRequestTerminatedExt cid:" + cid + ", ext: " + ext);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCallerRequestTerminatedExt(cid, ext);
        }
    }

    /**
     * onCallerRequestTimeout
     *
     * @param cid cid
     */
    static void onCallerRequestTimeout(int cid) {
        Logger.i(TAG, "onCallerRequestTimeout, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCallerRequestTimeout(cid);
        }
    }

    /**
     * onCalleeTemporarilyUnavailable
     *
     * @param cid cid
     */
    static void onCalleeTemporarilyUnavailable(int cid) {
        Logger.i(TAG, "onCalleeTemporarilyUnavailable, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCalleeTemporarilyUnavailable(cid);
        }
    }

    /**
     * onCallConnected
     *
     * @param cid cid
     */
    static void onCallConnected(int cid) {
        Logger.i(TAG, "onCallConnected, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCallConnected(cid);
        }
    }

    /**
     * onCallConnectedWithExt
     *
     * @param cid
     * @param ext
     */
    static void onCallConnectedWithExt(int cid, String ext) {
        Logger.i(TAG, "onCallConnectedWithExt, cid: " + cid + ", ext: " + ext);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCallConnectedWithExt(cid, ext);
        }
    }

    /**
     * onHolding
     *
     * @param cid cid
     */
    static void onHolding(int cid) {
        Logger.i(TAG, "onHolding, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onHolding(cid);
        }
    }

    /**
     * onCallEnd
     *
     * @param cid cid
     */
    static void onCallEnd(int cid) {
        Logger.i(TAG, "onCallEnd, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCallEnd(cid);
        }
    }

    /**
     * onCallDisconnect
     *
     * @param cid     cid
     * @param errcode errcode
     */
    static void onCallDisconnect(int cid, int errcode) {
        Logger.i(TAG, "onCallDisconnect, cid: " + cid + ", code: " + errcode);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onCallDisconnect(cid, errcode);
        }
    }

    /**
     * onAnswerFail
     *
     * @param cid     cid
     * @param errcode errcode
     */
    static void onAnswerFail(int cid, int errcode) {
        Logger.i(TAG, "onAnswerFail, cid: " + cid + ", code: " + errcode);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onAnswerFail(cid, errcode);
        }
    }

    @Deprecated
    static void onHangup(int cid) {
        Logger.i(TAG, "onHangup, cid: " + cid);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onHangup(cid);
        }
    }

    /**
     * onHangupFail
     *
     * @param cid     cid
     * @param errcode errcode
     */
    public static void onHangupFail(int cid, int errcode) {
        // Public, unlike the other event methods, so code outside the package can also raise this
        // event.
        Logger.i(TAG, "onHangupFail, cid: " + cid + ", code: " + errcode);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onHangupFail(cid, errcode);
        }
    }

    /**
     * onRemoteVideo
     *
     * @param cid     cid
     * @param reqId   reqId
     * @param enabled enabled
     * @param cx      cx
     * @param cy      cy
     */
    static void onRemoteVideo(int cid, int reqId, int enabled, int cx, int cy) {
        Logger.i(TAG, "onRemoteVideo, cid: " + cid + ", videoId: " + reqId + ", on: " + enabled + ", W*h: " + cx + "*" + cy);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onRemoteVideo(cid, reqId, enabled, cx, cy);
        }
    }

    /**
     * onRemoteSlides
     *
     * @param cid     cid
     * @param reqId   reqId
     * @param enabled enabled
     * @param cx      cx
     * @param cy      cy
     */
    static void onRemoteSlides(int cid, int reqId, int enabled, int cx, int cy) {
        Logger.i(TAG, "onRemoteSlides, cid: " + cid + ", videoId: " + reqId + ", on: " + enabled + ", W*h: " + cx + "*" + cy);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onRemoteSlides(cid, reqId, enabled, cx, cy);

        }
    }

    /**
     * onVideoSendFail
     *
     * @param cid    cid
     * @param reason reason
     */
    static void onVideoSendFail(int cid, int reason) {
        Logger.i(TAG, "onVideoSendFail, cid: " + cid + ", errorCode: " + reason);
        if (null != mNativePhoneListener) {
            mNativePhoneListener.onVideoSendFail(cid, reason);
        }
    }

    /**
     * Only logs; this event is never forwarded to the listener.
     */
    static void OnNetworkErr(int cid) {
        Logger.i(TAG, "OnNetworkErr");
    }

    /**
     * Delegates timer scheduling to mCallback and returns its result unchanged, or -1 when no
     * callback is set; timer_cancel_wrapper follows the same rule.
     */
    static int timer_schedule_wrapper(int timerId, int ms, int timertype) {
        if ( mCallback != null) {
            return mCallback.timer_schedule(timerId, ms, timertype);
        } else {
            return -1;
        }
    }

    static int timer_cancel_wrapper(int tid, int timer_type) {
        if (mCallback != null) {
            return mCallback.timer_cancel(tid, timer_type);
        }
        return -1;
    }

    /**
     * Returns the callback's result for payload type pt, or -1 when no callback is set.
     */
    static int on_validate_audio_clock_rate(int pt) {
        if ( mCallback != null) {
            return mCallback.on_validate_audio_clock_rate(pt);
        } else {
            return -1;
        }
    }

    /**
     * Switches the device into communication mode and, when a Bluetooth headset is present, routes
     * audio through SCO before starting the audio manager; with a headset it sleeps on the calling
     * thread for up to about 3000 ms (2000 ms of polling plus 1000 ms after SCO start).
     */
    static void on_setup_audio(boolean ptimeMismatch) {
        Logger.d(TAG, "on_setup_audio");
        AudioManager audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(mContext.AUDIO_SERVICE);
        int audioMode = audioManager.getMode();
        // Saves the mode only if onRegStateChanged has not already saved one, so the mode from
        // before any call change is the one kept.
        if (-1 == oldAudioMode) {
            oldAudioMode = audioMode;
            Logger.d(TAG, "audioModeDbg on_setup_audio. save audio mode:" + oldAudioMode);
        }

        // a2dpStatus is never read from Android O on and stays false there; it is only logged.
        boolean a2dpStatus = false;
        boolean isMusicActive = true;
        boolean isBluetoothAvailable = voipAudioManager.isBluetoothHeadsetAvailable();
        if (isBluetoothAvailable) {
            // wait up to 2s for music playback to stop before switching to SCO
            for (int i = 0; i < 2000; i += 100) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    a2dpStatus = audioManager.isBluetoothA2dpOn();
                }
                isMusicActive = audioManager.isMusicActive();
                Logger.d(TAG, "bluetooth isBluetoothA2dpOn " + a2dpStatus + " isMusicActive " + isMusicActive);
                // The sleep comes before the music check, so every pass waits 100 ms. i runs 0,
                // 100, ..., 1900, which gives at most 20 passes and 2000 ms, and at least one 100
                // ms wait even when music has already stopped.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!isMusicActive) {
                    break;
                }
            }
        }

        // Mode and speaker change only when the device is not already in communication mode, so a
        // speaker state set during an existing communication mode is kept.
        if (AudioManager.MODE_IN_COMMUNICATION != audioMode) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Logger.d(TAG, "audioModeDbg on_setup_audio,audio mode switched from " + audioMode + " to " + audioManager.getMode());

            audioManager.setSpeakerphoneOn(false);
        }

        // The fixed 1000 ms wait after starting SCO gives the link time to come up before
        // start_auto; the outcome of the SCO start is not checked.
        if (isBluetoothAvailable) {
            audioManager.startBluetoothSco();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (null != voipAudioManager) {
            voipAudioManager.start_auto();
        }
    }

    /**
     * Undoes on_setup_audio: waits for music to stop, stops the audio manager and SCO, then
     * restores the saved mode.
     */
    static void on_teardown_audio() {
        Logger.d(TAG, "on_teardown_audio");
        AudioManager audioManager = (AudioManager) mContext.getApplicationContext().getSystemService(mContext.AUDIO_SERVICE);
        for (int i = 0; i < 2000; i += 100) {
            boolean isMusicActive = audioManager.isMusicActive();
            Logger.d(TAG, "bluetooth isMusicActive " + isMusicActive);
            // Here the check comes before the sleep, so teardown does not wait at all when music
            // has already stopped; otherwise it makes at most 20 checks, 100 ms apart.
            if (!isMusicActive) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (null != voipAudioManager) {
            voipAudioManager.stop_auto();
        }
        // SCO is stopped and switched off every time, even when setup found no headset.
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);

        // Restores the mode only when one was saved, then resets the marker to -1 so the next
        // registration or setup saves a fresh one. For example, a saved MODE_NORMAL with a current
        // MODE_IN_COMMUNICATION sets MODE_NORMAL back.
        if (-1 != oldAudioMode) {
            int curAudioMode = audioManager.getMode();
            if (oldAudioMode != curAudioMode) {
                audioManager.setMode(oldAudioMode);
                Logger.d(TAG, "audioModeDbg,on_teardown_audio. set audio mode:" + oldAudioMode);
            }
            oldAudioMode = -1;
        }
    }

    /**
     * @brief on_set_micro_source 由C++层回调此函数，转发给已设置的回调
     */
    static void on_set_micro_source() {
        if (mCallback != null)
            mCallback.on_set_micro_source();
    }

    /**
     * is sip inited
     *
     * @return
     */
    boolean isInited() {
        return JNI_IsInited();
    }

    /**
     * init sip
     *
     * @param sipPort sipPort
     */
    void initSip(final String sipPort) {
        Logger.d(TAG, "initSip");
        // Runs on the main thread, so the Toast below can be raised from any calling thread; the
        // proxy list is cleared and ICE with RTCP is enabled before JNI_Init.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {

                removeAllOutboundProxy();
                enableICE(true, true);

                // Failure is reported only through the Toast; the caller gets no result and has to
                // poll isInited.
                if (!JNI_Init(mContext, "")) {
                    Toast.makeText(mContext, "免费电话初始化失败，请联系小宝\r\nFailed to Init Voip\r\nContact Online-service please", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

    }

    void destroy() {
        // Posted, so destroy runs after any init or account work already queued on the main
        // handler.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                JNI_Destroy();
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and stores the returned id as it is, so a negative
     * result leaves isAccAdded false.
     */
    int addAcc(String sipServer, String proxyServer, String sipAccount, String authAccount) {
        mSipAccId = JNI_addAcc(sipServer, proxyServer, sipAccount, authAccount);
        return mSipAccId;
    }

    /**
     * Helper method to add a new account.
     *
     * @param sipServer    sipServer
     * @param sipAccount   sipAccount
     * @param authAccount  authAccount
     * @param passwd       passwd
     */
    void regAcc(final String sipServer, final String sipAccount, final String authAccount, final String passwd) {
        // mSipAccId changes only when this runnable runs, so isAccAdded stays false right after
        // regAcc returns, and it stays false if the native result is negative.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Add new account.
                mSipAccId = JNI_RegAcc(sipServer, sipAccount, authAccount, passwd);
            }
        });
    }

    /**
     * unregAcc
     */
    void unregAcc() {
        // Checked on the caller's thread before posting; an id that a still-queued regAcc has not
        // yet stored is not seen, so such a call returns without unregistering.
        if (!isAccAdded()) {
            Logger.d(TAG, "unregAcc error( mSipAccId < 0)");
            return;
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                JNI_UnregAcc(mSipAccId);
                mSipAccId = -1;
                // Clearing the SBC state makes the next register run SBC detection again instead
                // of reusing the old server.
                mCurSBCServer = null;
                isSBCAdded = false;
            }
        });
    }

    /**
     * modify account
     */
    void modifyAcc(final int accIdx, final String sipServer) {
        // Posts accIdx as it is given, without checking that it refers to an added account.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                JNI_ModifyAcc(accIdx, sipServer);
            }
        });
    }

    boolean isAccAdded() {
        // Any negative id, including the -1 held before an account is added and after unregAcc,
        // means no account.
        return mSipAccId >= 0;
    }

    public SBCServer getCurSBCServer() {
        return mCurSBCServer;
    }

    void setRegistration(final boolean bRegist) {

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable, after any earlier posted regAcc has stored its id.
                if (!isAccAdded()) {
                    Logger.d(TAG, "setRegistration error( mSipAccId < 0)");
                    return;
                }
                JNI_SetRegistration(mSipAccId, bRegist);
            }
        });
    }

    /**
     * Returns -1 when no account is added, -2 when audio focus is refused, and otherwise the
     * native result. If the native call returns a negative value, for example -1, focus is
     * released before that value is returned, so focus is not kept without a call.
     */
    int makeCall(String dest) {
        int rc = -1;
        if (!isAccAdded()) {
            Logger.d(TAG, "makeCall error( mSipAccId < 0)");
        } else {
            if (!voipAudioManager.voipRequestAudioFocus()) {
                Logger.e(TAG, "voipRequestAudioFocus error");
                rc = -2;
            } else {
                rc = JNI_MakeCall(mSipAccId, dest);
                if (rc < 0) {
                    voipAudioManager.voipAbandonAudioFocus();
                }
            }
        }
        return rc;
    }

    /**
     * These call-control and query methods call native code directly on the caller's thread,
     * without the account check or posting used above.
     */
    boolean answerCall(int cid) {
        return JNI_AnswerCall(cid);
    }

    boolean rejectCall(int cid, int status) {
        return JNI_RejectCall(cid, status);
    }

    boolean holdCall(int cid) {
        return JNI_HoldCall(cid);
    }

    boolean holdCallWithReason(int cid, int reason) {
        return JNI_HoldCallWithReason(cid, reason);
    }

    boolean unholdCall(int cid) {
        return JNI_UnholdCall(cid);
    }

    boolean hangupCall(int cid) {
        return JNI_HangupCall(cid);
    }

    boolean blindXfer(int cid, String other) {
        return JNI_BlindXfer(cid, other);
    }

    boolean consultXfer(int cid, int other) {
        return JNI_ConsultXfer(cid, other);
    }

    boolean sendDtmf(int cid, String digits) {
        return JNI_SendDtmf(cid, digits);
    }

    boolean playFile(int cid, String file) {
        return JNI_PlayFile(cid, file);
    }

    String getLocalTel(int cid) {
        return JNI_GetLocalTel(cid);
    }

    String getRemoteTel(int cid) {
        return JNI_GetRemoteTel(cid);
    }

    /**
     * Passes mSipAccId even when it is -1 and returns the native result unchanged;
     * getLastCallStatusCode does the same.
     */
    int getAccStatusCode() {
        return JNI_GetAccStatusCode(mSipAccId);
    }

    int getLastCallStatusCode() {
        return JNI_GetLastCallStatusCode(mSipAccId);
    }

    int getCallState(int cid) {
        return JNI_GetCallState(cid);
    }

    int getCallRole(int cid) {
        return JNI_GetCallRole(cid);
    }

    int getAccCount() {
        return JNI_GetAccCount();
    }

    int getInCallCount() {
        return JNI_GetInCallCount();
    }

    /**
     * adjust the transmit level of the call
     *
     * @param vol vol
     * @return
     */
    int confAdjustTxLevel(int cid, float vol) {
        return JNI_ConfAdjustTxLevel(cid, vol);
    }

    /**
     * adjust the receive level of the call
     * @param vol
     * @return
     */
    int confAdjustRxLevel(int cid, float vol) {
        return JNI_ConfAdjustRxLevel(cid, vol);
    }

    void enableICE(boolean bEnable, boolean bEnableRTCP) {
        Logger.d(TAG, "enableICE, bEnable " + bEnable + " bEnableRTCP " + bEnableRTCP);
        JNI_EnableICE(bEnable, bEnableRTCP);
    }

    void setCurrentServerVer(int major, int minor) {
        JNI_SetCurrentServerVer(major, minor);
    }

    void ConfVideoConnect(int cid, boolean connect) {
        JNI_ConfVideoConnect(cid, connect);
    }

    /**
     * true selects SPEAKER_PHONE and false selects NONE; the boolean result comes from the audio
     * manager.
     */
    boolean setSpeakerOn(boolean on) {
        if (on) {
            return voipAudioManager.selectAudioDevice(gzbVoIPAudioManager.AudioDevice.SPEAKER_PHONE);
        } else {
            return voipAudioManager.selectAudioDevice(gzbVoIPAudioManager.AudioDevice.NONE);
        }
    }

    void SetIncomingCallVideoRenderer(int cid, Surface surface) {
        JNI_SetIncomingCallVideoRenderer(cid, surface);
    }

    /**
     * Set video preview renderer display for the call
     * @param cid The call ID.
     * @param surface Preview surface
     */
    void SetVideoPreviewRenderer(int cid, Surface surface) {
        JNI_SetVideoPreviewRenderer(cid, surface);
    }

    void LocalVideoSend(int cid, boolean bLocalVideoEnable, Surface sur) {
        JNI_LocalVideoSend(cid, bLocalVideoEnable, sur);
    }

    boolean RemoteVideoShow(int cid, int on, boolean bConfVideo, Surface sur) {
        return JNI_RemoteVideoShow(cid, on, bConfVideo, sur);
    }

    boolean RemoteSlidesShow(int cid, int on, boolean bConfVideo, Surface sur) {
        return JNI_RemoteSlidesShow(cid, on, bConfVideo, sur);
    }

    void SwitchCamera(int cid) {
        JNI_SwitchCamera(cid);
    }

    /**
     * addOutboundProxy
     *
     * @param sipServer outbound proxy uri
     */
    void addOutboundProxy(String sipServer) {
        Logger.d(TAG, "addOutboundProxy is called uri " + sipServer);
        JNI_AddOutboundProxy(sipServer);
    }

    void removeAllOutboundProxy() {
        Logger.d(TAG, "removeAllOutboundProxy");
        JNI_RemoveAllOutboundProxy();
    }

    int GetVoipNetQuality(int cid) {
        return JNI_GetVoipNetQuality(cid);
    }

    /**
     * Returns true once detection has started, not when the switch is done; it returns false only
     * when no account is added or the stack is not inited.
     */
    boolean changeSBC(String sbcServer, String sbcName) {
        boolean result = false;
        if (!isAccAdded()) {
            Logger.e(TAG, "changeSBC failed, mSipAccId is error, add account first.");
            return result;
        }

        if (!isInited()) {
            Logger.e(TAG, "changeSBC failed, sip is not inited.");
            return result;
        }

        result = true;
        Logger.i(TAG, "changeSBC, detect SBC first");
        // Detection receives the current server for comparison and 5 as its third argument, where
        // register passes Integer.MAX_VALUE and reconnect passes 3.
        SBCDetectManager.getInstance().detect(sbcServer, mCurSBCServer, 5, new IDetectResult() {
            @Override
            public void onSuccess(SBCServer sbcServer) {
                // A result with no host is ignored, leaving the current SBC and registration as
                // they were.
                if (sbcServer != null && !TextUtils.isEmpty(sbcServer.getHost())) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Compared on the main thread, so this check and the mCurSBCServer
                            // update below do not interleave with register or reconnect runnables.
                            if (!sbcServer.equals(mCurSBCServer)) {
                                Logger.i(TAG, "changeSBC, try to register to " + sbcServer.toString());

                                // The SBC address is built as sip:host:port, so host h and port
                                // 5060 give sip:h:5060; the account is then modified with sbcName.
                                JNI_SetSBC(sbcServer.getType(), "sip:" + sbcServer.getHost() + ":" + sbcServer.getPort(), sbcName);

                                isSBCAdded = true;
                                JNI_ModifyAcc(mSipAccId, sbcName);
                                mCurSBCServer = sbcServer;
                            } else {
                                Logger.i(TAG, "reconnect, SBC is not changed, just keep alive.");
                                // With the same server, registration is only switched on again,
                                // and only if the account still exists.
                                if (mSipAccId < 0) {
                                    Logger.i(TAG, "no sip account added before. do NOTHING");
                                } else {
                                    JNI_SetRegistration(mSipAccId, true);
                                }
                            }
                        }
                    });
                }
            }
        });

        return result;
    }

    private int sbcIndex = 0;

    @Deprecated
    public void testRegister() {
        register("sip:203.0.113.10:5069", "sip.example", "testuser", "testuser", "password");
    }

    private boolean isSBCAdded = false;
    private SBCServer mCurSBCServer = null;
    /**
     * SBC detection runs until an SBC has been set (again after unregAcc). After that, register only
     * adds the account when none exists, or otherwise turns registration back on.
     */
    void register(String sbcServer, String sipServer, String sipAccount, String authAccount, String passwd) {
        // isSBCAdded is false at the start and after unregAcc, so detection runs only then, with
        // Integer.MAX_VALUE as its third argument.
        if (!isSBCAdded) {
            Logger.i(TAG, "register, detect SBC first");
            SBCDetectManager.getInstance().detect(sbcServer, mCurSBCServer, Integer.MAX_VALUE, new IDetectResult() {
                @Override
                public void onSuccess(SBCServer sbcServer) {
                    if (sbcServer != null && !TextUtils.isEmpty(sbcServer.getHost())) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i(TAG, "register, try to register to " + sbcServer.toString());
                                // Here the SBC is set with sipServer, and the account is
                                // registered directly through JNI_RegAcc because this already runs
                                // on the main thread; regAcc would post a second runnable.
                                JNI_SetSBC(sbcServer.getType(), "sip:" + sbcServer.getHost() + ":" + sbcServer.getPort(), sipServer);
                                isSBCAdded = true;
                                mSipAccId = JNI_RegAcc(sipServer, sipAccount, authAccount, passwd);
                                mCurSBCServer = sbcServer;
                            }
                        });
                    }
                }
            });
        } else {
            // No detection on this path: mCurSBCServer is kept, and only the account is added or
            // its registration turned back on.
            if (!isAccAdded()) {
                regAcc(sipServer, sipAccount, authAccount, passwd);
            } else {
                setRegistration(true);
            }
        }
    }

    void reconnect(String sbcServer, String sipServer, String sipAccount, String authAccount, String passwd) {
        Logger.i(TAG, "reconnect, detect SBC first");
        // Both servers are required; empty credentials are checked only after a new SBC has been
        // set.
        if (TextUtils.isEmpty(sbcServer) || TextUtils.isEmpty(sipServer)) {
            Logger.e(TAG, "sbcServer or sipServer is empty");
            return;
        }

        SBCDetectManager.getInstance().detect(sbcServer, mCurSBCServer, 3, new IDetectResult() {
            @Override
            public void onSuccess(SBCServer sbcServer) {
                if (sbcServer != null && !TextUtils.isEmpty(sbcServer.getHost())) {
                    // Compared on the detect callback's thread before posting, unlike changeSBC,
                    // which compares inside the posted runnable.
                    if (!sbcServer.equals(mCurSBCServer)) {
                        Logger.i(TAG, "reconnect, try to register to " + sbcServer.toString());
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                JNI_SetSBC(sbcServer.getType(), "sip:" + sbcServer.getHost() + ":" + sbcServer.getPort(), sipServer);
                                isSBCAdded = true;
                                mCurSBCServer = sbcServer;

                                // With missing credentials the new SBC stays set, but no account
                                // is added or modified.
                                if (TextUtils.isEmpty(sipAccount) || TextUtils.isEmpty(authAccount) || TextUtils.isEmpty(passwd)) {
                                    Logger.e(TAG, "sipAccount or authAccount or passwd is empty");
                                    return;
                                }

                                // An existing account is modified to sipServer; otherwise a new
                                // one is registered and its id stored.
                                if (mSipAccId < 0) {
                                    mSipAccId = JNI_RegAcc(sipServer, sipAccount, authAccount, passwd);
                                } else {
                                    JNI_ModifyAcc(mSipAccId, sipServer);
                                }
                            }
                        });
                    } else {
                        Logger.i(TAG, "reconnect, SBC is not changed, just keep alive.");
                        if (mSipAccId < 0) {
                            Logger.i(TAG, "no sip account added before. do NOTHING");
                        } else {
                            // setRegistration posts and checks the account again on the main
                            // thread.
                            setRegistration(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * These natives are backed by the library that the static initializer loads at class
     * initialization, so it is loaded before any of them can be called.
     */
    private native boolean JNI_Init(Context ctx, String sipPort);

    private native boolean JNI_IsInited();

    private native void JNI_Destroy();

    private native void JNI_setUaName(String uaName);

    private native int JNI_addAcc(String clientId, String comment, String sipServer, String sipAccount);

    private native int JNI_RegAcc(String sipServer, String sipAccount, String authAccount, String passwd);

    @Deprecated
    private native boolean JNI_ModifyAcc(int accIdx, String sipServer);

    private native int JNI_UnregAcc(int accIdx);

    private native int JNI_SetRegistration(int accIdx, boolean bRegist);

    private native int JNI_MakeCall(int accIdx, String dest);

    private native boolean JNI_AnswerCall(int cid);

    private native boolean JNI_RejectCall(int cid, int status);

    private native boolean JNI_HoldCall(int cid);

    private native boolean JNI_HoldCallWithReason(int cid, int reason);

    private native boolean JNI_UnholdCall(int cid);

    private native boolean JNI_HangupCall(int cid);

    private native boolean JNI_BlindXfer(int cid, String other);

    private native boolean JNI_ConsultXfer(int cid, int other);

    private native boolean JNI_SendDtmf(int cid, String digits);

    private native boolean JNI_PlayFile(int cid, String file);

    private native String JNI_GetLocalTel(int cid);

    private native String JNI_GetRemoteTel(int cid);

    private native int JNI_GetAccStatusCode(int accIdx);

    private native int JNI_GetLastCallStatusCode(int accIdx);

    private native int JNI_GetCallState(int cid);

    private native int JNI_GetCallRole(int cid);

    private native int JNI_GetAccCount();

    private native int JNI_GetInCallCount();

    private native int JNI_ConfAdjustTxLevel(int cid, float vol);

    private native int JNI_ConfAdjustRxLevel(int cid, float vol);

    private native void JNI_EnableICE(boolean bEnable, boolean bEnableRtcp);

    private native void JNI_SetCurrentServerVer(int major, int minor);

    private native boolean JNI_ConfVideoConnect(int cid, boolean connect);

    private native boolean JNI_SetIncomingCallVideoRenderer(int cid, Surface sur);

    private native boolean JNI_SetVideoPreviewRenderer(int cid, Surface sur);

    private native boolean JNI_LocalVideoSend(int cid, boolean bLocalVideoEnable, Surface sur);

    private native boolean JNI_RemoteVideoShow(int cid, int on, boolean bConfVideo, Surface sur);

    private native boolean JNI_RemoteSlidesShow(int cid, int on, boolean bConfVideo, Surface sur);

    private native boolean JNI_SwitchCamera(int cid);

    private native void JNI_AddOutboundProxy(String publicAddr);

    private native void JNI_RemoveAllOutboundProxy();

    public static native String JNI_GetCallDump(int cid);

    public static native int JNI_GetVoipNetQuality(int cid);

    /**
     * sbcServer receives the sip:host:port string built by the callers above.
     */
    private native boolean JNI_SetSBC(int sbcType, String sbcServer, String sipServer);

    public static native void JNI_SdcardPath(String absPath);

    public static native void JNI_pj_timer_fire(int timerid);

    public static native void JNI_SetWriteLogFile(boolean isGzbSdk);

    /**
     * Hang-up codes share 0, 1 and 10 with HoldCallReason under the same names, but 2 differs: it
     * is UNSUPPORTED_NET here and AUDIOBUSY there.
     */
    public final class HangUpReason {
        public static final int UNKNOWN = 10;
        public static final int BYUSER = 0;
        public static final int GSMTALKING = 1;
        public static final int UNSUPPORTED_NET = 2;
        public static final int VOIPTALKING = 3;
        public static final int AUDIOBUSY = 4;
    }

    public final class HoldCallReason {
        /**
         * NO_REASON is the only negative code in either reason class.
         */
        public static final int NO_REASON = -1;
        public static final int UNKNOWN = 10;
        public static final int BYUSER = 0;
        public static final int GSMTALKING = 1;
        public static final int AUDIOBUSY = 2;
    }

    static {
        // Runs once at class initialization, so the library is loaded before any native method,
        // the static ones included, is called.
        System.loadLibrary("ntxsip");/*动态库注册*/
        // File logging is switched on for every process that loads this class, before any instance
        // exists.
        JNI_SetWriteLogFile(true);
    }

}
