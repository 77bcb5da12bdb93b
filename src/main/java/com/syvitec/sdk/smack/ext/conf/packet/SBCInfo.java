/*
 * Models the private SIP configuration exchange. The no-argument form is the outgoing get request,
 * whose body is an empty getPrivacySipConfig element. The long constructor builds a result object
 * from reply values that were parsed elsewhere. Fields default to empty strings, conferencing on
 * and both video flags off, so a request object reads as that default configuration.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

public class SBCInfo extends ConfIQ {

    String mSipAccount = "";
    String mAuthAccount = "";
    String mCallPrefix = "";
    String mSipPort = "";
    String mSipServer = "";
    String mState = "";
    String mSpeechCodec = "";
    String mSbcServer = "";
    String mUseDTMFInnerFlag = "";
    String mPassword = "";
    /**
     * Starts true, but the full constructor always overwrites it from a string.
     */
    boolean mIsConfEnabled = true ;
    boolean mVideoEnabled = false;
    boolean mConferenceVideoEnabled = false;

    public SBCInfo() {
        super();
        this.setType(Type.get);
    }

    public SBCInfo(String sipAccount, String authAccount, String password, String callPrefix,
            String sipPort, String sipServer, String sbcServer, String state, String speechCodec,
            String useDTMFInnerFlag, String isConfEnabled, boolean conferenceVideoEnabled, boolean videoEnabled) {
        super();
        // Marked as a result because this form stands for a reply rather than a request to send.
        this.setType(Type.result);
        mSipAccount = sipAccount;
        mAuthAccount = authAccount;
        mPassword = password;
        mCallPrefix = callPrefix;
        mSipPort = sipPort;
        mSipServer = sipServer;
        mSbcServer = sbcServer;
        mState = state;
        mSpeechCodec = speechCodec;
        mUseDTMFInnerFlag = useDTMFInnerFlag;

        // Boolean.valueOf(String) gives true only for "true" in any letter case; "1", "yes" or
        // null all give false. So a missing value turns conferencing off even though the field
        // defaults to true.
        mIsConfEnabled = Boolean.valueOf(isConfEnabled);
        mConferenceVideoEnabled = conferenceVideoEnabled ;
        mVideoEnabled = videoEnabled ;
    }

    public String getSipServer() {
        return mSipServer;
    }

    public String getState() {
        return mState;
    }

    public String getSpeechCodec() {
        return mSpeechCodec;
    }

    public String getCallPrefix() {
        return mCallPrefix;
    }

    public String getSipPort() {
        return mSipPort;
    }

    public String getSbcServer() {
        return mSbcServer;
    }

    public String getUseDTMFInnerFlag() {
        return mUseDTMFInnerFlag;
    }

    public String getSipAccount() {
        return mSipAccount;
    }

    public String getAuthAccount() {
        return mAuthAccount;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isConfEnabled() {
        return mIsConfEnabled;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public boolean isConferenceVideoEnabled() {
        return mConferenceVideoEnabled;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buf) {
        buf.rightAngleBracket();
        buf.emptyElement("getPrivacySipConfig");
        return buf;
    }

    @Override
    public String toString() {
        // Prints the string fields and the conference flag, but not the two video flags.
        return "SBCInfo{" +
                "mSipAccount='" + mSipAccount + '\'' +
                ", mAuthAccount='" + mAuthAccount + '\'' +
                ", mCallPrefix='" + mCallPrefix + '\'' +
                ", mSipPort='" + mSipPort + '\'' +
                ", mSipServer='" + mSipServer + '\'' +
                ", mState='" + mState + '\'' +
                ", mSpeechCodec='" + mSpeechCodec + '\'' +
                ", mSbcServer='" + mSbcServer + '\'' +
                ", mUseDTMFInnerFlag='" + mUseDTMFInnerFlag + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mIsConfEnabled=" + mIsConfEnabled +
                '}';
    }
}
