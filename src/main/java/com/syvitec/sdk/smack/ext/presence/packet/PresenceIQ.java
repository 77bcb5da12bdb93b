/*
 * Shared base for the presence subscription IQs. It fixes the jeExtension child element and the
 * subscribe namespace, and addresses the stanza to the jesubscribe service on the client's domain.
 * It holds the chat-room jid and the user jids that subclasses read when writing their child XML,
 * plus a map of online statuses filled on parsed results.
 */
package com.syvitec.sdk.smack.ext.presence.packet;

import com.syvitec.sdk.contact.data.UserOnLineStatus;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * This class represents a extension to Smack that defines a way to change the presence to the
 * requesting party.
 */
public abstract class PresenceIQ extends IQ {

    protected String chatRoomJid;
    protected String userJid;
    protected Map<String, UserOnLineStatus> mOnLineStatusMap;
    protected List<String> userJids = new ArrayList<>();

    public PresenceIQ() {
        super("jeExtension", "http://ejiahe.com/eim/subscribe");
        try {
            // If stringprep rejects the built address, the exception is only printed and the IQ
            // keeps no recipient.
            setTo(JidCreate.from("jesubscribe." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public String getUserJid() {
        return userJid;
    }

    /**
     * Also appends to userJids, so calling this twice puts two user entries in the request.
     */
    public void setUserJid(String userJid) {
        this.userJid = userJid;
        this.userJids.add(userJid);
    }

    public List<String> getUserJids() {
        return userJids;
    }

    public void setUserJids(List<String> userJids) {
        this.userJids = userJids;
    }

    public void setUserOnLineStatusMap(Map<String, UserOnLineStatus> map) {
        mOnLineStatusMap = map;
    }

    /**
     * Returns an empty map when none was set, as on IQs built for sending.
     */
    public Map<String, UserOnLineStatus> getUserOnLineStatusMap() {
        return mOnLineStatusMap == null ? Collections.emptyMap() : mOnLineStatusMap;
    }
}
