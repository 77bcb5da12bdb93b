/*
 * Video states of a call, whose ordinals SipPhoneCall parcels.
 */
package com.syvitec.sdk.voip;

public enum VideoState {
    //视频状态
    VIDEO_INIT,
    VIDEO_START,
    VIDEO_STOP,
    VIDEO_SEND_ERROR,
}
