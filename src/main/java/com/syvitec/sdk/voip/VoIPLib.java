/*
 * Exposes the SIP engine as an Android Binder, forwarding nearly every call straight to a
 * NativeSipPhone. The engine is held in a static field, so the first VoIPLib built in a process
 * creates and initializes it, and later instances reuse it. Each instance also starts its own
 * handler thread and builds a CallManager. A call id (cid) returned by makeCall is the handle
 * passed to the answer, hold, hangup, video and query methods. deleteAcc is the one method that
 * combines steps: it clears stored registration data before asking the engine to unregister.
 */
package com.syvitec.sdk.voip;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.audio.MusicFocusable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.listener.INativePhoneListener;
import com.syvitec.sdk.voip.sbc.SBCServer;

/**
 * This class is just a proxy of NativeSipPhone, and has no business logic.
 *
 */
public class VoIPLib extends Binder {

    private static final String TAG = VoIPLib.class.getSimpleName();

    private Context mContext;
    /**
     * Shared by every VoIPLib instance in the process, so settings such as the phone listener or
     * audio focus callback apply to all of them.
     */
    private static NativeSipPhone mNativeSipPhone;
    private final CallManager mCallManager;

    private Handler mWorkHandler;

    public VoIPLib(Context ctx) {
        mContext = ctx;

        // Prepare a thread for VoIPLib to do work
        HandlerThread thread = new HandlerThread("VoIPLib work thread");
        thread.start();
        // The Handler is bound to the new thread's looper, so work posted to it runs there rather
        // than on the caller's thread.
        mWorkHandler = new Handler(thread.getLooper());

        mCallManager = new CallManager(mContext);

        // Initialize Voip engine
        if (mNativeSipPhone == null) {
            mNativeSipPhone = new NativeSipPhone(ctx);
            mNativeSipPhone.initSip("");
        }
    }

    public void setAudioFocusCb(MusicFocusable audioFoucs) {
        mNativeSipPhone.setAudioFocusCb(audioFoucs);
    }

    public void setPhoneListener(INativePhoneListener listener) {
        mNativeSipPhone.setPhoneListener(listener);
    }

    public SBCServer getSbcServer() {
        return mNativeSipPhone.getCurSBCServer();
    }

    /**
     * Package-private, like reconnect, isInited and isAccAdded, so only classes in this package
     * can drive registration directly.
     */
    void register(String acc, String pwd, String domain, String sbc, String port) {
        mNativeSipPhone.register(acc, pwd, domain, sbc, port);
    }

    void reconnect(String reason, String serverVer, String mainId, String subId, String cid) {
        mNativeSipPhone.reconnect(reason, serverVer, mainId, subId, cid);
    }

    public void deleteAcc() {
        // The stored registration snapshot is cleared even when the engine is not initialized;
        // unregAcc runs only once isInited reports true.
        SharePreHelper.clearSipRegisterSnapshort(mContext);
        if (mNativeSipPhone.isInited()) {
            mNativeSipPhone.unregAcc();
        }
    }

    public void activeAcc() {
        // activeAcc and unregister both toggle the registration flag of the existing account
        // rather than adding or removing it; deleteAcc is the path that removes it.
        mNativeSipPhone.setRegistration(true);
    }

    public void unregister() {
        mNativeSipPhone.setRegistration(false);
    }

    public boolean changeSBC(String serverIp, String port) {
        return mNativeSipPhone.changeSBC(serverIp, port);
    }

    /**
     * make a call
     * @param calleeTel
     * @return cid: call id which is use to identify a call
     */
    public int makeCall(String calleeTel) {
        // The returned cid identifies the call in every later per-call method here.
        return mNativeSipPhone.makeCall(calleeTel);
    }

    public boolean answerCall(int cid) {
        Logger.i(TAG, "answerCall, cid: " + cid);
        return mNativeSipPhone.answerCall(cid);
    }

