/*
 * Declares the events reported for an account id or a call id. These cover registration changes,
 * incoming and outgoing call progress, connection, holding and call end. They also cover remote
 * video or slides size and index, and failures that carry an error code. The methods from
 * onIncomingCall onward are annotated for the Android main thread.
 */
package com.syvitec.sdk.voip.listener;

import android.support.annotation.MainThread;

public interface INativePhoneListener {

    /**
     * register state change
     * @param accId the account id that state changed for
     * @param regState current account state after current call
     */
    void onRegStateChanged(int accId, int regState);


    @MainThread
    void onIncomingCall(int callId);

    /**
     * The Ext variants pass a string ext along with the call id of the matching event.
     */
    @MainThread
    void onIncomingCallWithExt(int callId, String ext);

    @MainThread
    void onCallerRequestTerminated(int callId);

    @MainThread
    void onCallerRequestTerminatedExt(int callId, String ext);

    @MainThread
    void onCallOut(int callId);

    @MainThread
    void onCalleeRinging(int callId);

    @MainThread
    public void onCallConnected(int callId);

    @MainThread
    void onCallConnectedWithExt(int callId, String ext);

    @MainThread
    void onHolding(int callId);

    @MainThread
    void onCallEnd(int callId);

    @MainThread
    void onRemoteVideo(int callId, int width, int height, int count, int currentVideoIndex);

    @MainThread
    void onRemoteSlides(int callId, int width, int height, int count, int currentVideoIndex);

    @MainThread
    void onCalleeRejected(int callId);

    @MainThread
    void onCalleeTemporarilyUnavailable(int callId);

    @MainThread
    void onCallerRequestTimeout(int callId);

    @MainThread
    void onAnswerFail(int callId, int errorCode);

    @MainThread
    void onHangup(int callId);

    @MainThread
    void onHangupFail(int callId, int errorCode);

    @MainThread
    void onCallDisconnect(int callId, int errorCode);

    @MainThread
    void onVideoSendFail(int callId, int errorCode);


}
