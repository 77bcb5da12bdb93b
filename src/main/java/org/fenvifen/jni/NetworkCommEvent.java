/*
 * Turns connection-state callbacks into EventBus posts. Each method takes a pooled android
 * Message, sets what to an EventType ordinal, wraps it in a MessageEvent and posts it on the
 * default bus. A single instance is shared through the(). Subscribers match msg.what against
 * ordinals, so reordering EventType constants changes the values they receive.
 */
package org.fenvifen.jni;

import android.os.Bundle;
import android.os.Message;

import org.fenvifen.base.AvcCore;
import org.fenvifen.tools.AvcLog;
import org.fenvifen.tools.MessageEvent;
import org.greenrobot.eventbus.EventBus;

public class NetworkCommEvent {

    private static NetworkCommEvent mEvent = null;
    private AvcCore mCore;
    static final String TAG = "NetworkEvent";

    /**
     * Lazy singleton: only the first call's core is kept, and later calls return that same
     * instance whatever core they pass.
     */
    public static NetworkCommEvent the(AvcCore core) {
        if (mEvent == null)
            mEvent = new NetworkCommEvent(core);
        return mEvent;
    }

    private NetworkCommEvent(AvcCore core) {
        mCore = core;
    }

    public void OnServerConnecting() {
        AvcLog.printd(TAG, "OnServerConnecting");

        Message msg = Message.obtain();
        msg.what = EventType.NET_ON_CONNECTING.ordinal();
        // Category 0 is used by every connection-state method here. OnUserData uses 2 instead.
        MessageEvent messageEvent = new MessageEvent(0, msg);
        EventBus.getDefault().post(messageEvent);
    }

    public void OnServerReconnected() {
        AvcLog.printd(TAG, "OnServerReconnected");
        Message msg = Message.obtain();
        msg.what = EventType.NET_ON_RECONNECTED.ordinal();
        MessageEvent messageEvent = new MessageEvent(0, msg);
        EventBus.getDefault().post(messageEvent);
    }

    public void OnServerBusy() {
        AvcLog.printd(TAG, "OnServerBusy");
        Message msg = Message.obtain();
        msg.what = EventType.NET_ON_BUSY.ordinal();
        MessageEvent messageEvent = new MessageEvent(0, msg);
        EventBus.getDefault().post(messageEvent);
    }

    public void OnServerFailed() {
        AvcLog.printd(TAG, "OnServerFailed");
        Message msg = Message.obtain();
        msg.what = EventType.NET_ON_FAILED.ordinal();
        MessageEvent messageEvent = new MessageEvent(0, msg);
        EventBus.getDefault().post(messageEvent);
    }

    public void OnServerConnected() {
        AvcLog.printd(TAG, "OnServerConnected");
        Message msg = Message.obtain();
        msg.what = EventType.NET_ON_CONNECTED.ordinal();
        MessageEvent messageEvent = new MessageEvent(0, msg);
        EventBus.getDefault().post(messageEvent);
    }

    public void OnServerDisconnected(int eventId, String message) {
        AvcLog.printd(TAG, "OnServerDisconnected");
        Message msg = Message.obtain();
        msg.what = EventType.NET_ON_DISCONNECTED.ordinal();
        MessageEvent messageEvent = new MessageEvent(0, msg);
        EventBus.getDefault().post(messageEvent);
    }


    //收到自定义数据
    public void OnUserData(String data) {
        AvcLog.printd(TAG, "OnUserData------->" + data);
        Message msg = Message.obtain();
        msg.what = EventType.SYS_ON_USER_DATA.ordinal();
        // Carried as NetworkIMSEvent carries this event's data, under "cmdItem".
        Bundle bundle = new Bundle();
        bundle.putString("cmdItem", data);
        msg.setData(bundle);
        // Category 2 and the "cmdItem" key match NetworkIMSEvent.OnUserData, so a subscriber
        // receives the same shape from either class and cannot tell which one posted it.
        MessageEvent messageEvent = new MessageEvent(2, msg);
        EventBus.getDefault().post(messageEvent);
    }
}
