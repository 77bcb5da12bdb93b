/*
 * Maps the integer call states of conference members, including two states for video conferences,
 * to constants and back.
 */
package com.syvitec.sdk.conf.type;

public enum MemberState
{

    STATE_FAIL(0), /* 呼叫失败 */
    STATE_IDLE(1), /* 空闲状态 */
    STATE_CALLING(2), /* 呼叫状态 */
    STATE_CONNECTED(3), /* 通话状态 */
    STATE_PUTHAND(4), /* 已经离开(挂断) */
    STATE_DELETED(5), /* 已经删除 */
    STATE_READY(6), /* 准备中 */
    @Deprecated
    STATE_RING(7),// 废弃
    STATE_VIDEO(31),//视频   视频会议用
    STATE_HOLDING(32),//保持通话   视频会议用
    STATE_UNKNOWN(-1);

    int value;

    MemberState(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    /**
     * Still returns the deprecated STATE_RING for 7. Codes 8 to 30, and any other unlisted value,
     * raise EnumConstantNotPresentException, while -1 gives STATE_UNKNOWN.
     */
    public static MemberState fromInt(int value)
    {
        for (MemberState type : MemberState.values())
        {
            if (type.value == value)
                return type;
        }

        throw new EnumConstantNotPresentException(MemberState.class, String.valueOf(value));
    }

}
