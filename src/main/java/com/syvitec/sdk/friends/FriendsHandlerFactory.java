/*
 * Routes a received friend message by namespace. For je:eim:friend it builds a new
 * FriendsMessageHandler on each call and passes it the message; any other namespace throws a
 * RuntimeException. The send-side method has an empty body.
 */
package com.syvitec.sdk.friends;

import android.content.Context;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.im.IMLib;

import org.jivesoftware.smack.packet.Message;

public class FriendsHandlerFactory {
    public static void handlerRecvMessage(Context context, String namesapce, Message message) {
        switch (namesapce) {
            case "je:eim:friend":
                new FriendsMessageHandler(context).onReceiveMessage(message);
                break;
            default:
                // Callers must pass only je:eim:friend, because any other value, including a
                // differently cased one, ends here.
                throw new RuntimeException("not found");

        }

    }

    public static void handlerSendMessage(Context context, IMLib imLIb, BaseMessage message) {
    }

}
