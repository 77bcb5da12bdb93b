/*
 * Maps integer member role codes to constants and back.
 */
package com.syvitec.sdk.conf.type;

public enum MemberRole {

    ROLE_AUDIENCE(0), /* 普通听众 */
    ROLE_NORMAL(1), /* 普通与会成员 */
    ROLE_CHAIRMAN(2), /*主持人(主席)*/
    ROLE_CHAIRMAN_MUTE(3),/*全场禁音时对主持人的广播*/
    ROLE_UNKNOW(-1);

    int value;

    MemberRole(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * ROLE_UNKNOW is matched only for -1. Any code outside -1 to 3 raises
     * EnumConstantNotPresentException instead of falling back to it.
     */
    public static MemberRole fromInt(int value) {
        for (MemberRole type : MemberRole.values()) {
            if (type.value == value)
                return type;
        }
        throw new EnumConstantNotPresentException(MemberRole.class, String.valueOf(value));
    }

}
