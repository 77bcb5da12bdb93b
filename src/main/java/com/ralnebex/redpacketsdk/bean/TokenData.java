package com.ralnebex.redpacketsdk.bean;

/**
 * Credentials for the red packet service, obtained from the IM server (getToken): partner id,
 * signature and timestamp, plus the current app user id they were issued for.
 */
public class TokenData {
    public String authPartner;
    public String authSign;
    public String appUserId;
    public String timestamp;

    @Override
    public String toString() {
        return "TokenData{authPartner=" + authPartner + ", appUserId=" + appUserId + ", timestamp=" + timestamp + '}';
    }
}
