/*
 * Callbacks for call state changes, disconnection with an optional status and reason, and answer
 * or hangup results.
 */
package com.syvitec.sdk.voip.listener;

import com.syvitec.sdk.voip.CallState;

public interface ICallCallback extends ICallback {
    void onCallState(CallState callState);

    void onCallState(CallState callState, String from);

    void onCallDisconnected(CallState callState);

    void onCallDisconnected(CallState callState, int status, String reason);

    void onAnswerFail();

    void onHangup();

    void onHangupFail();
}
