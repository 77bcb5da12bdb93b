package com.syvitec.sdk.utils.ping;

/**
 * One ping job for {@link PingNet}: what to ping and how, and, once run, the outcome.
 */
public class PingNetEntity {

    private final String mHost;
    private final int mPingCount;
    private final int mTimeOut;
    private final StringBuffer mResultBuffer;

    private boolean mResult;
    private String mIp;
    private String mPingTime;

    /**
     * @param host         host name or address to ping
     * @param pingCount    number of echo requests (ping -c)
     * @param timeOut      seconds to wait for the whole run (ping -w)
     * @param resultBuffer receives the command's output lines
     */
    public PingNetEntity(String host, int pingCount, int timeOut, StringBuffer resultBuffer) {
        mHost = host;
        mPingCount = pingCount;
        mTimeOut = timeOut;
        mResultBuffer = resultBuffer;
    }

    public String getHost() {
        return mHost;
    }

    public int getPingCount() {
        return mPingCount;
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    public StringBuffer getResultBuffer() {
        return mResultBuffer;
    }

    /**
     * True when at least one reply came back.
     */
    public boolean isResult() {
        return mResult;
    }

    public void setResult(boolean result) {
        mResult = result;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    /**
     * Round-trip time of the last reply as printed by ping, e.g. "23.4 ms"; null without reply.
     */
    public String getPingTime() {
        return mPingTime;
    }

    public void setPingTime(String pingTime) {
        mPingTime = pingTime;
    }
}
