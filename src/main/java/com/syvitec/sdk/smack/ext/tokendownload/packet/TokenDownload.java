/*
 * Asks for a download token with a get-type jeExtension IQ in the filesystem namespace, sent to
 * the jeVFS subdomain of the client singleton's domain. Its only content is an empty
 * applyDownloadToken element.
 */
package com.syvitec.sdk.smack.ext.tokendownload.packet;

import com.syvitec.sdk.im.GzbIMClient;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class TokenDownload extends IQ {
    /**
     * token starts as "" and can be read or replaced only through the constructor and the
     * accessors. The builder does not write it out.
     */
    private String token = "";

    public TokenDownload() {
        super("jeExtension", "http://messaging.example/eim/filesystem");
        setType(IQ.Type.get);
        try {
            setTo(JidCreate.from("jeVFS." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * This constructor sets only the token. The get type and the jeVFS recipient are applied only
     * by the no-argument constructor.
     */
    public TokenDownload(String token) {
        super("jeExtension", "http://messaging.example/eim/filesystem");
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.emptyElement("applyDownloadToken");
        return xml;
    }

}
