package com.syvitec.sdk.smack.ext.redpacket.packet;

/**
 * The red packet service credentials returned by getToken (je:x:redpacket): partner id,
 * timestamp and signature.
 */
public class RedPacketTokenData {
    private String mPartner;
    private String mTimestamp;
    private String mSign;

    public String getPartner() {
        return mPartner;
    }

    public void setPartner(String partner) {
        mPartner = partner;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public String getSign() {
        return mSign;
    }

    public void setSign(String sign) {
        mSign = sign;
    }
}
