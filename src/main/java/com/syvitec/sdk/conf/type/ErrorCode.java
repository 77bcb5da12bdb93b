/*
 * Holds integer error codes for call and conference failures as constants, with several pairs
 * sharing one value.
 */
package com.syvitec.sdk.conf.type;

public class ErrorCode {
    public static final int ERROR_DEFAULT = -1;
    /**
     * The values 0, 1, 2, 3 and 4 each have two names. An int equal to ERROR_TIMEOUT therefore
     * also equals ERROR_HANPUP, and one switch cannot use both names of a pair as case labels.
     */
    public static final int ERROR_HANPUP = 0;
    public static final int ERROR_TIMEOUT = 0;
    /**
     * 超时无语音
     */
    public static final int ERROR_TIMEOUT_NO_VOICE = 1;
    public static final int ERROR_OFFLINE = 1;
    public static final int ERROR_BUSY = 2;
    public static final int ERROR_AUDIO_ERROR = 2;
    /**
     * 通话不存在
     */
    public static final int ERROR_NOT_EXIST = 3;
    public static final int ERROR_SER_ERROR = 3;
    /**
     * 会议重入
     */
    public static final int ERROR_REPEAT = 4;
    public static final int ERROR_HANGUPED = 4;
    public static final int ERROR_OUTLINEBUSY = 5;

    public static final int ERROR_LACKOFTIME = 6; //呼叫失败，市际长时均无余额
    public static final int ERROR_LACKOFCITYTIME = 7; //市内资费不足
    public static final int ERROR_LACKOFINLANDYTIME = 8; //市外资费不足
    public static final int ERROR_LACKOFINTERNATIONALTIME = 9; //国际资费不足
    public static final int ERROR_CANCEL_CALL = 10; //取消呼叫
    public static final int ERROR_OTHER = 11; //其它错误
}
