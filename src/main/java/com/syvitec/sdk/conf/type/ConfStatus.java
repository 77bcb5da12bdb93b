/*
 * Maps integer conference status codes (started, appointed, appointment cancelled, finished) to
 * constants and back.
 */
package com.syvitec.sdk.conf.type;

import com.syvitec.sdk.utils.log.Logger;

public enum ConfStatus {

    MEET_STARTED(0), /* 会议开始 */
    MEET_APPOINTED(1), /* 会议预约 */
    APPOINT_MEET_CANCELED(2), /* 预约的会议被取消 */
    MEET_FINISHED(3), /* 会议结束 */

    UNKNOWN(99);

    private static final String TAG = ConfStatus.class.getSimpleName();

    int value;

    ConfStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Codes other than 0 to 3 and 99, for example 4, are logged and returned as UNKNOWN rather
     * than raising an exception.
     */
    public static ConfStatus fromInt(int value) {
        for (ConfStatus type : ConfStatus.values()) {
            if (type.value == value)
                return type;
        }

        Logger.e(TAG, "UNKnown ConfStatus, value: " + value);
        return UNKNOWN;
    }
}
