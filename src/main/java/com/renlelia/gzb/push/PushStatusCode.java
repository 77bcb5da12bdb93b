/*
 * Integer close and status codes for the push connection; SmartHeartBeat.isHeartbeatFailed
 * switches on several of them to decide which closures are not counted as heartbeat failures.
 */
package com.renlelia.gzb.push;

public class PushStatusCode {
    public static final int NORMAL_CLOSURE = 1000; //正常关闭
    public static final int GOING_AWAY = 1001;
    public static final int BAD_REQUEST = 4400;
    public static final int UNAUTHORIZED = 4401; //认证未通过
    public static final int FORBIDDEN = 4403;
    public static final int NOT_FOUND = 4404;
    public static final int TIME_OUT = 4408; //请求超时
    public static final int CONFLICT = 4409;
    public static final int UNSUPPORTED_MEDIA_TYPE = 4415;
    public static final int ACCOUNT_LOCKED = 4419;  //帐号被锁定
    public static final int KEEP_ALIVE_FAIL = 4123;  //激活下行推送失败
}
