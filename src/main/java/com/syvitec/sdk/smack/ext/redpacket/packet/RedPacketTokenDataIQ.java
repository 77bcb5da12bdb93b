/*
 * Requests red-packet token data from the jeutils service of the client's domain. The request
 * carries an empty getToken element, and a reply parsed by the token-data provider carries
 * partner, timestamp and sign values in the attached RedPacketTokenData.
 */
package com.syvitec.sdk.smack.ext.redpacket.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * 红包数据
 */
public class RedPacketTokenDataIQ extends BaseRedPacketIQ {
    private RedPacketTokenData mTokenData;

    public RedPacketTokenData getGetToken() {
        return mTokenData;
    }

    public void setGetToken(RedPacketTokenData tokenData) {
        this.mTokenData = tokenData;
    }

    public static RedPacketTokenDataIQ createRequest() {
        RedPacketTokenDataIQ packet = new RedPacketTokenDataIQ();
        try {
            packet.setTo(JidCreate.from("jeutils." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        packet.setType(IQ.Type.get);

        return packet;
    }

    /**
     * Only casts the stanza to the expected subtype; nothing is parsed here.
     */
    public static <T extends RedPacketTokenDataIQ> T createResponse(Stanza request) {
        return (T) request;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Appends the raw string, so the child is exactly <getToken/> and nothing from mTokenData
        // is sent.
        xml.rightAngleBracket().append("<getToken/>");
        return xml;
    }
}
