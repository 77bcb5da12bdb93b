/*
 * Token request that also serves as the parsed reply: it is sent as an empty getToken child, and
 * TokenIQProvider fills its token, refresh token, deadline and timeout from the server's answer.
 */
package com.syvitec.sdk.smack.ext.token.packet;

import org.jivesoftware.smack.packet.IQ;

public class GetTokenIQ extends TokenIQ {
    private String mToken;
    private String mRefreshToken;
    private String mDeadline;
    /**
     * The default 1800000 is kept whenever the reply has no timeout element or its text does not
     * parse as a long.
     */
    private long mTimeOut = 1800000;

    public GetTokenIQ() {
        super();
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public String getDeadline() {
        return mDeadline;
    }

    public void setDeadline(String deadline) {
        this.mDeadline = deadline;
    }

    public long getTimeOut() {
        return mTimeOut;
    }

    public void setTimeOut(long timeOut) {
        this.mTimeOut = timeOut;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // The serialized child is just getToken/ inside jeExtension; none of the fields are sent.
        xml.emptyElement("getToken");
        return xml;
    }
}
