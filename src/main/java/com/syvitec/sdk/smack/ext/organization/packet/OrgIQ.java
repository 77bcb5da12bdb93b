/*
 * Base for organization IQs: every instance uses the jeExtension element in the je:eim:org
 * namespace. It is addressed to "jeorganization." plus the client's domain, read when the IQ is
 * constructed.
 */
package com.syvitec.sdk.smack.ext.organization.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * 组织架构IQ父类
 */
public abstract class OrgIQ extends IQ {

    public OrgIQ(){
        super("jeExtension", "je:eim:org");
        // If the JID cannot be formed, the exception is only printed and setTo is skipped.
        try {
            setTo(JidCreate.from("jeorganization" + "."+ GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }
}