    public boolean rejectCall(int cid, int reason) {
        return mNativeSipPhone.rejectCall(cid, reason);
    }

    public boolean holdCall(int cid) {
        return mNativeSipPhone.holdCall(cid);
    }

    public boolean holdCallWithReason(int cid, int reason) {
        return mNativeSipPhone.holdCallWithReason(cid, reason);
    }

    public boolean unholdCall(int cid) {
        return mNativeSipPhone.unholdCall(cid);
    }

    public boolean hangupCall(int cid) {
        return mNativeSipPhone.hangupCall(cid);
    }

    public void onHangup(int cid) {
        Logger.i(TAG, "onHangup, cid: " + cid);
        // Goes through a static NativeSipPhone method rather than the shared instance.
        NativeSipPhone.onHangup(cid);
    }

    public int getCallRole(int cid) { return mNativeSipPhone.getCallRole(cid); }

    public String getLocalTel(int cid) {
        return mNativeSipPhone.getLocalTel(cid);
    }

    public String getRemoteTel(int cid) {
        return mNativeSipPhone.getRemoteTel(cid);
    }

    public void ConfVideoConnect(int confId, boolean connect) {
        mNativeSipPhone.ConfVideoConnect(confId, connect);
    }

    public void SetIncomingCallVideoRenderer(int cid, Surface surface) {
        mNativeSipPhone.SetIncomingCallVideoRenderer(cid, surface);
    }

    public void SetVideoPreviewRenderer(int cid, Surface surface) {
        mNativeSipPhone.SetVideoPreviewRenderer(cid, surface);
    }

    public void LocalVideoSend(int cid, boolean enable, Surface surface) {
        mNativeSipPhone.LocalVideoSend(cid, enable, surface);
    }

    public boolean RemoteVideoShow(int cid, int displayHandleId, boolean needToShow, Surface surface) {
        Logger.i(TAG, "RemoteVideoShow, cid: " + cid + ", videoId: " + displayHandleId + ", on: " + needToShow);
        return mNativeSipPhone.RemoteVideoShow(cid, displayHandleId, needToShow, surface);
    }

    public boolean RemoteSlidesShow(int cid, int videoId, boolean enable, Surface surface) {
        Logger.i(TAG, "RemoteSlidesShow, cid: " + cid + ", videoId: " + videoId + ", on: " + enable);
        return mNativeSipPhone.RemoteSlidesShow(cid, videoId, enable, surface);
    }

    public void SwitchCamera(int cameraId) { mNativeSipPhone.SwitchCamera(cameraId); }

    public int confAdjustTxLevel(float txlevel) {
        // Always passes 0 as the first argument, as confAdjustRxLevel does, so callers cannot pick
        // another target.
        return mNativeSipPhone.confAdjustTxLevel(0, txlevel);
    }

    public int confAdjustRxLevel(float rxlevel) {
        return mNativeSipPhone.confAdjustRxLevel(0, rxlevel);
    }

    public void setCurrentServerVer(int mainVer, int subVer) {
        Logger.i(TAG, "setCurrentServerVer, mainVer: " + mainVer + ", subVer: " + subVer);
        mNativeSipPhone.setCurrentServerVer(mainVer, subVer);
    }

    public boolean sendDtmf(int callId, String str_char) { return mNativeSipPhone.sendDtmf(callId, str_char); }

    public boolean setSpeakerOn(boolean Speakeron) {
        return mNativeSipPhone.setSpeakerOn(Speakeron);
    }

    public int GetVoipNetQuality(int cid) { return mNativeSipPhone.GetVoipNetQuality(cid); }

    boolean isInited() {
        return mNativeSipPhone.isInited();
    }

    boolean isAccAdded() {
        return mNativeSipPhone.isAccAdded();
    }

    public void destroy() {
    }

    /**
     * Test-only registration.
     * Do not call this in product code
     * @deprecated
     */
    @Deprecated
    void testRegister() { mNativeSipPhone.testRegister(); }
}
