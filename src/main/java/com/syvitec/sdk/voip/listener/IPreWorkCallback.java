/*
 * Callback with hooks for work before a call, before accept and before reject.
 */
package com.syvitec.sdk.voip.listener;

public interface IPreWorkCallback extends ICallback {

    public void preWork();

    public void preAccept();

    public void preReject();
}
