/*
 * Callbacks through which SmartHeartBeat pings, closes or reconnects the push connection and
 * obtains a Context.
 */
package com.renlelia.gzb.push.policy;

import android.content.Context;

public interface ISmartHeartBeatExecutor {
    void connectToWebSocket();
    void pingForHeartBeat();
    void wakeUpSuccess();
    void pingForWakeUp();
    void closeConnection();
    void pingSuccess();
    Context context();
}
