package com.syvitec.sdk.voip.listener;

/**
 * Registration-only listener with the same signature as INativePhoneListener.onRegStateChanged.
 */
public interface IRegChangeCallback {

    /**
     * @param accId the account id that state changed for
     * @param regState current account state after current call
     */
    public void onRegStateChanged(int accId, int regState);
}
