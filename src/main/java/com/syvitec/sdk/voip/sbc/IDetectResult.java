/*
 * Receives the SBC server that a detection found reachable.
 */
package com.syvitec.sdk.voip.sbc;

public interface IDetectResult {

    void onSuccess(SBCServer sbcServer);
}
