/*
 * Maps integer conference notification event codes to named constants, and converts back with
 * getValue and fromInt.
 */
package com.syvitec.sdk.conf.type;

import com.syvitec.sdk.utils.log.Logger;

public enum ConfNotifyEvent {

    DISMISS(0), /* 解散会议 */
    LOCK(1), /* 锁定会议 */
    UNLOCK(2), /* 解锁会议 */
    MUTE(3), /* 全体禁言 */
    UNMUTE(4), /* 解除禁言 */
    CREATE(5), /* 创建会议 */
    ADVANCE_NOTICE(6), /* 提前通知 */
    INVITE(7), /* 邀请与会者 */
    CANCEL_INVITE(8), /* 取消邀请与会者 */
    MODIFY_PARAM(9), /* 修改会议参数 */
    APPOINT_MEET_START(10), /* 预约会议开始 */
    APPOINT_MEET_CANCEL(11), /* 取消预约会议 */
    START_RECORD(12), /* 会议开始录制 */
    STOP_RECORD(13), /* 会议停止录制 */

    CREATE_CHATROOM(20), //创建聊天室(外部会议)
    FIX_CONF_CREATED(21), //固定会议创建
    MAIN_VIDEO_UPDATED(22), //主视频设置变更

    UNKNOWN(99); /* Unknown */

    private static final String TAG = ConfNotifyEvent.class.getSimpleName();

    int value;

    ConfNotifyEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Searches all constants in order. An unmatched code, such as any in the gap from 14 to 19 or
     * any above 22 other than 99, is logged and returned as UNKNOWN instead of throwing, so
     * callers must handle UNKNOWN.
     */
    public static ConfNotifyEvent fromInt(int value) {
        for (ConfNotifyEvent type : ConfNotifyEvent.values()) {
            if (type.value == value)
                return type;
        }

        Logger.e(TAG, "UNKnown ConfNotifyEvent, value: " + value);
        return UNKNOWN;
    }
}
