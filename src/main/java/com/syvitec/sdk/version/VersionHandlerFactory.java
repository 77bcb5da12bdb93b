/*
 * Routes a received message to a handler by its namespace; only the version namespace has a
 * handler, and any other namespace is ignored.
 */
package com.syvitec.sdk.version;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class VersionHandlerFactory {

    private static final String TAG = "VersionHandlerFactory";

    /**
     * 处理接收到的消息
     *
     * @param mContext 上下文
     * @param ns       命名空间
     * @param msg      消息体
     */
    public static void handlerRecvMessage(Context mContext, String ns, Message msg) {
        // A fresh VersionMessageHandler is built for each message, so no handler state carries
        // over between messages. A null ns throws from the switch.
        switch (ns) {
            case "http://ejiahe.com/eim/version":
                VersionMessageHandler versionMessageHandler = new VersionMessageHandler(mContext);
                versionMessageHandler.onReceiveMessage(msg);
                break;
        }
    }
}
