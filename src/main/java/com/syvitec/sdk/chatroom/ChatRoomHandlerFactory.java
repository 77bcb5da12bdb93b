/*
 * Routes a received message by namespace: the chat-room namespace goes to a new
 * ChatRoomMessageHandler, and any other value throws.
 */
package com.syvitec.sdk.chatroom;

import android.content.Context;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.im.IMLib;

import org.jivesoftware.smack.packet.Message;

public class ChatRoomHandlerFactory{
    public static void handlerRecvMessage(Context context, String messageXmlns, Message message) {
        // A switch on a null String throws NullPointerException before any case is tried.
        switch (messageXmlns) {
            case "http://ejiahe.com/eim/chatRoom":
                new ChatRoomMessageHandler(context).onReceiveMessage(message);
                break;
            default:
                throw new RuntimeException("not found");
        }
    }

    public static void handlerSendMessage(Context context, IMLib imLib, BaseMessage message) {
    }
}
