/*
 * Maps the integer codes for why a conference ended to named constants, and back again through
 * getValue and fromInt.
 */
package com.syvitec.sdk.conf.type;

import com.syvitec.sdk.utils.log.Logger;

public enum ConfFinishStatus {

    /**
     * 会议取消
     */
    CONF_CANCEL(0),
    /**
     * 会议解散
     */
    CONF_DISSOLVE(1),
    /**
     * 所有成员都挂断，会议结束
     */
    MEMBERS_ALL_HANGUP(2),
    /**
     * 发生音频错误
     */
    VOICE_ERROR(3),
    /**
     * 只有本人一个人而且发起人超时无响应
     */
    ONLY_ONE_MEMBER_AND_TIMEOUT(4),

    /**
     * 主席无响应
     */
    CHAIRMAN_NO_RESPONSE(5),

    /**
     * 主席忙
     */
    CHAIRMAN_BUSY(6),

    /**
     * 主席离线
     */
    CHAIRMAN_OFFLINE(7),

    /**
     * 与会成员被移除
     */
    MEMBER_REMOVED(8),

    /**
     * 与会成员授权码不足
     */
    LISENSE_LIMITED(11),

    /**
     * 未知
     */
    UNKNOWN(99);

    private static final String TAG = ConfFinishStatus.class.getSimpleName();

    int value;

    ConfFinishStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans the constants in order and returns the first one with an equal code. Codes with no
     * constant, such as 9 or 10, are logged as errors and yield UNKNOWN. The code 99 yields
     * UNKNOWN through the loop, with no log entry.
     */
    public static ConfFinishStatus fromInt(int value) {
        for (ConfFinishStatus type : ConfFinishStatus.values()) {
            if (type.value == value)
                return type;
        }

        Logger.e(TAG, "UNKnown ConfFinishStatus, value: " + value);
        return UNKNOWN;
    }
}
