package org.fenvifen.tools;

import android.os.Message;

/**
 * An event of the video-device engine posted on the EventBus: the event group (0 network,
 * 1 login, 2 system, 3 monitoring) and the Android message carrying the event type in
 * {@code what} and its data in the bundle.
 */
public class MessageEvent {
    private final int mMsgType;
    private final Message mMessage;

    public MessageEvent(int msgType, Message message) {
        mMsgType = msgType;
        mMessage = message;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public Message getMessage() {
        return mMessage;
    }
}
