/*
 * Builds a red-packet IQ that reports a received red packet to the jeutils service of the client's
 * domain, optionally scoped to a chat room. Two factories fill the three fields and choose the IQ
 * type, and the child-element builder turns those fields into XML, so the fields must be set
 * before the stanza is sent.
 */
package com.syvitec.sdk.smack.ext.redpacket.packet;

import android.text.TextUtils;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class RedPacketConfirmIQ extends BaseRedPacketIQ {
    private String mRedPacketSenderJid;// 红包发送人（会话标识）
    private String mWhichChatRoomJid;// 群标识
    private String mRedPacketId;

    public String getRedPacketSenderJid() {
        return mRedPacketSenderJid;
    }

    public void setRedPacketSenderJid(String senderJid) {
        this.mRedPacketSenderJid = senderJid;
    }

    public String getWhichChatRoomJid() {
        return mWhichChatRoomJid;
    }

    public void setWhichChatRoomJid(String chatRoomJid) {
        this.mWhichChatRoomJid = chatRoomJid;
    }

    public String getRedPacketId() {
        return mRedPacketId;
    }

    public void setRedPacketId(String redPacketId) {
        this.mRedPacketId = redPacketId;
    }

    /**
     * One-to-one variant: no chat room is set, so the child holds only user and redPacket, and the
     * IQ is sent as type set.
     */
    public static RedPacketConfirmIQ createRequest(String sessionJid, String redPacketId) {
        RedPacketConfirmIQ packet = new RedPacketConfirmIQ();
        packet.setRedPacketSenderJid(sessionJid);
        packet.setWhichChatRoomJid(null);
        packet.setRedPacketId(redPacketId);
        try {
            // If JidCreate rejects the built string, the trace is printed and setTo is skipped, so
            // this call leaves the recipient unset.
            packet.setTo(JidCreate.from("jeutils." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        packet.setType(Type.set);
        return packet;
    }

    /**
     * Chat-room variant; unlike the two-argument factory, it sends the IQ as type get.
     */
    public static RedPacketConfirmIQ createRequest(String senderJid, String whichChatRoomJid,
            String redPacketId) {
        RedPacketConfirmIQ packet = new RedPacketConfirmIQ();
        packet.setRedPacketSenderJid(senderJid);
        packet.setWhichChatRoomJid(whichChatRoomJid);
        packet.setRedPacketId(redPacketId);
        try {
            packet.setTo(JidCreate.from("jeutils." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        packet.setType(Type.get);
        return packet;
    }

    /**
     * Does no parsing or copying: it only casts the given stanza to the caller's expected subtype,
     * so a stanza of another type raises ClassCastException where the result is used.
     */
    public static <T extends RedPacketConfirmIQ> T createResponse(Stanza request) {
        return (T) request;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // With createRequest("a@d", "r1") this writes <received><user jid="a@d"/><redPacket
        // id="r1"/></received>; String.valueOf turns a null sender into the text null.
        xml.rightAngleBracket().openElement("received")
                .halfOpenElement("user")
                .attribute("jid", String.valueOf(mRedPacketSenderJid))
                .closeEmptyElement();
        // The chatRoom element is written only for a non-empty room jid, so the two-argument
        // factory's null never produces it.
        if (!TextUtils.isEmpty(mWhichChatRoomJid)) {
            xml.halfOpenElement("chatRoom")
                    .attribute("jid", String.valueOf(mWhichChatRoomJid))
                    .closeEmptyElement();
        }
        xml.halfOpenElement("redPacket").attribute("id", mRedPacketId).closeEmptyElement()
                .closeElement("received");
        return xml;
    }
}
