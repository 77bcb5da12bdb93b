/*
 * Sends an IQ get request for a SIP account and holds the user, password, address and port of the
 * reply. The no-argument constructor builds the outgoing request, addressed to a jeVFS host under
 * the IM client's current domain. The four-argument constructor only fills the account fields. The
 * request body is one empty querysipaccount element.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class NTXInfo extends IQ {

    private String mUser ;
    private String mPassword ;
    private String mIp ;
    private String mPort ;

    public NTXInfo() {
        super("jeExtension", "http://ejiahe.com/eim/groupanduser");
        setType(Type.get);
        try {
            // With a domain of example.org the target becomes jeVFS.example.org; if that string
            // fails stringprep, the stack trace is printed and no recipient is set.
            setTo(JidCreate.from("jeVFS." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    public NTXInfo(String user, String password, String ip, String port) {
        super("jeExtension", "http://ejiahe.com/eim/groupanduser");
        mUser = user;
        mPassword = password;
        mIp = ip;
        mPort = port;
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getIp() {
        return mIp;
    }

    public String getPort() {
        return mPort;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.emptyElement("querysipaccount");
        return buf;
    }
}
