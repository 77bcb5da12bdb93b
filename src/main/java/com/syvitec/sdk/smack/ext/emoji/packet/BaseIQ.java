/*
 * Base for the emoticon IQs. Each one gets the jeExtension element in the je:eim:emoticon
 * namespace and is addressed to the jeutils subdomain of the client's current domain.
 */
package com.syvitec.sdk.smack.ext.emoji.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public abstract class BaseIQ extends IQ {
    protected BaseIQ() {
        super("jeExtension", "je:eim:emoticon");
        try {
            // For example, the domain example.org gives jeutils.example.org. If the JID cannot be
            // built, the stack trace is printed and no recipient is set.
            setTo(JidCreate.from("jeutils." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }
}
