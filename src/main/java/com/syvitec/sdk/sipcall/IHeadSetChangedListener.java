/*
 * Callbacks for headset changes: Bluetooth headset connected or disconnected, and wired headset
 * unplugged or plugged in.
 */
package com.syvitec.sdk.sipcall;

public interface IHeadSetChangedListener {

    public void onBtHeadSetConnected();

    public void onBtHeadSetDisconnected();

    public void onWiredHeadSetPullOut();

    public void onWiredHeadSetPlugin();

}
