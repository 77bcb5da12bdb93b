/*
 * Routes each received stanza to a handler, chosen by a route code that the caller supplies. Most
 * routes build a new handler for each packet, while the rich and custom message handlers are
 * obtained through getInstance. Codes that match no route are dropped. The send path only checks
 * the message type.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;

import com.syvitec.sdk.im.IMLib;

import org.jivesoftware.smack.packet.Message;

/**
 * @function 消息处理工厂（接收消息入口）
 */
public class MessageHandlerFactory {
    private static final String TAG = "MessageHandlerFactory";


    /**
     * 处理消息路由
     */
    public static void handlerRecvMessage(Context context, String routeCode, Message packet) {
        // The codes match the namespaces the handlers read their extensions from; "none" marks a
        // packet with only a body.
        switch (routeCode) {
            case "urn:xmpp:receipts":
                new MessageAckHandler(context).onReceiveMessage(packet);
                break;
            case "http://ejiahe.com/eim/jemessage/state":
                new MessageStateHandler(context).onReceiveMessage(packet);
                break;
            case "http://ejiahe.com/eim/filesystem":
                new FileMessageHandler(context).onReceiveMessage(packet);
                break;
            case "je:eim:im":
                new NotifyMessageHandler(context).onReceiveMessage(packet);
                break;
            case "je:x:richMsg":
                RichMessageHandler.getInstance(context).onReceiveMessage(packet);
                break;
            case "je:x:customMsg":
                CustomMessageHandler.getInstance().onReceiveMessage(packet);
                break;
            case "non-textmessage-temp:x:non-textmessage":
                new NonTextMessageHandler(context).onReceiveMessage(packet);
                break;
            case "http://ejiahe.com/eim/jemessage":
                new JeMessageHandler(context).onReceiveMessage(packet);
                break;
            case "none":
                new MessageWithBodyHandler(context).onReceiveMessage(packet);
                break;
            // Unknown route codes are ignored with no log.
            default:
                break;
        }
    }

    /**
     * Accepts text, image, voice, file, video and function messages without doing anything else;
     * any other type, including a null type, throws RuntimeException "not found".
     */
    public static void handlerSendMessage(Context context, IMLib modelImpl, BaseMessage baseMessage) {
        if (baseMessage.getType() == BaseMessage.MessageType.TEXT
                || baseMessage.getType() == BaseMessage.MessageType.IMAGE
                || baseMessage.getType() == BaseMessage.MessageType.VOICE
                || baseMessage.getType() == BaseMessage.MessageType.FILE
                || baseMessage.getType() == BaseMessage.MessageType.VIDEO
                || baseMessage.getType() == BaseMessage.MessageType.FUNCTION) {
        } else {
            throw new RuntimeException("not found");
        }
    }

}
