/*
 * Lists combined user online states with fixed integer codes, and maps a code back to its constant
 * by linear search.
 */
package com.syvitec.sdk.contact.data;

public enum StatusType
{
    STATUS_DISCONNECT(0),   // 离线
    STATUS_PC_ONLINE(1),    // pc端在线
    STATUS_PC_AWAY(2),      // pc离开
    STATUS_PC_DISCONNECT(3),// pc离线（手机在线）
    STATUS_MOBILE_ONLINE(4),// 移动端在线
    STATUS_MOBILE_DISCONNECT(5); // 移动端离线（pc在线）

    StatusType(int value)
    {
        this.value = value;
    }

    int value;

    public int getValue()
    {
        return this.value;
    }

    public static StatusType fromInt(int value)
    {
        for (StatusType type : StatusType.values())
        {
            if (type.getValue() == value)
            {
                return type;
            }
        }
        // Unknown codes, such as 6 or -1, return null, so callers must check the result.
        return null;
    }
}
