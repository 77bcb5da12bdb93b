/*
 * Listener that casts each incoming stanza to Message and, when the stanza carries the friend
 * jeEvent extension, passes it to the client singleton's friends module under the je:eim:friend
 * namespace.
 */
package com.syvitec.sdk.friends;

import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class FriendsListenerImpl implements IPacketListener {
    private final static String TAG = FriendsListenerImpl.class.getSimpleName();

    @Override
    public void onReceive(Stanza packet) {
        // The cast runs before the extension check, so a stanza that is not a Message throws
        // ClassCastException here.
        Message message = (Message) packet;
        if (null != packet.getExtension("jeEvent", "je:eim:friend")) {
            GzbIMClient.getInstance().friendsModule().onReceiveFriendMessage("je:eim:friend", message);
        }
    }
}
